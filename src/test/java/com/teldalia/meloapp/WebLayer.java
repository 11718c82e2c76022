package com.teldalia.meloapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app from its manifest and talks to it the way the web layer does: messages to the
 * bridge's "androidBridge" interface, answers and events from the scripts the WebView evaluates.
 */
public final class WebLayer {

  /** Robolectric's WebView keeps only the last script; this one keeps them all. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (SCRIPTS) {
        SCRIPTS.add(script);
      }
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric has no service worker controller; Capacitor only hands it a client. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * Robolectric's audio track counts every written frame as played, so a track ends as soon as it
   * is decoded; this one plays them at the track's sample rate on the test clock, as a device does.
   */
  @Implements(AudioTrack.class)
  public static class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long playingSinceMs = -1;

    @Implementation
    protected void native_start() {
      playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
      playedFrames = paced();
      playingSinceMs = -1;
    }

    @Implementation
    @Override
    protected void flush() {
      super.flush();
      playedFrames = 0;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
      return (int) Math.min(super.getPlaybackHeadPosition(), paced());
    }

    private long paced() {
      if (playingSinceMs < 0) return playedFrames;
      return playedFrames + (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
    }
  }

  /** How long any wait may take: on a busy machine each turn of the test clock takes longer. */
  private static final long WAIT_MS = 30_000;

  static final List<String> SCRIPTS = new ArrayList<>();
  private static int nextId;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final Bridge bridge;
  private final Object handler;

  private WebLayer(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = activity.getBridge();
    this.handler = shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    assertNotNull("androidBridge interface", handler);
  }

  /** Launches the app as the launcher does: the manifest's launch intent, created and resumed. */
  public static WebLayer start() {
    synchronized (SCRIPTS) {
      SCRIPTS.clear();
    }
    // The device's WebView package, which Capacitor checks before loading the page.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertNotNull("launcher activity in the manifest", launch);
    WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class, launch).setup());
    idle();
    return web;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static List<String> scripts() {
    synchronized (SCRIPTS) {
      return new ArrayList<>(SCRIPTS);
    }
  }

  /** Lets time pass on the app's clock, running what falls due. */
  public static void pass(long ms) {
    long end = SystemClock.uptimeMillis() + ms;
    await(ms + " ms", () -> SystemClock.uptimeMillis() >= end);
  }

  /** Runs the main looper until the condition holds, failing after WAIT_MS. */
  public static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + WAIT_MS;
    while (true) {
      // Advances the clock a little each turn, so timers and the player's own loopers move on.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Answers the system's permission prompt that a plugin raised, as the user would. */
  public void answerPermissions(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertNotNull("permission prompt", request);
    int[] results = new int[request.requestedPermissions.length];
    if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** Calls a plugin method as the web layer does and returns its answer {success, data|error}. */
  public JSONObject call(String plugin, String method, Object... keysAndValues) throws Exception {
    return result(send(plugin, method, keysAndValues));
  }

  /** Waits for the answer to a message sent earlier. */
  public JSONObject result(String id) {
    JSONObject[] found = new JSONObject[1];
    await("answer to " + id, () -> (found[0] = answer(id, 0)) != null);
    return found[0];
  }

  /** Resolved data of a call that must succeed. */
  public JSONObject ok(String plugin, String method, Object... keysAndValues) throws Exception {
    JSONObject answer = call(plugin, method, keysAndValues);
    if (!answer.optBoolean("success")) throw new AssertionError(plugin + "." + method + " failed: " + answer);
    return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
  }

  /** Error of a call that must fail. */
  public JSONObject error(String plugin, String method, Object... keysAndValues) throws Exception {
    JSONObject answer = call(plugin, method, keysAndValues);
    if (answer.optBoolean("success")) throw new AssertionError(plugin + "." + method + " resolved: " + answer);
    return answer.getJSONObject("error");
  }

  /** Registers an event listener as the web layer's addListener does; returns its callback id. */
  public String listen(String plugin, String event) throws Exception {
    String id = send(plugin, "addListener", "eventName", event);
    idle();
    return id;
  }

  /** Every event delivered so far to a listener. */
  public List<JSONObject> events(String listenerId) {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; ; i++) {
      JSONObject answer = answer(listenerId, i);
      if (answer == null) return out;
      out.add(answer.optJSONObject("data"));
    }
  }

  /** Waits for an event of the listener, from the given index on, whose field has the value. */
  public JSONObject awaitEvent(String listenerId, int from, String field, String value) {
    JSONObject[] found = new JSONObject[1];
    await(field + "=" + value, () -> {
      List<JSONObject> all = events(listenerId);
      for (int i = from; i < all.size(); i++) {
        if (value.equals(all.get(i).optString(field))) return (found[0] = all.get(i)) != null;
      }
      return false;
    });
    return found[0];
  }

  /** Posts a message to the bridge as the web layer does, without waiting; returns its callback id. */
  public String send(String plugin, String method, Object... keysAndValues) throws Exception {
    JSONObject options = new JSONObject();
    for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
    String id = "cb" + (++nextId);
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", id)
        .put("pluginId", plugin)
        .put("methodName", method)
        .put("options", options);
    Method post = handler.getClass().getMethod("postMessage", String.class);
    post.invoke(handler, message.toString());
    return id;
  }

  private static JSONObject answer(String callbackId, int nth) {
    String prefix = "window.Capacitor.fromNative(";
    int seen = 0;
    for (String script : scripts()) {
      if (!script.startsWith(prefix)) continue;
      try {
        JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (callbackId.equals(data.optString("callbackId")) && seen++ == nth) return data;
      } catch (Exception ignored) {
      }
    }
    return null;
  }
}
