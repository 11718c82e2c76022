/*
 * Performs authenticated JSON requests against the session's API origin and turns song payloads
 * into player tracks. get and post both go through request, which needs a signed-in CarSession,
 * sends the session headers, and returns a JSONArray, a JSONObject or plain text depending on the
 * body. A 401 clears the session and raises SignedOutException, the same type thrown when no
 * session exists, while other non-2xx statuses throw a plain Exception. The remaining helpers read
 * those payloads: list finds the array inside a wrapper object, imageUrl, thumbUrl and artistNames
 * pull display fields, and track and tracks build NativeExoPlayer.Track entries whose stream URL
 * carries the session token.
 */
package com.teldalia.meloapp.media;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instances.
 */
final class CarApi {

    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    private CarApi() {}

    static Object get(Context context, String path) throws Exception {
        return request(context, "GET", path, null);
    }

    static Object post(Context context, String path, JSONObject body) throws Exception {
        return request(context, "POST", path, body);
    }

    private static Object request(Context context, String method, String path, JSONObject body) throws Exception {
        // Checked before any network work, so a signed-out caller fails with the same exception
        // type a 401 produces.
        if (!CarSession.signedIn(context)) throw new SignedOutException();

        // Leading slashes are stripped, so "/songs" and "songs" both become origin + "/songs" with
        // a single slash.
        URL url = new URL(CarSession.apiOrigin(context) + "/" + path.replaceAll("^/+", ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> entry : CarSession.headers(context).entrySet()) {
                // The session's content-type is skipped. Content-Type is set only when a body is
                // sent, so a GET carries none.
                if (!"content-type".equalsIgnoreCase(entry.getKey())) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Set after the session headers, so it replaces any Accept the session supplied.
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body must be written before getResponseCode sends the request;
                // try-with-resources closes the stream after writing.
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }

            int status = connection.getResponseCode();
            // The session is cleared before throwing, so later calls fail at the signedIn check
            // without touching the network.
            if (status == 401) {
                CarSession.clear(context);
                throw new SignedOutException();
            }
            // For example, a 404 on "song/1" throws "HTTP 404 song/1", and the error body is never
            // read.
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status + " " + path);
            // After trimming, the first character picks the type: "[" gives a JSONArray and "{" a
            // JSONObject. Any other text, including an empty body, is returned as a String, and
            // malformed JSON after a bracket throws.
            String raw = readAll(connection.getInputStream()).trim();
            if (raw.startsWith("[")) return new JSONArray(raw);
            return raw.startsWith("{") ? new JSONObject(raw) : raw;
        } finally {
            // Runs on every path, including the thrown exceptions above.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream input) throws Exception {
        // All bytes are collected before decoding as UTF-8, so a multibyte character split across
        // two 16 KB reads still decodes correctly. try-with-resources closes the input stream.
        try (InputStream stream = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = stream.read(buffer)) > 0) bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Accepts a bare array or an object wrapping one. Keys are tried in the listed order and the
     * first array found wins, e.g. {"items":[…],"data":[…]} returns data. Anything else yields an
     * empty array, never null.
     */
    static JSONArray list(Object payload) {
        if (payload instanceof JSONArray) return (JSONArray) payload;
        if (payload instanceof JSONObject) {
            JSONObject object = (JSONObject) payload;
            for (String key : new String[] { "data", "items", "results", "songs", "list" }) {
                JSONArray nested = object.optJSONArray(key);
                if (nested != null) return nested;
            }
        }
        return new JSONArray();
    }

    static String imageUrl(JSONObject image) {
        if (image == null) return "";
        // Tried in order; each entry may be an object with a url field or a plain URL string.
        String[] paths = { "cover", "cover_small", "coverSmall", "thumbnail",
                "thumbnail_small", "thumbnailSmall", "slider" };
        for (String key : paths) {
            Object value = image.opt(key);
            if (value instanceof JSONObject) {
                String url = ((JSONObject) value).optString("url", "");
                // Rejects the text "null", which optString yields for a JSON null url.
                if (!url.isEmpty() && !"null".equals(url)) return url;
            } else if (value instanceof String) {
                String url = (String) value;
                if (!url.isEmpty()) return url;
            }
        }
        return "";
    }

    /** Prefers the smaller image variants, falling back to {@link #imageUrl}. */
    static String thumbUrl(JSONObject image) {
        if (image == null) return "";
        // Only object-valued entries are read here. For
        // {"thumbnail":"a.jpg","cover":{"url":"b.jpg"}}, the string thumbnail is passed over and
        // "b.jpg" is returned.
        for (String key : new String[] { "thumbnail", "cover_small", "coverSmall", "cover" }) {
            Object value = image.opt(key);
            String url = value instanceof JSONObject ? ((JSONObject) value).optString("url", "") : "";
            if (!url.isEmpty() && !"null".equals(url)) return url;
        }
        return imageUrl(image);
    }

    static String artistNames(JSONArray artists) {
        if (artists == null) return "";
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < artists.length(); i++) {
            JSONObject artist = artists.optJSONObject(i);
            if (artist == null) continue;
            // fullName is preferred over full_name, and blank names are skipped. Names are joined
            // with an Arabic comma and space, e.g. "A", "" and "B" become "A، B".
            String name = artist.optString("fullName", artist.optString("full_name", "")).trim();
            if (name.isEmpty()) continue;
            if (names.length() > 0) names.append("، ");
            names.append(name);
        }
        return names.toString();
    }

    /**
     * Returns null when the song lacks an id or audio object, has no usable stream hash, or the
     * session has no token; tracks drops those entries.
     */
    static NativeExoPlayer.Track track(Context context, JSONObject song) {
        if (song == null) return null;
        String id = song.optString("id", "");
        JSONObject audio = song.optJSONObject("audio");
        if (id.isEmpty() || audio == null) return null;

        String high = audioHash(audio, "high");
        String medium = audioHash(audio, "medium");
        String demo = audioHash(audio, "demo");
        // With high quality the order is high, medium, demo, otherwise medium, high, demo. For
        // example, with high quality off, medium "" and high "h1", the result is "h1".
        String hash = CarSession.highQuality(context)
                ? firstNonEmpty(high, medium, demo)
                : firstNonEmpty(medium, high, demo);
        if (hash.isEmpty()) return null;

        String token = CarSession.authorization(context);
        if (token == null) return null;
        // Absolute URLs are used as given. Otherwise leading slashes are stripped and the hash is
        // encoded with the token as a query parameter, e.g. "/ab/c" becomes origin +
        // "/song/stream/ab%2Fc?authorization=…".
        String uri = hash.startsWith("http://") || hash.startsWith("https://")
                ? hash
                : CarSession.apiOrigin(context) + "/song/stream/"
                + Uri.encode(hash.replaceAll("^/+", ""))
                + "?authorization=" + Uri.encode(token);

        return new NativeExoPlayer.Track(
                id,
                uri,
                song.optString("title", ""),
                artistNames(song.optJSONArray("artists")),
                imageUrl(song.optJSONObject("image")),
                Math.round(song.optDouble("duration", 0) * 1000.0)
        );
    }

    /**
     * The quality entry may be a plain string or an object with a url field; anything else gives
     * "".
     */
    private static String audioHash(JSONObject audio, String quality) {
        Object value = audio.opt(quality);
        if (value instanceof String) return (String) value;
        return value instanceof JSONObject ? ((JSONObject) value).optString("url", "") : "";
    }

    /**
     * Skips null, empty and the text "null", returning "" when every value fails.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty() && !"null".equals(value)) return value;
        }
        return "";
    }

    /**
     * songs must not be null. Entries that yield no track are skipped, and the rest keep their
     * order.
     */
    static List<NativeExoPlayer.Track> tracks(Context context, JSONArray songs) {
        List<NativeExoPlayer.Track> out = new ArrayList<>();
        for (int i = 0; i < songs.length(); i += 1) {
            NativeExoPlayer.Track track = track(context, songs.optJSONObject(i));
            if (track != null) out.add(track);
        }
        return out;
    }

    /**
     * Thrown both when no session exists and after a 401, always with the message "signed out".
     */
    static final class SignedOutException extends Exception {
        SignedOutException() { super("signed out"); }
    }
}
