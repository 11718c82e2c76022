/*
 * Loads artwork bitmaps for Media3 on a two-thread pool and hands back futures. Metadata with
 * inline bytes is decoded directly; otherwise its URI goes to fetch, which dispatches on scheme to
 * base64 decoding, local lookup or an HTTP download. Each successful path ends in decodeScaled, so
 * no returned bitmap is larger than MAX_EDGE on either side. Local content tries several sources
 * in turn before giving up.
 */
package com.teldalia.meloapp.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.BitmapLoader;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * Minimal bitmap loader for media artwork.
 *
 * <ul>
 *   <li>{@code data:} — inline base64 images
 *   <li>{@code http(s)} — remote artwork URLs
 *   <li>{@code content://} / {@code file:} — local files (embedded cover via MediaMetadataRetriever)
 * </ul>
 *
 * <p>All loads return null on failure.
 */
final class HttpBitmapLoader implements BitmapLoader {

  /**
   * Largest width or height, in pixels, of any bitmap decodeScaled returns.
   */
  private static final int MAX_EDGE = 256;

  private final Context appContext;
  /**
   * A fixed pool of two threads, so at most two loads or decodes run at the same time.
   */
  private final ListeningExecutorService exec =
      MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));

  HttpBitmapLoader(Context context) {
    this.appContext = context.getApplicationContext();
  }

  @Override
  public boolean supportsMimeType(String mimeType) {
    // Null, empty and */* MIME types are accepted; decoding fails softly.
    if (mimeType == null || mimeType.isEmpty() || "*/*".equals(mimeType)) return true;
    return mimeType.startsWith("image/");
  }

  @Override
  public ListenableFuture<Bitmap> decodeBitmap(byte[] data) {
    return exec.submit(() -> decodeScaled(data));
  }

  @Override
  public ListenableFuture<Bitmap> loadBitmap(Uri uri) {
    return exec.submit(() -> fetch(uri));
  }

  @Override
  public ListenableFuture<Bitmap> loadBitmapFromMetadata(MediaMetadata metadata) {
    // Inline artwork bytes take priority over the artwork URI.
    if (metadata.artworkData != null) {
      return decodeBitmap(metadata.artworkData);
    }
    if (metadata.artworkUri != null) {
      return loadBitmap(metadata.artworkUri);
    }
    // With no artwork at all, the future is already complete and holds null.
    return Futures.immediateFuture(null);
  }

  @Nullable
  private Bitmap fetch(Uri uri) throws Exception {
    String uriString = uri.toString();
    if (uriString.startsWith("data:")) {
      // Everything after the first comma is decoded as base64. The media type before the comma is
      // not checked.
      int comma = uriString.indexOf(',');
      if (comma < 0) return null;
      byte[] data = Base64.decode(uriString.substring(comma + 1), Base64.DEFAULT);
      return decodeScaled(data);
    }
    if (uriString.startsWith("content:") || uriString.startsWith("file:")) {
      Bitmap local = loadLocal(uri, uriString);
      if (local != null) return local;
      Log.w("TeldaliaArt", "local art null " + uriString);
      return null;
    }
    // Any scheme other than data, content, file, http or https yields null.
    if (!uriString.startsWith("http://") && !uriString.startsWith("https://")) return null;

    HttpURLConnection conn = (HttpURLConnection) new URL(uriString).openConnection();
    conn.setConnectTimeout(6000);
    conn.setReadTimeout(6000);
    conn.setInstanceFollowRedirects(true);
    // Uses the system http.agent property as the User-Agent, and a fixed browser-style string when
    // it is unset or blank.
    String ua = System.getProperty("http.agent");
    if (ua == null || ua.trim().isEmpty()) {
      ua = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36";
    }
    conn.setRequestProperty("User-Agent", ua);
    conn.setRequestProperty("Accept", "image/*");
    // For error status codes HttpURLConnection throws from getInputStream, so those responses end
    // in the catch and return null.
    try (InputStream in = conn.getInputStream()) {
      byte[] data = readAll(in);
      return decodeScaled(data);
    } catch (Exception e) {
      Log.w("TeldaliaArt", "fetch failed " + uriString, e);
      return null;
    } finally {
      conn.disconnect();
    }
  }

  @Nullable
  private Bitmap loadLocal(Uri uri, String uriString) {
    // Plain file: image
    if (uriString.startsWith("file:")) {
      Bitmap fileImage = openAsImage(uri);
      if (fileImage != null) return fileImage;
    }

    // content:// — thumbnail on Android Q+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uriString.startsWith("content:")) {
      try {
        // The thumbnail request asks for MAX_EDGE in each direction, and a result with zero width
        // is treated as a miss.
        Bitmap thumb = appContext.getContentResolver().loadThumbnail(uri, new Size(MAX_EDGE, MAX_EDGE), null);
        if (thumb != null && thumb.getWidth() > 0) return thumb;
      } catch (Exception e) {
        Log.w("TeldaliaArt", "loadThumbnail fail " + uriString, e);
      }
    }

    Bitmap embedded = embeddedArt(uri);
    if (embedded != null) return embedded;

    // MediaStore audio URIs are not image streams
    if (uriString.contains("/audio/media/")) return null;

    // Reached for non-audio content URIs and for file URIs whose first image decode failed.
    return openAsImage(uri);
  }

  @Nullable
  private Bitmap openAsImage(Uri uri) {
    try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
      // openInputStream can return null, and that is treated the same as a failed decode.
      if (in == null) return null;
      return decodeScaled(readAll(in));
    } catch (Exception e) {
      return null;
    }
  }

  @Nullable
  private Bitmap embeddedArt(Uri uri) {
    MediaMetadataRetriever mmr = null;
    try {
      mmr = new MediaMetadataRetriever();
      String uriString = uri.toString();
      if (uriString.startsWith("file:")) {
        // File URIs are handed to the retriever as a plain path, and only fall back to the URI
        // form when there is no path.
        String path = uri.getPath();
        if (path != null && !path.isEmpty()) {
          mmr.setDataSource(path);
        } else {
          mmr.setDataSource(appContext, uri);
        }
      } else {
        mmr.setDataSource(appContext, uri);
      }
      byte[] art = mmr.getEmbeddedPicture();
      // getEmbeddedPicture returns null when there is no picture, and decodeScaled turns that into
      // null.
      return decodeScaled(art);
    } catch (Exception e) {
      Log.w("TeldaliaArt", "embedded art fail " + uri, e);
      return null;
    } finally {
      if (mmr != null) {
        try {
          // Released in finally so the retriever is freed on both success and failure, and errors
          // from release itself are ignored.
          mmr.release();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /** Decode and downscale to at most MAX_EDGE on each side. */
  @Nullable
  private static Bitmap decodeScaled(@Nullable byte[] data) {
    if (data == null || data.length == 0) return null;

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // The first pass reads only the dimensions and allocates no pixels. Data that is not a
    // readable image leaves them at zero or below and returns null.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

    int w = Math.max(1, bounds.outWidth);
    int h = Math.max(1, bounds.outHeight);
    int sample = 1;
    while (w / sample > MAX_EDGE * 2 || h / sample > MAX_EDGE * 2) sample *= 2;

    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = sample;
    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    if (bmp == null) return null;

    int bw = bmp.getWidth();
    int bh = bmp.getHeight();
    // Bitmaps already within MAX_EDGE are returned as sampled, with no second scale.
    if (bw <= MAX_EDGE && bh <= MAX_EDGE) return bmp;

    // The smaller ratio keeps the aspect ratio. For 375x250 the scale is 256/375 ≈ 0.683, giving
    // 256x171.
    float scale = Math.min(MAX_EDGE / (float) bw, MAX_EDGE / (float) bh);
    int nw = Math.max(1, Math.round(bw * scale));
    int nh = Math.max(1, Math.round(bh * scale));
    return Bitmap.createScaledBitmap(bmp, nw, nh, true);
  }

  /**
   * Reads until end of stream into memory, with no size limit.
   */
  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
    return out.toByteArray();
  }
}
