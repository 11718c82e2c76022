package com.teldalia.meloapp.media;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.MediaItem;

import com.teldalia.meloapp.WebLayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Car search and play, in a process of its own: it reads the queue that the engine saved. */
@RunWith(RobolectricTestRunner.class)
public class CarPlayTest extends CarBase {

  @Test
  public void searchChoosingAndResumingPlay() throws Exception {
    signIn(api.authorization());
    String events = web.listen("MediaPlayback", "playerEvent");
    done(browser.search("night", null));
    List<MediaItem> found = done(browser.getSearchResult("night", 0, 20, null)).value;
    assertEquals(List.of("search:night|s02"), ids(found));

    // Choosing a song plays its list from that song, through the stream link of the API.
    browser.setMediaItem(new MediaItem.Builder().setMediaId("pl:p2|s11").build());
    browser.prepare();
    browser.play();
    JSONObject playing = web.awaitEvent(events, 0, "type", "playing");
    assertEquals("s11", playing.getString("songId"));
    assertEquals(1, playing.getInt("queueIndex"));
    NativeExoPlayer engine = NativeExoPlayer.get(app);
    assertEquals(List.of("s10", "s11", "s12", "s13"), trackIds(engine));

    browser.setMediaItem(query("caspian wind"));
    WebLayer.await("query queue", () -> trackIds(engine).equals(List.of("s05")));

    // An empty query resumes the last queue; so does playback resumption.
    browser.setMediaItem(query(" "));
    WebLayer.await("last queue", () -> trackIds(engine).equals(List.of("s05")));
    web.ok("MediaPlayback", "stopAudio");
    assertEquals(0, engine.queueSize());
    // Lets the browser hear that the player is empty; play then asks for playback resumption.
    WebLayer.pass(500);
    browser.play();
    WebLayer.await("resumed", () -> trackIds(engine).equals(List.of("s05")));
  }
}
