/*
 * Tests how tokenised stream links are resolved, reused and expired. The test server redirects
 * authorized /song/stream/ requests to a /direct/ URL whose e parameter expires after an hour or
 * after four minutes, and it answers "plain" with audio directly. Two rounds of playback, with the
 * cache cleared between them, show from the request log which links were fetched again. A separate
 * test checks how linkExpiresAt reads expiry times from signed query strings.
 */
package com.teldalia.meloapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.teldalia.meloapp.TestServer;
import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tokenised /song/stream/ links: resolved to their redirect, reused until near expiry, or headers. */
@RunWith(RobolectricTestRunner.class)
public class StreamLinkTest {

  static final String TOKEN = "Bearer tok-1234567890";

  @Test
  public void streamLinksResolveToTheirRedirectAndAreReusedUntilNearExpiry() throws Exception {
    try (TestServer server = new TestServer(exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The last path segment names the track, long, short or plain, and also picks the tone.
      String hash = path.substring(path.lastIndexOf('/') + 1);
      if (path.startsWith("/direct/")) {
        TestServer.send(exchange, 200, ApiStub.wav(hash, 1));
      } else if (!TOKEN.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        TestServer.send(exchange, 401, new byte[0]);
      } else if (hash.equals("plain")) {
        TestServer.send(exchange, 200, ApiStub.wav(hash, 1));
      } else {
        // "long" links live an hour, "short" ones four minutes: inside the five-minute margin.
        long expires = System.currentTimeMillis() / 1000 + (hash.equals("long") ? 3600 : 240);
        exchange.getResponseHeaders().set("Location", "/direct/" + hash + "?e=" + expires + "&s=sig");
        TestServer.send(exchange, 302, new byte[0]);
      }
    })) {
      WebLayer web = WebLayer.start();
      String events = web.listen("MediaPlayback", "playerEvent");
      for (int round = 0; round < 2; round++) {
        for (String hash : new String[] {"long", "short", "plain"}) {
          int mark = web.events(events).size();
          JSONObject track = new JSONObject().put("id", hash)
              .put("url", server.url("/song/stream/" + hash + "?authorization=" + Uri.encode(TOKEN)));
          web.ok("MediaPlayback", "setQueue", "items", new JSONArray().put(track));
          web.awaitEvent(events, mark, "type", "ended");
        }
        // Emptied so that the next round reads from the network again.
        web.ok("MediaPlayback", "clearMediaCache");
        WebLayer.await("cache cleared", () -> MediaHeadCache.get(web.activity).getKeys().isEmpty());
      }
      List<String> requests = server.requests.stream()
          .map(r -> r.replaceAll("\\?e=\\d+&s=sig", "")).collect(Collectors.toList());
      // The token goes to the stream host as a header, never in a query, and never to the target.
      assertEquals(1, count(requests, "/song/stream/long " + TOKEN));
      assertEquals(2, count(requests, "/song/stream/short " + TOKEN));
      // Each direct URL is fetched once per round, because the cache was emptied between rounds.
      assertEquals(2, count(requests, "/direct/long null"));
      assertEquals(2, count(requests, "/direct/short null"));
      // A 200 instead of a redirect: the player fetches the link itself with the token as headers.
      assertEquals(4, count(requests, "/song/stream/plain " + TOKEN));
      assertTrue(requests.stream().noneMatch(r -> r.contains("authorization=")));
    }
  }

  @Test
  public void linkExpiryIsReadFromTheSignedQuery() {
    long now = 1_000_000L;
    // Here the expiry is the X-Amz-Date signing time plus X-Amz-Expires of 900 seconds, giving
    // 1_700_000_900_000 ms; the fixed now plays no part.
    assertEquals(1_700_000_900_000L, NativeExoPlayer.linkExpiresAt(
        Uri.parse("https://s3/x?X-Amz-Date=20231114T221320Z&X-Amz-Expires=900"), now));
    assertEquals(1_700_000_000_000L, NativeExoPlayer.linkExpiresAt(Uri.parse("https://cdn/x?e=1700000000&s=ab"), now));
    // Without the s parameter, e is not used, and the result falls back to now plus 600_000 ms,
    // ten minutes.
    assertEquals(now + 600_000L, NativeExoPlayer.linkExpiresAt(Uri.parse("https://cdn/x?e=1700000000"), now));
    assertEquals(1_700_000_000_000L, NativeExoPlayer.linkExpiresAt(Uri.parse("https://cdn/x?Expires=1700000000"), now));
    // A value of Expires that is not a number also falls back to now plus ten minutes.
    assertEquals(now + 600_000L, NativeExoPlayer.linkExpiresAt(Uri.parse("https://cdn/x?Expires=soon"), now));
  }

  private static long count(List<String> requests, String request) {
    return requests.stream().filter(request::equals).count();
  }
}
