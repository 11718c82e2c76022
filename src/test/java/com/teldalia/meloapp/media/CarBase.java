/*
 * Sets up each car test with a stub API, the app launched through WebLayer, and
 * MediaPlaybackService created from a bind intent. A MediaBrowser built on the service's
 * SessionToken then connects to that same service instance. After each test the browser is
 * released, the service destroyed and the stub stopped. The helpers build song payloads and search
 * requests, page through browse children, and turn items or the engine queue into id lists.
 */
package com.teldalia.meloapp.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Android Auto: the service created as Android creates it, and a MediaBrowser connected to it. */
public abstract class CarBase {

  protected final Application app = RuntimeEnvironment.getApplication();
  protected ApiStub api;
  protected WebLayer web;
  protected ServiceController<MediaPlaybackService> controller;
  protected MediaPlaybackService service;
  protected MediaBrowser browser;

  @Before
  public void connect() throws Exception {
    // The stub starts first, so signIn can point the car session at api.origin().
    api = new ApiStub(Paths.get("stubs/api-data.json")).start(0);
    web = WebLayer.start();
    ComponentName name = new ComponentName(app, MediaPlaybackService.class);
    Intent bind = new Intent(MediaPlaybackService.SERVICE_INTERFACE).setComponent(name);
    controller = Robolectric.buildService(MediaPlaybackService.class, bind).create();
    service = controller.get();
    IBinder binder = service.onBind(bind);
    // Registering the binder from onBind under the component name makes the browser's bind reach
    // this created instance.
    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    browser = done(new MediaBrowser.Builder(app, new SessionToken(app, name)).buildAsync());
  }

  @After
  public void stop() {
    browser.release();
    controller.destroy();
    api.stop();
  }

  protected void signIn(String authorization) throws Exception {
    // The origin gets a trailing slash; the Authorization header travels under headers.
    web.ok("MediaPlayback", "setCarSession", "apiOrigin", api.origin() + "/", "locale", "en",
        "headers", new JSONObject().put("Authorization", authorization));
  }

  protected static MediaSession.ControllerInfo controller(String pkg, int uid) {
    // Lets a test call onGetSession directly with any package and uid.
    return MediaSession.ControllerInfo.createTestOnlyControllerInfo(pkg, 1, uid, 0, 0, false, Bundle.EMPTY);
  }

  protected JSONObject song(String id) throws Exception {
    return new JSONObject().put("id", id).put("title", id)
        .put("url", api.origin() + "/song/stream/m-" + id + "?authorization=" + android.net.Uri.encode(api.authorization()));
  }

  protected static MediaItem query(String text) {
    return new MediaItem.Builder().setRequestMetadata(
        new MediaItem.RequestMetadata.Builder().setSearchQuery(text).build()).build();
  }

  protected List<MediaItem> children(String parent, int page, int pageSize) throws Exception {
    // Pages are zero-based: page 1 of size 20 holds items 20 to 39.
    return done(browser.getChildren(parent, page, pageSize, null)).value;
  }

  protected static List<String> trackIds(NativeExoPlayer engine) {
    List<String> out = new ArrayList<>();
    for (NativeExoPlayer.Track t : engine.tracksSnapshot()) out.add(t.id);
    return out;
  }

  protected static List<String> ids(List<MediaItem> items) {
    List<String> out = new ArrayList<>();
    for (MediaItem item : items) out.add(item.mediaId);
    return out;
  }

  protected static <T> T done(ListenableFuture<T> future) throws Exception {
    // Browser futures complete through main-thread callbacks, so the looper must run until the
    // future is done; get() then returns or rethrows.
    WebLayer.await("browser answer", future::isDone);
    return future.get();
  }
}
