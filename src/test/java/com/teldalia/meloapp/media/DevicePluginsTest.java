/*
 * Exercises the DeviceShare, DeviceMic, DeviceLocation and DeviceMedia plugins end to end. Each
 * test launches the app with WebLayer, calls the plugin as the web layer does, and checks the
 * answer along with the effects Robolectric records: started intents, permission prompts,
 * MediaStore rows, written files and HTTP requests. Permission tests send the request without
 * waiting, wait for the prompt, answer it with answerPermissions, then collect the answer by its
 * callback id. MediaStore tests install FakeMediaStore under the "media" authority before launch,
 * and the artwork test supplies embedded pictures through the EmbeddedPictures shadow.
 */
package com.teldalia.meloapp.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.teldalia.meloapp.TestServer;
import com.teldalia.meloapp.WebLayer;
import com.teldalia.stubapi.ApiStub;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePluginsTest.EmbeddedPictures.class)
public class DevicePluginsTest {

  /** Robolectric's retriever has no embedded pictures; this one reads them from PICTURES. */
  @Implements(MediaMetadataRetriever.class)
  public static class EmbeddedPictures extends ShadowMediaMetadataRetriever {
    /**
     * Keyed by the path passed to setDataSource and static, so a test fills it before calling the
     * plugin and can clear it to show that a later answer comes from the cache.
     */
    static final Map<String, byte[]> PICTURES = new HashMap<>();
    /**
     * Each retriever instance remembers only the last path it was given.
     */
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
      // The superclass is not called, so no real file has to exist at the path.
      this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
      // A path with no entry yields null, the case in which the plugin answers with empty data.
      return PICTURES.get(path);
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void shareStartsAChooserAndBlankTextRejects() throws Exception {
    WebLayer web = WebLayer.start();
    web.ok("DeviceShare", "share", "text", "Listen: Night Drive", "title", "Share song");
    Intent chooser = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share song", chooser.getStringExtra(Intent.EXTRA_TITLE));
    // The inner send intent carries the text and also uses the title as its subject.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("Listen: Night Drive", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("Share song", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // Text made only of spaces counts as missing.
    assertEquals("text required", web.error("DeviceShare", "share", "text", "   ").getString("message"));
  }

  @Test
  public void microphonePermissionIsCheckedRequestedAndAnswered() throws Exception {
    WebLayer web = WebLayer.start();
    // Robolectric starts with the permission not granted, so the check reports denied.
    assertEquals("denied", web.ok("DeviceMic", "checkPermissions").getString("microphone"));
    // send is used instead of ok because the answer only comes after the prompt is answered;
    // waiting at this point would time out.
    String denied = web.send("DeviceMic", "requestPermissions");
    // The prompt is raised through the main looper, so the test waits for it to appear.
    WebLayer.await("prompt", () -> shadowOf(web.activity).getLastRequestedPermission() != null);
    // Denying updates the shadow application and delivers the result to the activity, which passes
    // it on to the plugin's pending call.
    web.answerPermissions(false);
    assertEquals("denied", web.result(denied).getJSONObject("data").getString("microphone"));
    // Granted later in the system settings: the request answers at once, with no prompt.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("granted", web.ok("DeviceMic", "requestPermissions").getString("microphone"));
    web.ok("DeviceMic", "openAppSettings");
    Intent settings = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The package: data uri opens this app's own details page.
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
  }

  @Test
  public void locationPermissionServicesAndSettings() throws Exception {
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Both providers are switched off before launch, so servicesEnabled starts false.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    WebLayer web = WebLayer.start();
    JSONObject status = web.ok("DeviceLocation", "checkPermissions");
    assertEquals("denied", status.getString("location"));
    assertFalse(status.getBoolean("servicesEnabled"));
    // Only the network provider is on, and that is enough for enabled to be true.
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    assertTrue(web.ok("DeviceLocation", "isLocationServiceEnabled").getBoolean("enabled"));

    String request = web.send("DeviceLocation", "requestPermissions");
    WebLayer.await("prompt", () -> shadowOf(web.activity).getLastRequestedPermission() != null);
    web.answerPermissions(true);
    status = web.result(request).getJSONObject("data");
    assertEquals("granted", status.getString("location"));
    // The permission answer also reports whether location services are on.
    assertTrue(status.getBoolean("servicesEnabled"));

    web.ok("DeviceLocation", "openLocationSettings");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(web.activity).getNextStartedActivity().getAction());
    web.ok("DeviceLocation", "openAppSettings");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(web.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void queryLocalSongsFiltersAndShapesMediaStoreRows() throws Exception {
    // The provider must be registered before the app starts so the plugin's queries reach it.
    FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    // Rows 2 to 5 are too short, too small, have no path, or are not music; only rows 1 and 6 come
    // back.
    song(store, 1, "Saffron", "<UNKNOWN>", 7, 215_900L, 5_000_000L, "/sdcard/Music/saffron.mp3", 1_700_000_300L, 1);
    song(store, 2, "Jingle", "Ads", 7, 5_000L, 5_000_000L, "/sdcard/Music/jingle.mp3", 1_700_000_200L, 1);
    song(store, 3, "Tiny", "Ads", 7, 60_000L, 1_000L, "/sdcard/Music/tiny.mp3", 1_700_000_200L, 1);
    song(store, 4, "Nowhere", "Sara", 7, 60_000L, 5_000_000L, null, 1_700_000_200L, 1);
    song(store, 5, "Ringtone", "Sys", 7, 60_000L, 5_000_000L, "/sdcard/Ringtones/r.ogg", 1_700_000_400L, 0);
    // Row 6 has zero duration, size and album id yet is still returned, so zeros are not treated
    // like the low values of rows 2 and 3.
    song(store, 6, null, "Sara", 0, 0L, 0L, "/sdcard/Music/voice.m4a", 1_600_000_000L, 1);
    WebLayer web = WebLayer.start();
    // Before the grant the query fails with an error code rather than an empty list.
    assertEquals("PERMISSION_DENIED", web.error("DeviceMedia", "queryLocalSongs").getString("code"));
    assertEquals("denied", web.ok("DeviceMedia", "checkPermissions").getString("audio"));
    String request = web.send("DeviceMedia", "requestPermissions");
    WebLayer.await("prompt", () -> shadowOf(web.activity).getLastRequestedPermission() != null);
    web.answerPermissions(true);
    assertEquals("granted", web.result(request).getJSONObject("data").getString("audio"));
    assertEquals("granted", web.ok("DeviceMedia", "checkPermissions").getString("audio"));

    JSONObject result = web.ok("DeviceMedia", "queryLocalSongs");
    // The songs arrive as a JSON string in songsJson and are parsed a second time.
    JSONArray songs = new JSONArray(result.getString("songsJson"));
    assertEquals(2, result.getInt("count"));
    JSONObject first = songs.getJSONObject(0);
    assertEquals("1", first.getString("id"));
    // 215_900 ms becomes 215 seconds: the value is truncated, since rounding would give 216.
    assertEquals(215, first.getInt("duration"));
    assertEquals("/sdcard/Music/saffron.mp3", first.getString("localPath"));
    // The MediaStore placeholder artist becomes an empty name.
    assertEquals("", first.getJSONArray("artists").getJSONObject(0).getString("fullName"));
    // The cover is the album-art uri built from album_id 7.
    assertEquals("content://media/external/audio/albumart/7",
        first.getJSONObject("image").getJSONObject("cover").getString("url"));
    assertEquals("7", first.getJSONObject("album").getString("id"));
    JSONObject second = songs.getJSONObject(1);
    // A missing title falls back to the file name.
    assertEquals("voice.m4a", second.getString("title"));
    assertEquals("content://media/external/audio/media/6",
        second.getJSONObject("image").getJSONObject("thumbnail").getString("url"));
    // Album id 0 leaves the album without an id field.
    assertFalse(second.getJSONObject("album").has("id"));
  }

  @Test
  public void getArtworkExtractsCachesAndAnswersEmptyWithoutAPicture() throws Exception {
    // WAV bytes here are just distinct bytes standing for a picture.
    byte[] cover = ApiStub.wav("cover bytes", 1);
    EmbeddedPictures.PICTURES.put("/sdcard/Music/a.mp3", cover);
    WebLayer web = WebLayer.start();
    // The extracted picture is written to a file, and its path is returned.
    File art = new File(web.ok("DeviceMedia", "getArtwork", "id", "41", "path", "/sdcard/Music/a.mp3").getString("path"));
    assertArrayEquals(cover, Files.readAllBytes(art.toPath()));
    EmbeddedPictures.PICTURES.clear();
    // With the picture map cleared, the same id still returns the same file, so the cached file is
    // reused.
    assertEquals(art.getPath(), web.ok("DeviceMedia", "getArtwork", "id", "41", "path", "/sdcard/Music/a.mp3").getString("path"));
    // No id and a path with no picture gives empty data, not an error.
    assertEquals(0, web.ok("DeviceMedia", "getArtwork", "path", "/sdcard/Music/b.mp3").length());
    // Passing neither an id nor a path is an error.
    assertEquals("id or path required", web.error("DeviceMedia", "getArtwork").getString("message"));
  }

  @Test
  public void saveToDownloadsPublishesThroughMediaStore() throws Exception {
    // Inserts through the Downloads uri land in FakeMediaStore, and store.file maps the row to its
    // backing file.
    FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    File source = new File(app.getFilesDir(), "song.mp3");
    Files.write(source.toPath(), ApiStub.wav("x", 1));
    WebLayer web = WebLayer.start();
    // The returned path is a content uri string, not a file system path.
    String published = web.ok("DeviceMedia", "saveToDownloads", "sourcePath", source.getPath(),
        "fileName", "Night Drive.mp3").getString("path");
    Uri uri = Uri.parse(published);
    assertTrue(published.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(store.file(uri).toPath()));
    try (Cursor row = store.query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("Night Drive.mp3", row.getString(row.getColumnIndexOrThrow("_display_name")));
      assertEquals("audio/mpeg", row.getString(row.getColumnIndexOrThrow("mime_type")));
      assertEquals("Download/Teldalia/", row.getString(row.getColumnIndexOrThrow("relative_path")));
      // is_pending is back to 0, so the entry was published once the copy finished.
      assertEquals(0, row.getInt(row.getColumnIndexOrThrow("is_pending")));
    }
    // A source file that does not exist fails with SAVE_FAILED.
    assertEquals("SAVE_FAILED", web.error("DeviceMedia", "saveToDownloads", "sourcePath", "/nope.mp3",
        "fileName", "x.mp3").getString("code"));
    // A missing sourcePath fails with ARGS before any file is touched.
    assertEquals("ARGS", web.error("DeviceMedia", "saveToDownloads", "fileName", "x.mp3").getString("code"));
  }

  @Test
  public void downloadToAppFileStreamsWithProgressAndRejectsBadInput() throws Exception {
    byte[] body = ApiStub.wav("download", 10);
    try (TestServer server = new TestServer(exchange -> {
      String path = exchange.getRequestURI().getPath();
      // /song returns the body, /missing returns 404, and any other path returns 200 with an empty
      // body.
      TestServer.send(exchange, path.equals("/missing") ? 404 : 200, path.equals("/song") ? body : new byte[0]);
    })) {
      WebLayer web = WebLayer.start();
      // The listener is registered before the download, so every progress event is recorded.
      String progress = web.listen("DeviceMedia", "downloadProgress");
      JSONObject done = web.ok("DeviceMedia", "downloadToAppFile", "url", server.url("/song"),
          "fileName", "s01.wav", "songId", "s01", "headers", new JSONObject().put("Authorization", "Bearer t"));
      assertEquals(body.length, done.getLong("bytes"));
      assertArrayEquals(body, Files.readAllBytes(new File(done.getString("localPath")).toPath()));
      // The server records the path and the Authorization header, which shows the headers option
      // is forwarded.
      assertEquals("/song Bearer t", server.requests.get(0));
      List<JSONObject> events = web.events(progress);
      assertTrue(events.size() > 2);
      double last = -1;
      for (JSONObject e : events) {
        assertEquals("s01", e.getString("songId"));
        // percent never goes down and ends at exactly 1.0, so it is a fraction, not a number out
        // of 100.
        assertTrue(e.getDouble("percent") >= last);
        last = e.getDouble("percent");
      }
      assertEquals(1.0, last, 0);

      // A file name that climbs out with ../ is rejected.
      assertEquals("ARGS", web.error("DeviceMedia", "downloadToAppFile", "url", server.url("/song"),
          "fileName", "../s01.wav").getString("code"));
      assertTrue(web.error("DeviceMedia", "downloadToAppFile", "url", server.url("/missing"),
          "fileName", "m.wav").getString("message").contains("HTTP 404"));
      // A 200 reply with an empty body is an error, not an empty file.
      assertTrue(web.error("DeviceMedia", "downloadToAppFile", "url", server.url("/empty"),
          "fileName", "e.wav").getString("message").contains("empty_file"));
    }
  }

  /**
   * Writes rows straight into FakeMediaStore's audio table under MediaStore's raw column names,
   * bypassing the provider's insert.
   */
  private static void song(FakeMediaStore store, long id, String title, String artist, long albumId,
      long duration, long size, String data, long modified, int music) {
    ContentValues v = new ContentValues();
    v.put("_id", id);
    // The display name is the last part of the path, or null when the row has no path.
    v.put("_display_name", data != null ? new File(data).getName() : null);
    v.put("title", title);
    v.put("artist", artist);
    v.put("album", "Album");
    v.put("album_id", albumId);
    v.put("duration", duration);
    v.put("_size", size);
    v.put("_data", data);
    v.put("date_modified", modified);
    v.put("is_music", music);
    store.db.insert("audio", null, v);
  }
}
