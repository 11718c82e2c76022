/*
 * Keeps car-mode session settings in a private SharedPreferences store and keeps downloaded tracks
 * and the last play queue as JSON text files in the app's files directory. Values are normalized
 * as they are read: trailing slashes are cut from the origin, and the locale is forced to "en" or
 * "fa". signedIn needs both an authorization header and a non-empty origin. trackToJson and
 * trackFromJson do the conversion for both files, storing duration in seconds. Read and write
 * errors are swallowed and callers get defaults, and clear resets everything except the locale.
 */
package com.teldalia.meloapp.media;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Car session settings (API origin, headers, locale, quality) kept in shared preferences,
 * plus downloaded tracks and the last queue kept as JSON files.
 */
final class CarSession {
  private static final String PREFS = "teldalia_car";
  private static final String K_ORIGIN = "apiOrigin";
  private static final String K_HEADERS = "headers";
  private static final String K_HQ = "highQuality";
  private static final String K_LOCALE = "locale"; // fa | en
  private static final String DOWNLOADS_FILE = "car_downloads.json";
  private static final String LAST_QUEUE_FILE = "car_last_queue.json";

  private CarSession() {}

  /**
   * Goes through the application context, so every caller reaches the same store whatever context
   * it holds.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Any locale other than exactly "en" is stored as "fa". apply() commits to memory at once and
   * writes to disk in the background.
   */
  static void set(Context context, String apiOrigin, Map<String, String> headers, String locale, boolean highQuality) {
    prefs(context)
      .edit()
      .putString(K_ORIGIN, apiOrigin)
      .putString(K_HEADERS, new JSONObject(headers).toString())
      .putString(K_LOCALE, "en".equals(locale) ? "en" : "fa")
      .putBoolean(K_HQ, highQuality)
      .apply();
  }

  static void clear(Context context) {
    // Keep the locale across clear.
    String locale = locale(context);
    prefs(context).edit().clear().putString(K_LOCALE, locale).apply();
    // The files are overwritten with an empty array and an empty object rather than deleted, so
    // later reads parse to empty results.
    write(context, DOWNLOADS_FILE, "[]");
    write(context, LAST_QUEUE_FILE, "{}");
  }

  static boolean signedIn(Context context) {
    return authorization(context) != null && !apiOrigin(context).isEmpty();
  }

  static String apiOrigin(Context context) {
    String raw = prefs(context).getString(K_ORIGIN, "");
    // Strips any run of trailing slashes, so "host/api//" becomes "host/api" and paths can be
    // appended with a single slash.
    return raw == null ? "" : raw.replaceAll("/+$", "");
  }

  static String locale(Context context) {
    String raw = prefs(context).getString(K_LOCALE, "fa");
    // A missing, null or unknown stored value reads as "fa".
    return "en".equals(raw) ? "en" : "fa";
  }

  static boolean persian(Context context) {
    return !"en".equals(locale(context));
  }

  static boolean highQuality(Context context) {
    return prefs(context).getBoolean(K_HQ, false);
  }

  static Map<String, String> headers(Context context) {
    Map<String, String> out = new HashMap<>();
    try {
      // A stored value that is not a valid object makes the constructor throw, and the catch
      // returns an empty map. Non-string values come back in their string form through optString.
      JSONObject object = new JSONObject(prefs(context).getString(K_HEADERS, "{}"));
      for (Iterator<String> it = object.keys(); it.hasNext(); ) {
        String key = it.next();
        out.put(key, object.optString(key, ""));
      }
    } catch (Exception ignored) {}
    return out;
  }

  static String authorization(Context context) {
    for (Map.Entry<String, String> entry : headers(context).entrySet()) {
      // The header name is matched case-insensitively, and the loop stops at the first match. If a
      // HashMap holds several case variants, which one is checked depends on iteration order.
      if ("authorization".equalsIgnoreCase(entry.getKey())) {
        String value = entry.getValue();
        // The trimmed value must be longer than 7 characters. "Bearer " trims to 6 and yields
        // null, while "Bearer abc" (10) is returned.
        if (value != null && value.trim().length() > 7) return value.trim();
        break;
      }
    }
    return null;
  }

  static void setDownloads(Context context, JSONArray array) {
    // Replaces the whole file with the array's text, with no merge with earlier entries.
    write(context, DOWNLOADS_FILE, array.toString());
  }

  static List<NativeExoPlayer.Track> downloads(Context context) {
    List<NativeExoPlayer.Track> result = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(read(context, DOWNLOADS_FILE, "[]"));
      for (int i = 0; i < array.length(); i++) {
        NativeExoPlayer.Track track = trackFromJson(array.optJSONObject(i));
        // Entries that are not objects, or that have no url, are dropped. If the file text is not
        // a valid array, the catch returns an empty list.
        if (track != null) result.add(track);
      }
    } catch (Exception ignored) {}
    return result;
  }

  static void saveLastQueue(Context context, List<NativeExoPlayer.Track> tracks, int index, long positionMs) {
    // If any track fails to serialize, nothing is written and the previous file stays. The index
    // and position are stored as given and clamped only when read back.
    try {
      JSONArray items = new JSONArray();
      for (NativeExoPlayer.Track track : tracks) {
        items.put(trackToJson(track));
      }
      JSONObject root = new JSONObject();
      root.put("items", items);
      root.put("index", index);
      root.put("positionMs", positionMs);
      write(context, LAST_QUEUE_FILE, root.toString());
    } catch (Exception ignored) {}
  }

  /**
   * Holds the result of lastQueue. Its tracks list is the one built by the parser.
   */
  static final class LastQueue {
    final List<NativeExoPlayer.Track> tracks;
    final int index;
    final long positionMs;

    LastQueue(List<NativeExoPlayer.Track> tracks, int index, long positionMs) {
      this.tracks = tracks;
      this.index = index;
      this.positionMs = positionMs;
    }
  }

  static LastQueue lastQueue(Context context) {
    try {
      JSONObject root = new JSONObject(read(context, LAST_QUEUE_FILE, "{}"));
      JSONArray array = root.optJSONArray("items");
      List<NativeExoPlayer.Track> tracks = new ArrayList<>();
      if (array != null) {
        for (int i = 0; i < array.length(); i++) {
          NativeExoPlayer.Track track = trackFromJson(array.optJSONObject(i));
          if (track != null) tracks.add(track);
        }
      }
      // Clamps the index to the range from 0 to size-1. With 3 tracks, a stored 9 becomes 2 and -1
      // becomes 0. With no tracks it is always 0.
      int index = Math.max(0, Math.min(root.optInt("index", 0), Math.max(0, tracks.size() - 1)));
      // A negative stored position is raised to 0.
      long positionMs = Math.max(0L, root.optLong("positionMs", 0L));
      return new LastQueue(tracks, index, positionMs);
    } catch (Exception e) {
      // An unreadable or non-object file yields an empty queue at index 0 instead of an error.
      return new LastQueue(Collections.emptyList(), 0, 0L);
    }
  }

  static JSONObject trackToJson(NativeExoPlayer.Track track) throws Exception {
    JSONObject object = new JSONObject();
    object.put("id", track.id);
    object.put("url", track.url);
    object.put("title", track.title);
    object.put("artist", track.artist);
    object.put("artworkUrl", track.artworkUrl);
    // Duration is written as fractional seconds: 185500 ms becomes 185.5.
    object.put("durationSec", track.durationMs / 1000.0);
    return object;
  }

  static NativeExoPlayer.Track trackFromJson(JSONObject object) {
    // Returns null for a missing object or an empty url, and both callers skip those entries.
    if (object == null) return null;
    String url = object.optString("url", "");
    if (url.isEmpty()) return null;
    return new NativeExoPlayer.Track(
      object.optString("id", ""),
      url,
      object.optString("title", ""),
      object.optString("artist", ""),
      object.optString("artworkUrl", ""),
      Math.round(object.optDouble("durationSec", 0) * 1000.0)
    );
  }

  private static void write(Context context, String name, String text) {
    // Any I/O failure is ignored, so a failed write leaves no sign for the caller.
    File file = new File(context.getFilesDir(), name);
    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
  }

  private static String read(Context context, String name, String fallback) {
    File file = new File(context.getFilesDir(), name);
    if (!file.exists()) return fallback;
    try (FileInputStream stream = new FileInputStream(file)) {
      // Reads at most 8 MiB. A larger file is cut short, which will normally fail to parse, so the
      // caller falls back to its default.
      int size = (int) Math.min(file.length(), 8L * 1024 * 1024);
      byte[] buffer = new byte[size];
      int offset = 0;
      // Loops because a single read may return fewer bytes than asked for, and stops early if the
      // stream ends first.
      while (offset < size) {
        int read = stream.read(buffer, offset, size - offset);
        if (read < 0) break;
        offset += read;
      }
      return new String(buffer, 0, offset, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return fallback;
    }
  }
}
