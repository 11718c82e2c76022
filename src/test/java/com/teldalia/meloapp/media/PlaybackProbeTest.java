package com.teldalia.meloapp.media;

import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackProbeTest {
  @Test
  public void probe() throws Exception {
    WebLayer web = WebLayer.start();
    String events = web.listen("MediaPlayback", "playerEvent");
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    File a = new File(dir, "a.wav"); Files.write(a.toPath(), ApiStub.wav("a", 2));
    File b = new File(dir, "b.wav"); Files.write(b.toPath(), ApiStub.wav("b", 2));
    JSONArray items = new JSONArray()
        .put(new JSONObject().put("id", "a").put("url", "file://" + a).put("title", "A").put("artist", "X"))
        .put(new JSONObject().put("id", "b").put("url", "file://" + b).put("title", "B").put("artist", "Y"));
    System.out.println("setQueue " + web.call("MediaPlayback", "setQueue", "items", items));
    long end = System.currentTimeMillis() + 15000;
    int n = 0;
    while (System.currentTimeMillis() < end) {
      WebLayer.await("x", 1000, () -> false == true || true);
      java.util.List<JSONObject> ev = web.events(events);
      for (; n < ev.size(); n++) System.out.println("event " + ev.get(n));
      Thread.sleep(50);
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }
    System.out.println("state " + web.ok("MediaPlayback", "getAudioState"));
    System.out.println("dump " + web.ok("MediaPlayback", "getPlaybackDebugLog"));
  }
}
