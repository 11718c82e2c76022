/*
 * Robolectric tests of the media head cache. They check how budgetFor sizes the cache from faked
 * StatFs figures, and the order in which PriorityCacheEvictor evicts entries from a real
 * SimpleCache. They also cover the cache plan, the liked set, precaching and the offline rules,
 * all driven through MediaPlayback plugin calls against a local TestServer. The plugin tests poll
 * the shared cache returned by MediaHeadCache.get, so each assertion waits for background work to
 * settle before reading it.
 */
package com.teldalia.meloapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;

import com.teldalia.meloapp.TestServer;
import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {

  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void budgetFollowsThePlanAndTheFreeSpace() {
    File dir = app.getCacheDir();
    long mib = 1024 * 1024;
    // On the free plan the budget is 300 MiB whatever the disk reports; here no stats have been
    // registered yet.
    assertEquals(300 * mib, MediaHeadCache.budgetFor(false, dir, 0));
    // ShadowStatFs counts in 4096-byte blocks, so 2_097_152 free blocks are 8 GiB, and the
    // expected plus budget is a tenth of that, 819.2 MiB.
    ShadowStatFs.registerStats(dir, 4_000_000, 2_097_152, 2_097_152);
    assertEquals(8L * 1024 * mib / 10, MediaHeadCache.budgetFor(true, dir, 0));
    // 153_600 blocks are 600 MiB, and a tenth of that would be 60 MiB, so the expected 300 MiB
    // acts as a floor for plus.
    ShadowStatFs.registerStats(dir, 4_000_000, 153_600, 153_600);
    assertEquals(300 * mib, MediaHeadCache.budgetFor(true, dir, 0));
    // The third argument raises the result to 500 MiB on the same 600 MiB of free space.
    assertEquals(500 * mib, MediaHeadCache.budgetFor(true, dir, 1000 * mib));
    ShadowStatFs.registerStats(dir, 40_000_000, 30_000_000, 30_000_000);
    // About 114 GiB free would give more than 11 GiB at a tenth, so 2048 MiB acts as the ceiling.
    assertEquals(2048 * mib, MediaHeadCache.budgetFor(true, dir, 0));
  }

  @Test
  public void evictorKeepsProtectedKeysUntilNothingElseIsLeft() throws Exception {
    Set<String> kept = new HashSet<>();
    // The predicate reads the live kept set. The test calls retier after every change to kept,
    // before any eviction is expected to follow that change.
    PriorityCacheEvictor evictor = new PriorityCacheEvictor(300, kept::contains);
    SimpleCache cache = new SimpleCache(new File(app.getCacheDir(), "evictor"), evictor,
        new StandaloneDatabaseProvider(app));
    kept.add("liked");
    write(cache, "liked", 100);
    write(cache, "old", 100);
    write(cache, "new", 100);
    write(cache, "newest", 100);
    // With four 100-byte entries in 300 bytes, writing newest forces one eviction. The oldest
    // entry, liked, is protected, so the next oldest, old, goes.
    assertEquals(Set.of("liked", "new", "newest"), cache.getKeys());
    kept.clear();
    // SimpleCache's public methods synchronize on the cache, so holding its monitor lets no other
    // cache call run between retier and the shrink.
    synchronized (cache) {
      evictor.retier(cache);
      evictor.setMaxBytes(cache, 200);
    }
    assertEquals("least recently used first, once unprotected", Set.of("new", "newest"), cache.getKeys());
    kept.add("new");
    synchronized (cache) {
      evictor.retier(cache);
      evictor.setMaxBytes(cache, 50);
    }
    // With new protected and a 50-byte limit, even the protected entry goes once nothing
    // unprotected is left.
    assertEquals(Set.of(), cache.getKeys());
    cache.release();
  }

  /** setCachePlan, setCacheLiked and clearMediaCache through the plugin, with precaching filling the cache. */
  @Test
  public void precacheFillsTheCacheAndLikedSongsOutliveEvictionOnPlus() throws Exception {
    // big is 3 MiB, larger than the 1 MiB head cap; song is 250,000 bytes, so one song fits whole.
    byte[] big = new byte[3 * 1024 * 1024];
    byte[] song = new byte[250_000];
    try (TestServer server = new TestServer(exchange ->
        TestServer.send(exchange, 200, exchange.getRequestURI().getPath().equals("/big") ? big : song))) {
      WebLayer web = WebLayer.start();
      Cache cache = MediaHeadCache.get(app);
      web.ok("MediaPlayback", "setCachePlan", "plan", "free");
      // The first chunk of every next item, then its head: about ten seconds of audio, 1 MiB at most.
      // The head needs the item's length, which the cache learns when the player opens the item.
      queue(web, server, "big");
      // The first queue only lets the player open big, which records its length in the cache
      // metadata. The second queue can then cache the head.
      WebLayer.await("length", () -> ContentMetadata.getContentLength(cache.getContentMetadata(key(server, "big"))) > 0);
      queue(web, server, "big");
      WebLayer.await("head", () -> cache.getCachedBytes(key(server, "big"), 0, big.length) == 1024 * 1024);
      web.ok("MediaPlayback", "clearMediaCache");
      // Clearing runs in the background, hence the wait.
      WebLayer.await("cleared", () -> cache.getKeys().isEmpty());

      // About 1 MiB free: the plus budget is half of the free and the cached space.
      ShadowStatFs.registerStats(app.getCacheDir(), 1000, 260, 260);
      web.ok("MediaPlayback", "setCachePlan", "plan", "plus");
      // The reset call replaces the liked set with x and liked, and the next call unlikes x, so
      // only liked stays protected.
      web.ok("MediaPlayback", "setCacheLiked", "ids", new JSONArray().put("x").put("liked"), "reset", true);
      web.ok("MediaPlayback", "setCacheLiked", "ids", new JSONArray().put("x"), "liked", false);
      assertTrue(MediaHeadCache.isLiked(app, "liked"));
      assertFalse(MediaHeadCache.isLiked(app, "x"));
      queue(web, server, "liked", "x1", "x2");
      WebLayer.await("precache", () -> cache.getCachedBytes(key(server, "x2"), 0, song.length) == song.length);
      // x1 was evicted while liked survived, even though liked was cached first.
      assertEquals(Set.of(key(server, "liked"), key(server, "x2")), cache.getKeys());

      web.ok("MediaPlayback", "setCacheLiked", "ids", new JSONArray().put("liked"), "liked", false);
      queue(web, server, "x3", "x4");
      WebLayer.await("precache", () -> cache.getCachedBytes(key(server, "x4"), 0, song.length) == song.length);
      // Once liked is unliked it is the oldest unprotected entry, so it is the one dropped for x3
      // and x4.
      assertEquals(Set.of(key(server, "x2"), key(server, "x3"), key(server, "x4")), cache.getKeys());
    }
  }

  /** Offline, a cached song plays on plus (its own entry or another quality) and is refused on free. */
  @Test
  public void offlineRulesFollowThePlan() throws Exception {
    try (TestServer server = new TestServer(exchange ->
        TestServer.send(exchange, 200, ApiStub.wav(exchange.getRequestURI().getPath(), 1)))) {
      WebLayer web = WebLayer.start();
      String events = web.listen("MediaPlayback", "playerEvent");
      ShadowStatFs.registerStats(app.getCacheDir(), 4_000_000, 2_000_000, 2_000_000);
      web.ok("MediaPlayback", "setCachePlan", "plan", "plus");
      play(web, events, track("s1", server.url("/s1-high")));
      // A single request to the high URL shows the bytes were read through the cache, not fetched
      // again by another path.
      assertEquals("played items are read through the cache", 1, requests(server, "/s1-high"));

      ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
      // Removing the INTERNET capability from the active network is how the test makes the player
      // see itself offline.
      shadowOf(none).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), none);
      play(web, events, track("s1", server.url("/s1-high")));
      play(web, events, track("s1", server.url("/s1-medium")));
      // No request reached the medium URL, so on plus s1 played offline from what was cached under
      // the high URL.
      assertEquals(0, requests(server, "/s1-medium"));

      web.ok("MediaPlayback", "setCachePlan", "plan", "free");
      // The mark is the event count before the call, so awaitEvent looks only at events raised
      // after it.
      int mark = web.events(events).size();
      web.ok("MediaPlayback", "setQueue", "items", new JSONArray().put(track("s1", server.url("/s1-high"))));
      assertTrue(web.awaitEvent(events, mark, "type", "error").getString("message").contains("teldalia_offline_meloplus"));
    }
  }

  /**
   * Sets a one-track queue and blocks until that track's ended event, so the next step sees a
   * finished play.
   */
  private static void play(WebLayer web, String events, JSONObject track) throws Exception {
    int mark = web.events(events).size();
    web.ok("MediaPlayback", "setQueue", "items", new JSONArray().put(track));
    web.awaitEvent(events, mark, "type", "ended");
  }

  private static JSONObject track(String id, String url) throws Exception {
    return new JSONObject().put("id", id).put("url", url).put("durationSec", 2);
  }

  /** A short local current item, which the player loads whole, then network items that it precaches. */
  private void queue(WebLayer web, TestServer server, String... ids) throws Exception {
    // Writes a local one-second WAV as the current item, so precaching of the network items starts
    // while nothing is fetched from the server as current.
    File current = new File(app.getFilesDir(), "current.wav");
    Files.write(current.toPath(), ApiStub.wav("current", 1));
    JSONArray items = new JSONArray().put(track("current", "file://" + current));
    for (String id : ids) items.put(track(id, server.url("/" + id)));
    web.ok("MediaPlayback", "setQueue", "items", items, "play", false);
  }

  private static String key(TestServer server, String id) {
    // Uses the same keyFor as the code under test, so the test's lookups match the cache's keys
    // for that id and URL.
    return MediaHeadCache.keyFor(id, Uri.parse(server.url("/" + id)));
  }

  private static long requests(TestServer server, String path) {
    // TestServer records each request as the path, a space, then the Authorization header.
    // Matching on path plus a space keeps /s1-high from also matching a longer path.
    return server.requests.stream().filter(r -> r.startsWith(path + " ")).count();
  }

  private static void write(Cache cache, String key, int length) throws Exception {
    Thread.sleep(5); // SimpleCache stamps each entry with the wall clock: each gets its own time
    CacheDataSource source = new CacheDataSource(cache, new ByteArrayDataSource(new byte[length]));
    // The key set on the DataSpec names the cache entry, not the URI. CacheWriter reads the whole
    // byte array through the CacheDataSource, so each call leaves one complete entry of the given
    // length.
    new CacheWriter(source, new DataSpec.Builder().setUri(Uri.parse("x://" + key)).setKey(key).build(), null, null)
        .cache();
  }
}
