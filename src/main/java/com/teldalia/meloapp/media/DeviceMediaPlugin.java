/*
 * Capacitor plugin that gives JavaScript access to on-device audio. It can list MediaStore songs
 * as a JSON string, pull cover art into an app cache, publish a file through MediaStorePublicSave,
 * and stream an HTTP download into app storage while emitting progress events. The static IO pool
 * and MAIN handler are the only state shared between calls. Blocking work runs on IO, and each of
 * those tasks completes its PluginCall through MAIN. queryLocalSongs and the permission methods
 * run on the calling thread. Audio access is gated by audioGranted, while saveToDownloads may
 * first detour through a write-permission request whose callback re-reads the arguments from the
 * call.
 */
package com.teldalia.meloapp.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor bridge for on-device audio.
 *
 * - queryLocalSongs(): lists MediaStore songs as a JSON string, skipping
 *   tracks shorter than MIN_DURATION_MS or smaller than MIN_SIZE_BYTES.
 * - getArtwork({ id, path }): extracts or renders cover art and caches it
 *   under getCacheDir()/local_art/. Resolves with an empty object when no
 *   cover is found.
 * - checkPermissions / requestPermissions / openAppSettings: audio read
 *   permission (READ_MEDIA_AUDIO on API 33+, READ_EXTERNAL_STORAGE below).
 * - saveToDownloads: publishes a file via MediaStorePublicSave.
 * - downloadToAppFile: downloads a remote file into app storage with
 *   "downloadProgress" events.
 */
@CapacitorPlugin(
    name = "DeviceMedia",
    permissions = {
        @Permission(
            alias = "audio",
            strings = {
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
        ),
        @Permission(
            alias = "writeStorage",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class DeviceMediaPlugin extends Plugin {

    // 10 seconds (10_000 ms) floor, one-sided (we drop anything < this, but
    // keep tracks whose duration is unavailable).
    private static final long MIN_DURATION_MS = 10_000L;

    // 3000 bytes floor.
    private static final long MIN_SIZE_BYTES = 3_000L;

    // Minimum cover size in bytes to treat as a real image.
    private static final long MIN_ARTWORK_BYTES = 200L;

    // Background pool for blocking work; results are posted back on MAIN.
    private static final java.util.concurrent.ExecutorService IO =
        java.util.concurrent.Executors.newCachedThreadPool();
    // Handler bound to the main looper. getArtworkOnIo, runSaveToDownloads and downloadToAppFile
    // resolve or reject only through MAIN.post, so call completion runs on the main thread rather
    // than on a pool thread.
    private static final android.os.Handler MAIN =
        new android.os.Handler(android.os.Looper.getMainLooper());

    // =========================================================================
    // Permissions
    // =========================================================================

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Reports only the audio alias, and computes it from audioGranted rather than from
        // Capacitor's alias state, so the writeStorage alias never appears in this result.
        JSObject result = new JSObject();
        result.put("audio", audioGranted() ? "granted" : "denied");
        call.resolve(result);
    }

    // Resolves at once when audio access already holds; otherwise it asks for the whole audio
    // alias, and the answer comes from audioPermCallback.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (audioGranted()) {
            JSObject result = new JSObject();
            result.put("audio", "granted");
            call.resolve(result);
            return;
        }

        // Requests both strings of the audio alias. Capacitor invokes the callback by the name
        // given here, so renaming audioPermCallback requires changing this string too.
        requestPermissionForAlias("audio", call, "audioPermCallback");
    }

    // Re-checks through audioGranted instead of reading the grant results. On API 33+ only
    // READ_MEDIA_AUDIO decides the answer, even though the alias also asks for
    // READ_EXTERNAL_STORAGE.
    @PermissionCallback
    private void audioPermCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("audio", audioGranted() ? "granted" : "denied");
        call.resolve(result);
    }

    /**
     * Open the Android "App info" system screen for this app so the
     * user can change a runtime permission manually.
     *
     * Resolves immediately after starting the settings activity.
     */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            android.content.Intent intent =
                new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: scheme with this app's package name selects this app's details page
            // rather than a general settings list.
            intent.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity be called from a context that is not an Activity.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Any failure to launch, such as no activity handling the intent, rejects with the
            // exception message.
            call.reject("openAppSettings failed: " + e.getMessage(), e);
        }
    }

    // =========================================================================
    // queryLocalSongs
    // =========================================================================

    /**
     * Returns { songsJson: "[...]", count: N } where songsJson is a
     * serialized JSONArray of Track shapes. JS parses it.
     */
    @PluginMethod
    public void queryLocalSongs(PluginCall call) {
        // Checked before querying, with the PERMISSION_DENIED code so JS can tell a missing grant
        // apart from a query failure.
        if (!audioGranted()) {
            call.reject("READ_MEDIA_AUDIO / storage permission denied", "PERMISSION_DENIED");
            return;
        }

        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.IS_MUSIC
        };

        // The clause has no placeholders, so no selection arguments are passed; rows whose
        // IS_MUSIC is 0 are left out by the provider.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0";
        // Newest modification first, and the JSON array keeps this order.
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        JSONArray songs = new JSONArray();

        try (Cursor cursor = getContext()
            .getContentResolver()
            .query(collection, projection, selection, null, sortOrder)
        ) {
            // The resolver may return null; the resolved object then has the same shape as a
            // normal result, with an empty array and a count of 0.
            if (cursor == null) {
                JSObject empty = new JSObject();
                empty.put("songsJson", "[]");
                empty.put("count", 0);
                call.resolve(empty);
                return;
            }

            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            // ARTIST_ID alone uses getColumnIndex, which returns -1 when absent and is guarded
            // below. Every other lookup throws IllegalArgumentException instead, which the outer
            // catch turns into a rejection of the whole call.
            int artistIdCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int albumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            int albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int dateCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
            int displayNameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);

            while (cursor.moveToNext()) {
                // Null columns become 0 or the empty string, which the filters below treat as
                // unknown values.
                long durationMs = cursor.isNull(durCol) ? 0L : cursor.getLong(durCol);
                long sizeBytes = cursor.isNull(sizeCol) ? 0L : cursor.getLong(sizeCol);
                String dataPath = cursor.isNull(dataCol) ? "" : cursor.getString(dataCol);
                String displayName = cursor.isNull(displayNameCol) ? "" : cursor.getString(displayNameCol);

                // Quality filter; a zero duration or size counts as unknown
                // and is kept.
                if (durationMs > 0 && durationMs < MIN_DURATION_MS) continue;
                // For example, a 9,500 ms clip is dropped by the duration check and a 2,999-byte
                // file by this one, while a row whose SIZE is 0 or null passes. Rows without a
                // DATA path are skipped next.
                if (sizeBytes > 0 && sizeBytes < MIN_SIZE_BYTES) continue;
                if (dataPath == null || dataPath.isEmpty()) continue;

                // _ID is read without a null check and becomes both the JSON id and the key for
                // the fallback art URI.
                long songId = cursor.getLong(idCol);
                // A missing TITLE falls back to the file's display name.
                String title = cursor.isNull(titleCol) ? displayName : cursor.getString(titleCol);
                String artist = cursor.isNull(artistCol) ? "" : cursor.getString(artistCol);
                // MediaStore's placeholder artist is compared case-insensitively and emitted as an
                // empty name.
                if ("<unknown>".equalsIgnoreCase(artist)) artist = "";

                // Yields 0 when the column is absent or null, which is emitted below as the string
                // "0".
                long artistId = (artistIdCol >= 0 && !cursor.isNull(artistIdCol))
                    ? cursor.getLong(artistIdCol) : 0L;
                String album = cursor.isNull(albumCol) ? "" : cursor.getString(albumCol);
                long albumId = cursor.isNull(albumIdCol) ? 0L : cursor.getLong(albumIdCol);
                long dateModified = cursor.isNull(dateCol) ? 0L : cursor.getLong(dateCol);

                // Album art URI from the album id.
                String albumArtUrl = "";
                if (albumId > 0) {
                    Uri artUri = ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        albumId
                    );
                    albumArtUrl = artUri.toString();
                }
                if (albumArtUrl.isEmpty()) {
                    Uri songUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId
                    );
                    albumArtUrl = songUri.toString();
                }

                JSONObject song = new JSONObject();
                // Ids are emitted as strings, not numbers.
                song.put("id", String.valueOf(songId));
                song.put("type", "song");
                song.put("title", title != null ? title : "");
                song.put("localPath", dataPath);
                song.put("querySong", true);
                // Whole seconds, truncated: 215,900 ms becomes 215, and an unknown duration stays
                // 0.
                song.put("duration", durationMs > 0 ? (int) (durationMs / 1000L) : 0);
                // DATE_MODIFIED is in epoch seconds, so it is scaled to milliseconds.
                // Date.toString yields a text form in the default time zone, not ISO-8601.
                song.put("releaseDate", dateModified > 0
                    ? new Date(dateModified * 1000L).toString()
                    : "");

                // A single imgVal object backs all four size keys, so every size carries the same
                // URL.
                JSONObject imageObj = new JSONObject();
                JSONObject imgVal = new JSONObject();
                imgVal.put("url", albumArtUrl);
                imageObj.put("cover", imgVal);
                imageObj.put("cover_small", imgVal);
                imageObj.put("thumbnail", imgVal);
                imageObj.put("thumbnail_small", imgVal);
                song.put("image", imageObj);

                // Single prime artist from MediaStore.ARTIST.
                JSONArray artArr = new JSONArray();
                // Exactly one artist entry is emitted for every song, typed "prime", even when the
                // name is empty.
                JSONObject artObj = new JSONObject();
                artObj.put("id", artistId > 0 ? String.valueOf(artistId) : "0");
                artObj.put("fullName", artist != null ? artist : "");
                artObj.put("type", "prime");
                artArr.put(artObj);
                song.put("artists", artArr);

                JSONObject albObj = new JSONObject();
                albObj.put("type", "album");
                // The album id key is omitted unless positive, while the name key is always
                // present.
                if (albumId > 0) albObj.put("id", String.valueOf(albumId));
                albObj.put("name", album != null ? album : "");
                song.put("album", albObj);

                songs.put(song);
            }
        } catch (Exception e) {
            // Any exception in the loop, including a JSONException from put, discards the partial
            // list and rejects.
            call.reject("queryLocalSongs failed: " + e.getMessage(), e);
            return;
        }

        JSObject result = new JSObject();
        // Sent as one string rather than a JS array. The count is the number of entries left after
        // filtering, not the number of cursor rows.
        result.put("songsJson", songs.toString());
        result.put("count", songs.length());
        call.resolve(result);
    }

    // =========================================================================
    // getArtwork
    // =========================================================================

    @PluginMethod
    public void getArtwork(PluginCall call) {
        // Offload to the IO pool — MediaMetadataRetriever blocks (JNI + disk)
        // and must never run on the main thread.
        IO.execute(() -> getArtworkOnIo(call));
    }

    /** IO-thread implementation. Never call directly on the main thread. */
    private void getArtworkOnIo(PluginCall call) {
        // Both arguments default to empty, so a missing key and an empty value behave the same.
        String songId = call.getString("id", "");
        String filePath = call.getString("path", "");

        // At least one of id or path is needed. The rejection is posted to MAIN like every other
        // outcome of this method.
        if ((songId == null || songId.isEmpty()) && (filePath == null || filePath.isEmpty())) {
            MAIN.post(() -> call.reject("id or path required"));
            return;
        }

        try {
            // The mkdirs result is not checked; a directory that cannot be created surfaces later
            // when FileOutputStream throws, and the outer catch rejects.
            File cacheDir = new File(getContext().getCacheDir(), "local_art");
            if (!cacheDir.exists()) cacheDir.mkdirs();

            // The id wins when both are given. A path-only call keys on String.hashCode, which can
            // be negative, giving a name such as art_-12345.jpg. Requesting the same song once by
            // id and once by path alone creates two cache files.
            String cacheKey = (songId != null && !songId.isEmpty()) ? songId : String.valueOf(filePath.hashCode());
            File artFile = new File(cacheDir, "art_" + cacheKey + ".jpg");

            // Cache hit, fast-path.
            if (artFile.isFile() && artFile.length() > MIN_ARTWORK_BYTES) {
                JSObject resolve = new JSObject();
                resolve.put("path", artFile.getAbsolutePath());
                // Resolves with the cached path without opening the audio file at all.
                MAIN.post(() -> call.resolve(resolve));
                return;
            }

            // Stays null until one of the two sources produces bytes.
            byte[] artBytes = null;

            // 1) File path, embedded cover via MediaMetadataRetriever.
            if (filePath != null && !filePath.isEmpty()) {
                // The retriever is released in finally whether or not it throws. A file it cannot
                // open simply leaves artBytes null, so the thumbnail fallback is tried next.
                android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    // Returns the raw embedded image, which is later stored unchanged whatever its
                    // image format, despite the .jpg file name.
                    artBytes = retriever.getEmbeddedPicture();
                } catch (Exception ignored) {
                } finally {
                    try { retriever.release(); } catch (Exception ignored) {}
                }
            }

            // 2) Fallback, ContentResolver.loadThumbnail on the song URI (API 29+),
            //    compressed to a 192×192 JPEG.
            if ((artBytes == null || artBytes.length == 0) && songId != null && !songId.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Runs only with a song id on API 29+. A non-numeric id throws
                // NumberFormatException here, which is swallowed, leaving artBytes empty.
                try {
                    long id = Long.parseLong(songId);
                    Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    // loadThumbnail throws when no thumbnail can be produced; the exception is
                    // swallowed and the method falls through to the empty result.
                    android.graphics.Bitmap bmp = getContext().getContentResolver().loadThumbnail(
                        songUri,
                        new android.util.Size(192, 192),
                        null);
                    if (bmp != null) {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        // Re-encodes the thumbnail as JPEG at quality 80, so bytes from this path
                        // always match the .jpg name.
                        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos);
                        artBytes = baos.toByteArray();
                        // Recycling frees the bitmap's pixel memory once it has been compressed
                        // into the byte array.
                        try { bmp.recycle(); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }

            // For example, a 150-byte blob resolves an empty object and nothing is cached, so the
            // next call retries extraction from scratch.
            if (artBytes == null || artBytes.length < MIN_ARTWORK_BYTES) {
                MAIN.post(() -> call.resolve(new JSObject()));
                return;
            }

            // Overwrites any earlier small file under the same name that failed the cache-hit size
            // check.
            try (FileOutputStream out = new FileOutputStream(artFile)) {
                out.write(artBytes);
            }

            JSObject result = new JSObject();
            result.put("path", artFile.getAbsolutePath());
            MAIN.post(() -> call.resolve(result));
        } catch (Exception e) {
            // Catches failures from the cache directory, Long parsing outside the fallback, and
            // writing the file.
            MAIN.post(() -> call.reject("getArtwork failed: " + e.getMessage(), e));
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private boolean audioGranted() {
        // API 33 introduced READ_MEDIA_AUDIO; older releases gate media reads on
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.READ_MEDIA_AUDIO
            ) == PackageManager.PERMISSION_GRANTED;
        }

        return ContextCompat.checkSelfPermission(
            getContext(), Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * WRITE_EXTERNAL_STORAGE is only checked below API 29; on API 29+ this
     * always reports granted.
     */
    private boolean writeStorageGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    // =========================================================================
    // saveToDownloads
    // =========================================================================

    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        // Only sourcePath and fileName are required; the folder and MIME type fall back to the
        // defaults shown.
        String sourcePath = call.getString("sourcePath", "");
        String fileName = call.getString("fileName", "");
        String subFolder = call.getString("subFolder", "Teldalia");
        String mimeType = call.getString("mimeType", "audio/mpeg");

        // Either required argument being absent or empty rejects with the ARGS code before any
        // permission prompt.
        if (sourcePath == null || sourcePath.isEmpty() || fileName == null || fileName.isEmpty()) {
            call.reject("sourcePath and fileName required", "ARGS");
            return;
        }

        // On API 29+ this check always passes, so saving proceeds without a prompt.
        if (!writeStorageGranted()) {
            // Capacitor saves the call and invokes the named callback after the prompt, so that
            // name must stay in sync with the method below.
            requestPermissionForAlias("writeStorage", call, "writeStorageForSaveCallback");
            return;
        }
        runSaveToDownloads(call, sourcePath, fileName, subFolder, mimeType);
    }

    @PermissionCallback
    private void writeStorageForSaveCallback(PluginCall call) {
        // Rejects with PERMISSION_DENIED if the prompt did not grant access. The callback receives
        // only the call, so the arguments are read again from it, with the same defaults as
        // saveToDownloads.
        if (!writeStorageGranted()) {
            call.reject("WRITE_EXTERNAL_STORAGE denied", "PERMISSION_DENIED");
            return;
        }
        runSaveToDownloads(
            call,
            call.getString("sourcePath", ""),
            call.getString("fileName", ""),
            call.getString("subFolder", "Teldalia"),
            call.getString("mimeType", "audio/mpeg")
        );
    }

    // Moves the MediaStorePublicSave call onto the IO pool and resolves with whatever string it
    // returns as path.
    private void runSaveToDownloads(
        PluginCall call,
        String sourcePath,
        String fileName,
        String subFolder,
        String mimeType
    ) {
        IO.execute(() -> {
            try {
                String published = MediaStorePublicSave.saveToDownloads(
                    getContext(),
                    sourcePath,
                    fileName,
                    subFolder,
                    mimeType
                );
                JSObject out = new JSObject();
                out.put("path", published);
                MAIN.post(() -> call.resolve(out));
            } catch (Exception e) {
                // Any exception from the helper rejects with the SAVE_FAILED code, carrying the
                // exception message.
                MAIN.post(() -> call.reject("saveToDownloads failed: " + e.getMessage(), "SAVE_FAILED", e));
            }
        });
    }

    // =========================================================================
    // Native Download — HttpURLConnection stream
    // Downloads a remote file to getExternalFilesDir/downloads/
    // Fires "downloadProgress" notifyListeners events; resolves {localPath, bytes}
    // =========================================================================

    @PluginMethod
    public void downloadToAppFile(PluginCall call) {
        // headers is optional and defaults to an empty object, so no extra request properties are
        // set.
        String url      = call.getString("url", "");
        String fileName = call.getString("fileName", "");
        String songId   = call.getString("songId", "");
        JSObject headers = call.getObject("headers", new JSObject());

        if (url == null || url.isEmpty() || fileName == null || fileName.isEmpty()) {
            call.reject("url and fileName required", "ARGS");
            return;
        }
        // Rejecting separators and the two dot names keeps finalFile a direct child of the
        // downloads directory.
        if (fileName.contains("/") || fileName.contains("\\") || fileName.equals(".") || fileName.equals("..")) {
            call.reject("invalid fileName", "ARGS");
            return;
        }

        // Copied into a final local for the lambda, with null normalized to empty so progress
        // events always carry a string.
        final String finalSongId = songId != null ? songId : "";
        IO.execute(() -> {
            File partFile = null;
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                // 20 s to connect and 120 s allowed between reads; a stalled read ends in a
                // timeout exception and a rejection.
                conn.setConnectTimeout(20_000);
                conn.setReadTimeout(120_000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");

                // Apply caller-supplied headers (Authorization, Range, etc.)
                if (headers != null) {
                    // Each header value is sent as its String.valueOf form, and a Java null value
                    // is skipped.
                    java.util.Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        Object v = headers.opt(k);
                        if (v != null) conn.setRequestProperty(k, String.valueOf(v));
                    }
                }

                // getResponseCode sends the request. Any 2xx, including 206 for a Range request,
                // proceeds, while a 404 rejects with "HTTP 404".
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IllegalStateException("HTTP " + code);
                }

                // This is -1 when the server sends no length; no intermediate progress events are
                // then emitted.
                long total = conn.getContentLengthLong();
                // Returns null when shared storage is unavailable, which turns into a rejection.
                File root = getContext().getExternalFilesDir(null);
                if (root == null) {
                    throw new IllegalStateException("No external files dir");
                }
                File dir = new File(root, "downloads");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IllegalStateException("Cannot mkdir downloads");
                    }
                }

                // The part file gets a random UUID, so concurrent downloads of the same fileName
                // write to separate temporary files.
                File finalFile = new File(dir, fileName);
                // Stage under a temp name, then rename on success so the
                // final file only appears once the bytes are written.
                partFile = new File(dir, fileName + "." + UUID.randomUUID() + ".part");

                // Counts the bytes actually written; this becomes the resolved bytes value, which
                // can differ from Content-Length.
                long written = 0L;
                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream out = new FileOutputStream(partFile)) {
                    // Copies in 16 KiB chunks; read returns -1 only at end of stream.
                    byte[] buf = new byte[16384];
                    int n;
                    int lastEmittedPct = -1;
                    while ((n = in.read(buf)) >= 0) {
                        out.write(buf, 0, n);
                        written += n;
                        if (total > 0) {
                            // Capped at 99 so that 100% is reported only after the rename. For
                            // example, with total 1,000,000 and written 500,000 this is 50, sent
                            // as 0.5; the last chunk gives 100, which is capped to 99.
                            int pct = (int) Math.min(99L, (written * 100L) / total);
                            // Emits only when the integer percent changes, so about a hundred
                            // events at most. These fire from the pool thread, not via MAIN.
                            if (pct != lastEmittedPct) {
                                lastEmittedPct = pct;
                                notifyDownloadProgress(finalSongId, pct / 100.0);
                            }
                        }
                    }
                    // Flushes before the streams close so the byte count matches what is on disk
                    // before the rename.
                    out.flush();
                }
                // Reject empty downloads.
                if (written <= 0) {
                    // A zero-byte body rejects, and the finally block deletes the empty part file.
                    throw new IllegalStateException("empty_file");
                }
                // Both files are in the same directory, so this is a rename within one directory
                // rather than a copy.
                if (!partFile.renameTo(finalFile)) {
                    // Rename fails when the target already exists; delete it
                    // and retry.
                    if (finalFile.exists() && !finalFile.delete()) {
                        // An existing target that cannot be deleted stops the download, and the
                        // part file is cleaned up in finally.
                        throw new IllegalStateException("Cannot replace existing");
                    }
                    // A second failure, after the target was removed, is reported separately.
                    if (!partFile.renameTo(finalFile)) {
                        throw new IllegalStateException("Cannot rename part file");
                    }
                }
                // The final 1.0 event is sent even when the length was unknown and no earlier
                // events fired.
                notifyDownloadProgress(finalSongId, 1.0);
                JSObject result = new JSObject();
                result.put("localPath", finalFile.getAbsolutePath());
                result.put("bytes", written);
                MAIN.post(() -> call.resolve(result));
            } catch (Exception e) {
                // Every failure path, including HTTP errors and rename problems, rejects with the
                // DOWNLOAD_FAILED code.
                MAIN.post(() -> call.reject(
                    "downloadToAppFile failed: " + e.getMessage(),
                    "DOWNLOAD_FAILED", e
                ));
            } finally {
                // After a successful rename the part file no longer exists, so this deletes only
                // leftovers from a failed attempt.
                if (partFile != null && partFile.exists()) {
                    // Best-effort cleanup of the partial file.
                    partFile.delete();
                }
                // Disconnects whether or not the download succeeded.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Fire a downloadProgress event to all JS listeners.
     */
    private void notifyDownloadProgress(String songId, double progress01) {
        // The "percent" field carries a fraction from 0.0 to 1.0; for example, 37% arrives as
        // 0.37.
        JSObject event = new JSObject();
        event.put("songId", songId);
        event.put("percent", progress01);
        // Called from the IO thread during downloads, so listeners get events outside the MAIN
        // handler.
        notifyListeners("downloadProgress", event);
    }
}
