/*
 * Stands in for the media content provider with an in-memory SQLite database holding an audio
 * table and a downloads table. Every call picks its table from the URI path. insert returns the
 * collection URI with the new row id appended, and update, delete and openFile take that row URI
 * and use its last segment as the _id and as the file name. onCreate must run before any other
 * call, because it creates db.
 */
package com.teldalia.meloapp.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for Android's MediaStore provider, which Robolectric lacks: an SQLite table for audio
 * and one for downloads, whose rows own files that openFile hands out.
 */
public class FakeMediaStore extends ContentProvider {

  SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    // A null path gives an in-memory database, so the rows last only as long as this provider
    // object.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, artist TEXT,"
        + " artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, _size INTEGER, _data TEXT,"
        + " date_modified INTEGER, is_music INTEGER)");
    db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
        + " relative_path TEXT, is_pending INTEGER)");
    return true;
  }

  private static String table(Uri uri) {
    // Only paths containing /audio/media reach the audio table; every other URI, including an
    // unknown one, falls through to downloads.
    return uri.getPath().contains("/audio/media") ? "audio" : "downloads";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    return db.query(table(uri), projection, selection, args, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // The selection and args passed in are ignored: the row comes only from the URI's last
    // segment. A collection URI such as .../downloads therefore matches no row.
    return db.update(table(uri), values, "_id=?", new String[] {uri.getLastPathSegment()});
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Like update, this deletes by the last path segment alone, and it leaves the row's file in
    // the cache dir in place.
    return db.delete(table(uri), "_id=?", new String[] {uri.getLastPathSegment()});
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  File file(Uri uri) {
    // For example, a URI ending in /7 maps to cacheDir/mediastore-7. No file exists until one is
    // opened in a mode that creates it, and opening a missing file for reading throws
    // FileNotFoundException.
    return new File(getContext().getCacheDir(), "mediastore-" + uri.getLastPathSegment());
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
