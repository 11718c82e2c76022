package com.teldalia.meloapp.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Serves artwork to car hosts that cannot fetch the image URL themselves: the URI names the URL,
 * and the image is fetched once into a cache folder.
 */
public class CarArtProvider extends ContentProvider {

  private static final String AUTHORITY_SUFFIX = ".carart";

  static Uri uriFor(Context context, String url) {
    return new Uri.Builder()
        .scheme("content")
        .authority(context.getPackageName() + AUTHORITY_SUFFIX)
        .appendPath(url)
        .build();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String url = uri.getLastPathSegment();
    if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
      throw new FileNotFoundException("not an image URL: " + uri);
    }
    File dir = new File(getContext().getCacheDir(), "car-art");
    File file = new File(dir, sha1(url));
    if (!file.isFile()) fetch(url, dir, file);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private static void fetch(String url, File dir, File file) throws FileNotFoundException {
    File part = new File(dir, file.getName() + ".part");
    HttpURLConnection conn = null;
    try {
      dir.mkdirs();
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(10_000);
      conn.setRequestProperty("Accept", "image/*");
      if (conn.getResponseCode() != 200) throw new FileNotFoundException("HTTP " + conn.getResponseCode());
      try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
      }
      if (!part.renameTo(file)) throw new FileNotFoundException("cannot store " + file);
    } catch (FileNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw new FileNotFoundException(url + ": " + e.getMessage());
    } finally {
      part.delete();
      if (conn != null) conn.disconnect();
    }
  }

  private static String sha1(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%040x", new BigInteger(1, digest));
    } catch (Exception e) {
      return Integer.toHexString(text.hashCode());
    }
  }

  @Override
  public String getType(Uri uri) {
    return "image/*";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
