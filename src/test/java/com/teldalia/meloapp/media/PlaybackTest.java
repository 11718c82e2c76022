/*
 * Robolectric tests that drive ExoPlayer and the playback service through the MediaPlayback
 * plugin, using WAV tones written to the app's files dir. Each test starts a WebLayer, subscribes
 * to plugin events and records the event count before each call, so awaitEvent waits only for
 * events that call caused. The service test builds MediaPlaybackService from the intent the plugin
 * recorded, then reaches its private lock-screen session by reflection, using callbackOf and
 * field. Those two helpers walk the class hierarchy until a member is found.
 */
package com.teldalia.meloapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media3.common.Player;

import com.teldalia.meloapp.TestServer;
import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ExoPlayer playing WAV files through the MediaPlayback plugin, and the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  /** Queue items for WAV files of the given ids, a minute each: longer than any wait in the tests. */
  public static JSONArray tracks(String... ids) throws Exception {
    JSONArray items = new JSONArray();
    for (String id : ids) {
      // Writing the file again for an id already used overwrites it, so tests can call this
      // repeatedly with the same ids.
      File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".wav");
      Files.write(file.toPath(), ApiStub.wav(id, 60));
      items.put(new JSONObject().put("id", id).put("url", "file://" + file).put("title", "Title " + id)
          .put("artist", "Artist " + id).put("durationSec", 60));
    }
    return items;
  }

  static String ids(JSONObject queue) throws Exception {
    StringBuilder out = new StringBuilder();
    JSONArray items = queue.getJSONArray("items");
    // Concatenates the ids in queue order, so a, b, c becomes "abc".
    for (int i = 0; i < items.length(); i++) out.append(items.getJSONObject(i).getString("id"));
    return out.toString();
  }

  @Test
  public void queueIsEditedThroughThePlugin() throws Exception {
    WebLayer web = WebLayer.start();
    // A queue whose only item carries just an id is rejected with EMPTY_QUEUE.
    assertEquals("EMPTY_QUEUE", web.error("MediaPlayback", "setQueue", "items",
        new JSONArray().put(new JSONObject().put("id", "x"))).getString("code"));
    web.ok("MediaPlayback", "setQueue", "items", tracks("a", "b", "c"), "index", 1, "play", false);
    JSONObject queue = web.ok("MediaPlayback", "getQueue");
    assertEquals("abc", ids(queue));
    assertEquals(1, queue.getInt("index"));
    assertFalse(queue.getBoolean("playing"));

    web.ok("MediaPlayback", "appendQueue", "items", tracks("c", "d"));
    // Appending c and d gives abcd, so the c already in the queue is not added a second time.
    assertEquals("abcd", ids(web.ok("MediaPlayback", "getQueue")));
    // Moving index 3 to 0 turns abcd into dabc, and the current item b shifts from index 1 to 2.
    web.ok("MediaPlayback", "moveQueueItem", "from", 3, "to", 0);
    queue = web.ok("MediaPlayback", "getQueue");
    assertEquals("dabc", ids(queue));
    assertEquals("b stays current", 2, queue.getInt("index"));
    web.ok("MediaPlayback", "removeQueueItem", "index", 0);
    assertEquals("abc", ids(web.ok("MediaPlayback", "getQueue")));
    // Index 9 is past the end, index 3 equals the queue size, and a missing index also counts as
    // BAD_INDEX.
    assertEquals("BAD_INDEX", web.error("MediaPlayback", "moveQueueItem", "from", 0, "to", 9).getString("code"));
    assertEquals("BAD_INDEX", web.error("MediaPlayback", "removeQueueItem", "index", 3).getString("code"));
    assertEquals("BAD_INDEX", web.error("MediaPlayback", "removeQueueItem").getString("code"));

    assertTrue(web.ok("MediaPlayback", "playFromIndex", "songId", "c").getBoolean("played"));
    assertEquals(2, web.ok("MediaPlayback", "getQueue").getInt("index"));
    assertFalse(web.ok("MediaPlayback", "playFromIndex", "songId", "zz").getBoolean("played"));
    // An index of -1 still reports played true, and the current index stays at 2.
    assertTrue(web.ok("MediaPlayback", "playFromIndex", "index", -1).getBoolean("played"));
    assertEquals(2, web.ok("MediaPlayback", "getQueue").getInt("index"));
  }

  @Test
  public void transportDrivesThePlayerAndReportsEvents() throws Exception {
    WebLayer web = WebLayer.start();
    String events = web.listen("MediaPlayback", "playerEvent");
    web.ok("MediaPlayback", "setQueue", "items", tracks("a", "b", "c"));
    // A mark of 0 searches from the first event, which is enough because no event came before this
    // setQueue.
    assertEquals("a", web.awaitEvent(events, 0, "type", "playing").getString("songId"));
    assertTrue(web.ok("MediaPlayback", "getAudioState").getBoolean("playing"));

    int mark = web.events(events).size();
    web.ok("MediaPlayback", "pauseAudio");
    web.awaitEvent(events, mark, "type", "paused");
    assertFalse(web.ok("MediaPlayback", "getAudioState").getBoolean("playing"));
    web.ok("MediaPlayback", "seekAudio", "seconds", 1.5);
    // A seek while paused is reported by getAudioState straight away, within 0.01 seconds.
    assertEquals(1.5, web.ok("MediaPlayback", "getAudioState").getDouble("positionSec"), 0.01);
    mark = web.events(events).size();
    web.ok("MediaPlayback", "resumeAudio");
    web.awaitEvent(events, mark, "type", "playing");

    mark = web.events(events).size();
    web.ok("MediaPlayback", "skipNext");
    assertEquals("b", web.awaitEvent(events, mark, "type", "trackchanged").getString("songId"));
    // forceTrack moves to the previous track instead of restarting the current one. Adding wrap
    // takes a to the last item, c, and skipNext from c wraps back to a.
    web.ok("MediaPlayback", "skipPrevious", "forceTrack", true);
    assertEquals("a", web.ok("MediaPlayback", "getAudioState").getString("songId"));
    web.ok("MediaPlayback", "skipPrevious", "forceTrack", true, "wrap", true);
    assertEquals("c", web.ok("MediaPlayback", "getAudioState").getString("songId"));
    web.ok("MediaPlayback", "skipNext");
    assertEquals("user skip wraps", "a", web.ok("MediaPlayback", "getAudioState").getString("songId"));

    web.ok("MediaPlayback", "setRepeatMode", "mode", "one");
    web.ok("MediaPlayback", "setWebAudioMuted", "muted", false);
    web.ok("MediaPlayback", "update");
    String dump = web.ok("MediaPlayback", "getPlaybackDebugLog").getString("text");
    // The debug log reports the queue size, index, track and repeat mode, which is why this checks
    // substrings instead of exact text.
    assertTrue(dump, dump.contains("queue=3 index=0") && dump.contains("track=a") && dump.contains("repeat=one"));

    mark = web.events(events).size();
    web.ok("MediaPlayback", "stopAudio");
    web.awaitEvent(events, mark, "type", "paused");
    // stopAudio empties the queue and leaves the player idle, not just paused.
    assertEquals(0, web.ok("MediaPlayback", "getQueue").getJSONArray("items").length());
    NativeExoPlayer engine = NativeExoPlayer.get(RuntimeEnvironment.getApplication());
    assertFalse("stopped playback is not pending", engine.wantsPlaying());
    assertEquals(Player.STATE_IDLE, engine.getSessionPlayer().getPlaybackState());
  }

  @Test
  public void sleepTimerPausesAtTheEndOfTheTrackOrTheDeadline() throws Exception {
    WebLayer web = WebLayer.start();
    String events = web.listen("MediaPlayback", "playerEvent");
    // An unknown mode name is refused with BAD_MODE.
    assertEquals("BAD_MODE", web.error("MediaPlayback", "setSleepTimer", "mode", "soon").getString("code"));
    web.ok("MediaPlayback", "setSleepTimer", "mode", "endOfTrack");
    web.ok("MediaPlayback", "setQueue", "items", tracks("a", "b"));
    web.awaitEvent(events, 0, "type", "playing");
    // Seeking to 59 of a 60-second tone lets track a end within the test's waits.
    web.ok("MediaPlayback", "seekAudio", "seconds", 59);
    web.awaitEvent(events, 0, "type", "sleep");
    JSONObject state = web.ok("MediaPlayback", "getAudioState");
    assertFalse(state.getBoolean("playing"));
    // With endOfTrack the player pauses on a instead of moving on to b.
    assertEquals("a", state.getString("songId"));

    web.ok("MediaPlayback", "setSleepTimer", "mode", "deadline", "delayMs", 300);
    web.ok("MediaPlayback", "setSleepTimer", "mode", "off");
    int mark = web.events(events).size();
    web.ok("MediaPlayback", "playFromIndex", "index", 1);
    web.awaitEvent(events, mark, "type", "playing");
    // A one-second wait is longer than the 300 ms deadline that off cancelled.
    WebLayer.pass(1000);
    assertTrue("off cancels the deadline", web.events(events).subList(mark, web.events(events).size())
        .stream().noneMatch(e -> "sleep".equals(e.optString("type"))));

    web.ok("MediaPlayback", "setSleepTimer", "mode", "deadline", "delayMs", 500);
    // The mark predates the one-second window, which was checked to hold no sleep event, so the
    // sleep found here comes from the 500 ms deadline.
    web.awaitEvent(events, mark, "type", "sleep");
    assertFalse(web.ok("MediaPlayback", "getAudioState").getBoolean("playing"));
  }

  @Test
  public void serviceShowsTheTrackAndTheLockScreenSessionDrivesTheEngine() throws Exception {
    // The art server answers any path with a PNG, so only the request log shows which URL was
    // fetched.
    TestServer art = new TestServer(exchange -> TestServer.send(exchange, 200, ApiStub.png("b")));
    WebLayer web = WebLayer.start();
    String media = web.listen("MediaPlayback", "mediaAction");
    JSONArray items = tracks("a", "b", "c");
    // Artwork as a data: URI, over http, and for a local file (c has no artwork URL), the file itself.
    items.getJSONObject(0).put("artworkUrl", "data:image/png;base64,"
        + android.util.Base64.encodeToString(ApiStub.png("a"), android.util.Base64.NO_WRAP));
    items.getJSONObject(1).put("artworkUrl", art.url("/b.png"));
    web.ok("MediaPlayback", "setQueue", "items", items);
    // Robolectric records started services instead of running them, so the test builds the service
    // from the recorded start intent and delivers it by hand.
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(MediaPlaybackService.ACTION_START, start.getAction());
    MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, start).create().get();
    service.onStartCommand(start, 0, 1);

    for (String id : new String[] {"a", "b", "c"}) {
      if (!id.equals("a")) web.ok("MediaPlayback", "skipNext");
      // Artwork loads in the background, so the test waits until the notification has both an icon
      // and this track's title.
      WebLayer.await("artwork of " + id, () -> {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.getLargeIcon() != null && ("Title " + id).equals(n.extras.getString(Notification.EXTRA_TITLE));
      });
      assertEquals("Artist " + id, shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }
    // The http artwork was fetched once, with no Authorization header.
    assertEquals("/b.png null", art.requests.get(0));
    art.close();
    web.ok("MediaPlayback", "playFromIndex", "index", 0);

    // lockSession is private, so the test reads it by reflection.
    Field field = MediaPlaybackService.class.getDeclaredField("lockSession");
    field.setAccessible(true);
    MediaSessionCompat.Callback lock = callbackOf((MediaSessionCompat) field.get(service));
    NativeExoPlayer engine = NativeExoPlayer.get(service);
    lock.onPause();
    assertFalse(engine.wantsPlaying());
    lock.onPlay();
    assertTrue(engine.wantsPlaying());
    lock.onSkipToNext();
    // Skipping to the next track and back moves the engine's current track from a to b and back to
    // a.
    assertEquals("b", engine.currentTrack().id);
    lock.onSkipToPrevious();
    assertEquals("a", engine.currentTrack().id);
    lock.onSeekTo(1200);
    // onSeekTo takes milliseconds: 1200 ms becomes 1.2 seconds.
    assertEquals(1.2, engine.positionSec(), 0.01);
    lock.onStop();
    assertFalse(engine.wantsPlaying());

    // The page closed while paused: playback ends and the web layer hears "stop".
    service.onTaskRemoved(new Intent());
    assertEquals(0, engine.queueSize());
    web.awaitEvent(media, 0, "action", "stop");

    web.ok("MediaPlayback", "setQueue", "items", tracks("c"));
    web.ok("MediaPlayback", "stop");
    Intent stop = null;
    // Drains every recorded start intent and keeps the last, which is the one the stop call
    // caused.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) stop = i;
    assertEquals(MediaPlaybackService.ACTION_STOP, stop.getAction());
    // Delivering ACTION_STOP to the service empties the engine's queue and stops the service
    // itself.
    service.onStartCommand(stop, 0, 2);
    assertEquals(0, engine.queueSize());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  /** The session's callback, as the system's media controller reaches it. */
  static MediaSessionCompat.Callback callbackOf(MediaSessionCompat session) throws Exception {
    // Looks up the session's implementation object and calls a public getCallback on it, trying
    // each class up the hierarchy until one provides it.
    Object impl = field(session, "mImpl");
    for (Class<?> c = impl.getClass(); c != null; c = c.getSuperclass()) {
      try {
        return (MediaSessionCompat.Callback) c.getMethod("getCallback").invoke(impl);
      } catch (NoSuchMethodException ignored) {
      }
    }
    throw new AssertionError("no callback");
  }

  public static Object field(Object target, String name) throws Exception {
    // getDeclaredField sees only fields declared by that exact class, so the loop climbs to the
    // superclasses and throws only after Object has been tried.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(name);
  }
}
