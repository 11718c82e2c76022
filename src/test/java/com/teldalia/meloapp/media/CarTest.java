/*
 * Drives the car service through the MediaBrowser from CarBase, while the web layer configures it
 * with the MediaPlayback plugin. The browse test walks the tree before sign-in, after
 * setCarSession and setCarDownloads, and after clearCarSession, including paging and artwork. The
 * button test sends the LIKE, SHUFFLE and REPEAT custom commands and checks the carAction events,
 * the stub API, MediaHeadCache and the engine. A third test checks which controllers onGetSession
 * admits.
 */
package com.teldalia.meloapp.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Process;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionCommand;

import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Car session, browse tree, buttons and controllers, through a MediaBrowser. */
@RunWith(RobolectricTestRunner.class)
public class CarTest extends CarBase {

  @Test
  public void sessionAndBrowseTree() throws Exception {
    // Before any session is set, the root holds only a sign-in message item.
    assertEquals(List.of("msg:signin"), ids(children("root", 0, 100)));
    // Calling setCarSession with no options is rejected because apiOrigin is missing.
    assertEquals("apiOrigin required", web.error("MediaPlayback", "setCarSession").getString("message"));
    signIn(api.authorization());
    // d2 has no url; the downloads tab later lists only d1, so entries without a url are left out.
    web.ok("MediaPlayback", "setCarDownloads", "items", new JSONArray()
        .put(new JSONObject().put("id", "d1").put("url", "file:///sdcard/d1.mp3").put("title", "Offline One"))
        .put(new JSONObject().put("id", "d2").put("title", "No url")));

    List<MediaItem> root = children("root", 0, 100);
    assertEquals(List.of("tab:foryou", "tab:library", "tab:downloads", "tab:recent"), ids(root));
    assertEquals("Library", root.get(1).mediaMetadata.title.toString());
    assertEquals(List.of("sec:topHitsForYou", "sec:newSongs", "pl:p3", "mfy:0", "pl:p2", "al:a2"),
        ids(children("tab:foryou", 0, 100)));
    assertEquals(List.of("lib:liked", "lib:playlists", "lib:albums", "lib:followed"), ids(children("tab:library", 0, 100)));
    // With page size 20, page 0 is full and page 1 holds the last three songs, s21 to s23, which
    // makes 23 liked songs.
    assertEquals(20, children("lib:liked", 0, 20).size());
    List<MediaItem> lastPage = children("lib:liked", 1, 20);
    assertEquals(List.of("lib:liked|s21", "lib:liked|s22", "lib:liked|s23"), ids(lastPage));
    assertEquals("Firefly", lastPage.get(0).mediaMetadata.title.toString());
    assertEquals(List.of("pl:p1"), ids(children("lib:playlists", 0, 100)));
    assertEquals(List.of("pl:p2"), ids(children("lib:followed", 0, 100)));
    assertEquals(List.of("al:a1"), ids(children("lib:albums", 0, 100)));
    // Playable children carry the parent id, a bar and the song id, so one song under two parents
    // gets two distinct ids.
    assertEquals(List.of("pl:p2|s10", "pl:p2|s11", "pl:p2|s12", "pl:p2|s13"), ids(children("pl:p2", 0, 100)));
    assertEquals(List.of("al:a1|s05", "al:a1|s09", "al:a1|s13"), ids(children("al:a1", 0, 100)));
    assertEquals(List.of("mfy:0|s14", "mfy:0|s15"), ids(children("mfy:0", 0, 100)));
    // Recent mixes songs, which take the tab prefix, with containers that keep their own browsable
    // ids.
    assertEquals(List.of("tab:recent|s04", "al:a1", "tab:recent|s06", "pl:p1"), ids(children("tab:recent", 0, 100)));
    assertEquals(List.of("tab:downloads|d1"), ids(children("tab:downloads", 0, 100)));

    // Artwork that a car host could not fetch comes through CarArtProvider.
    MediaMetadata song = children("sec:topHitsForYou", 0, 100).get(0).mediaMetadata;
    // A content uri means the host reads the artwork from this app's provider, which serves the
    // stub's image bytes.
    assertEquals("content", song.artworkUri.getScheme());
    try (InputStream in = app.getContentResolver().openInputStream(song.artworkUri)) {
      assertArrayEquals(ApiStub.png("s01"), in.readAllBytes());
    }

    web.ok("MediaPlayback", "clearCarSession");
    assertEquals(List.of("msg:signin"), ids(children("root", 0, 100)));
    // Clearing the session also empties the downloads list, which then shows the empty message.
    assertEquals(List.of("msg:empty"), ids(children("tab:downloads", 0, 100)));
  }

  @Test
  public void likeShuffleAndRepeatButtons() throws Exception {
    signIn(api.authorization());
    // The listener is registered before the commands, so every carAction event is recorded.
    String car = web.listen("MediaPlayback", "carAction");
    // With play false the queue is only set, and s24 is the current track that LIKE acts on.
    web.ok("MediaPlayback", "setQueue", "play", false, "items", new JSONArray()
        .put(song("s24")).put(song("s05")).put(song("s06")));
    assertFalse(MediaHeadCache.isLiked(app, "s24"));
    done(browser.sendCustomCommand(new SessionCommand("teldalia.car.LIKE", Bundle.EMPTY), Bundle.EMPTY));
    JSONObject like = web.awaitEvent(car, 0, "action", "like");
    assertEquals("s24", like.getString("songId"));
    assertTrue(like.getBoolean("liked"));
    assertTrue(api.isLiked("s24"));
    assertTrue(MediaHeadCache.isLiked(app, "s24"));
    // A second LIKE toggles the song back, which the test sees through the stub API.
    done(browser.sendCustomCommand(new SessionCommand("teldalia.car.LIKE", Bundle.EMPTY), Bundle.EMPTY));
    WebLayer.await("unliked", () -> !api.isLiked("s24"));

    done(browser.sendCustomCommand(new SessionCommand("teldalia.car.SHUFFLE", Bundle.EMPTY), Bundle.EMPTY));
    assertTrue(NativeExoPlayer.get(app).shuffleEnabled());
    assertTrue(web.awaitEvent(car, 0, "action", "shuffle").getBoolean("on"));
    // Counting the events so far keeps awaitEvent from matching an earlier repeat event.
    int mark = web.events(car).size();
    done(browser.sendCustomCommand(new SessionCommand("teldalia.car.REPEAT", Bundle.EMPTY), Bundle.EMPTY));
    assertEquals("all", web.awaitEvent(car, mark, "action", "repeat").getString("mode"));
    done(browser.sendCustomCommand(new SessionCommand("teldalia.car.REPEAT", Bundle.EMPTY), Bundle.EMPTY));
    // Two presses of REPEAT give all, then one.
    assertEquals("one", NativeExoPlayer.get(app).repeatModeName());

    // A track change asks the API whether the new song is liked.
    String next = NativeExoPlayer.get(app).tracksSnapshot().get(1).id;
    web.ok("MediaPlayback", "playFromIndex", "index", 1);
    WebLayer.await("like check", () -> MediaHeadCache.isLiked(app, next));

    // A 401 signs the car session out.
    signIn("Bearer revoked-token");
    // The tab falls back to the sign-in item, and so does the root.
    assertEquals(List.of("msg:signin"), ids(children("tab:foryou", 0, 100)));
    assertEquals(List.of("msg:signin"), ids(children("root", 0, 100)));
  }

  @Test
  public void onlyAllowedControllersGetTheSession() {
    // The app's own uid is accepted whatever the package name.
    assertNotNull(service.onGetSession(controller("com.example.car", Process.myUid())));
    // The system package under uid 1000 is accepted.
    assertNotNull(service.onGetSession(controller("android", 1000)));
    assertNotNull(service.onGetSession(controller("com.google.android.projection.gearhead", 10321)));
    // An unknown package with another app's uid gets no session.
    assertNull(service.onGetSession(controller("com.example.spy", 10999)));
  }
}
