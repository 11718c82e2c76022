/*
 * Connects a Capacitor WebView page to a shared native audio engine (`NativeExoPlayer`, reached
 * through `get(context)`). It turns JS calls into queue, transport, sleep-timer, cache and
 * car-session operations, and turns engine callbacks into JS events. `load` stores the instance
 * for the static emit helpers, registers the player and mode listeners, and silences the WebView's
 * own audio; `handleOnDestroy` removes the mode listener again. Arguments are read and converted
 * on the calling thread, and most engine work is then posted through `runOnMain`, so those calls
 * resolve only after the posted block runs.
 */
package com.teldalia.meloapp.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Capacitor bridge for the native playback queue (backed by ExoPlayer).
//
// Events (native → JS):
//   • `mediaAction`  {action}
//   • `playerEvent`  {type,positionSec,durationSec,queueIndex,songId?,message?,isLocal?}
//   • `carAction`    {action:"like"|"repeat"|"shuffle", ...}
@CapacitorPlugin(name = "MediaPlayback")
public class MediaPlaybackPlugin extends Plugin {

    // Instance handle so the static emit helpers can forward events to JS.
    private static MediaPlaybackPlugin instance;

    // This instance's mode listener on the long-lived player, removed again when it is destroyed.
    private NativeExoPlayer.ModeListener modeListener;

    @Override
    public void load() {
        // Static so `emit` and `emitCarLike` can reach the live bridge; a later `load` overwrites
        // it, and until the first `load` those helpers drop their events.
        instance = this;
        // Each engine callback becomes one `playerEvent`; optional fields are left out when null,
        // so JS sees them as absent rather than null.
        NativeExoPlayer.get(getContext()).setListener((type, pos, dur, index, songId, message, isLocal) -> {
            JSObject e = new JSObject();
            e.put("type", type);
            e.put("positionSec", pos);
            e.put("durationSec", dur);
            e.put("queueIndex", index);
            if (songId != null) e.put("songId", songId);
            if (message != null) e.put("message", message);
            // `isLocal` is a boxed `Boolean`, unboxed only after the null check so a missing value
            // cannot throw.
            if (isLocal != null) e.put("isLocal", isLocal.booleanValue());
            notifyListeners("playerEvent", e);
        });
        // We use native ExoPlayer directly, so the
        // WebView's own <audio> must stay silent.
        runOnMain(() -> {
            // Runs on the main thread because WebView calls must happen there; this is done once
            // at load so page audio never overlaps native playback.
            muteWebViewAudio(true);
            // Strip the WebView's navigator.mediaSession so only the native session drives
            // the OS media widget.
            clearWebMediaSession();
        });
        // Forward repeat/shuffle mode changes to JS; only changes made from a controller are sent.
        modeListener = (repeat, shuffle, fromController) -> {
            // Mode changes not made from a controller are ignored; otherwise both values are sent
            // as two separate `carAction` events, even if only one changed.
            if (!fromController) return;
            JSObject e = new JSObject();
            e.put("action", "repeat"); e.put("mode", repeat);
            notifyListeners("carAction", e);
            JSObject e2 = new JSObject();
            e2.put("action", "shuffle"); e2.put("on", shuffle);
            notifyListeners("carAction", e2);
        };
        // The same listener object is kept in the field so `handleOnDestroy` can remove exactly
        // this registration from the long-lived player.
        NativeExoPlayer.get(getContext()).addModeListener(modeListener);
    }

    @Override
    protected void handleOnDestroy() {
        // Without this removal the player would keep calling `notifyListeners` on a destroyed
        // plugin instance.
        NativeExoPlayer.get(getContext()).removeModeListener(modeListener);
    }

    /** Forwards a like/unlike for a song to JS as a car action. */
    static void emitCarLike(String songId, boolean liked) {
        // Copies the static into a local so the null check and the notify use the same reference.
        MediaPlaybackPlugin self = instance;
        if (self == null) return;
        JSObject e = new JSObject();
        e.put("action", "like");
        e.put("songId", songId);
        e.put("liked", liked);
        self.notifyListeners("carAction", e);
    }

    /** Forwards a media action to JS. */
    static void emit(String action) {
        MediaPlaybackPlugin self = instance;
        if (self == null) return;
        JSObject e = new JSObject();
        e.put("action", action);
        self.notifyListeners("mediaAction", e);
    }

    @PluginMethod
    public void setCarSession(PluginCall call) {
        // Headers are collected before `apiOrigin` is checked; a missing or empty origin rejects,
        // and nothing is stored.
        String apiOrigin = call.getString("apiOrigin", "");
        JSObject hdrs = call.getObject("headers", new JSObject());
        Map<String, String> headers = new HashMap<>();
        if (hdrs != null) {
            Iterator<String> keys = hdrs.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // `optString` turns non-string values into text, and a key with no value becomes
                // an empty string.
                headers.put(k, hdrs.optString(k, ""));
            }
        }
        if (apiOrigin == null || apiOrigin.isEmpty()) { call.reject("apiOrigin required"); return; }
        // `highQuality` goes through `Boolean.TRUE.equals`, so an explicit null counts as false;
        // the service is told of the change only after `CarSession` holds the new values.
        CarSession.set(getContext(), apiOrigin, headers,
                call.getString("locale", "fa"),
                Boolean.TRUE.equals(call.getBoolean("highQuality", false)));
        MediaPlaybackService.onCarSessionChanged();
        call.resolve();
    }

    @PluginMethod
    public void clearCarSession(PluginCall call) {
        CarSession.clear(getContext());
        MediaPlaybackService.onCarSessionChanged();
        call.resolve();
    }

    @PluginMethod
    public void setCarDownloads(PluginCall call) {
        JSArray items = call.getArray("items");
        try {
            // The `JSArray` is reparsed from its text into a plain `JSONArray`; a missing `items`
            // stores an empty list, and a parse failure rejects with "bad items" and never
            // resolves.
            CarSession.setDownloads(getContext(), items != null ? new JSONArray(items.toString()) : new JSONArray());
        } catch (Exception e) { call.reject("bad items"); return; }
        call.resolve();
    }

    /** Returns a snapshot of the native queue with the current index and playing state. */
    @PluginMethod
    public void getQueue(PluginCall call) {
        // Any track that `trackToJson` cannot convert is skipped silently, so `items` can be
        // shorter than the engine's queue.
        runOnMain(() -> {
            NativeExoPlayer engine = NativeExoPlayer.get(getContext());
            JSArray arr = new JSArray();
            for (NativeExoPlayer.Track t : engine.tracksSnapshot()) {
                try { arr.put(CarSession.trackToJson(t)); } catch (Exception ignore) {}
            }
            JSObject r = new JSObject();
            r.put("items", arr);
            r.put("index", engine.queueIndex());
            r.put("playing", engine.isPlaying());
            call.resolve(r);
        });
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Intentionally a no-op.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Send the STOP action to the playback service.
        Intent stop = new Intent(getContext(), MediaPlaybackService.class);
        stop.setAction(MediaPlaybackService.ACTION_STOP);
        // `startService` can throw `IllegalStateException` when the app is not allowed to start a
        // service; the fallback stops the player directly.
        try { getContext().startService(stop); }
        catch (IllegalStateException e) {
            // The service could not be started → just silence the player directly.
            runOnMain(() -> NativeExoPlayer.get(getContext()).stopPlayback());
        }
        // Resolves without waiting for either the service or the posted fallback to finish.
        call.resolve();
    }

    // ── Native ExoPlayer engine ──────────────────────────────────────────────

    @PluginMethod
    public void setQueue(PluginCall call) {
        JSArray items = call.getArray("items");
        Integer index = call.getInt("index", 0);
        // `positionSec` is converted to clamped milliseconds at 187: 12.5 gives 12500, and -3
        // gives 0.
        Double start = call.getDouble("positionSec", 0.0);
        Boolean play = call.getBoolean("play", true);
        String repeat = call.getString("repeatMode", "none");
        // Defaults to null, which means the shuffle flag is left as it is; it is only applied at
        // 196 when the caller sent a value.
        Boolean shuffle = call.getBoolean("shuffle", null);
        int idx = index != null ? index : 0;
        long startMs = (long) Math.max(0.0, (start != null ? start : 0.0) * 1000.0);
        // Only an explicit `false` stops autoplay; a missing or null `play` still starts playback.
        boolean doPlay = !Boolean.FALSE.equals(play);
        List<NativeExoPlayer.Track> list = parseTracks(items);
        // Entries without a url are dropped by `parseTracks`, so a list of only such entries also
        // rejects here, before the player is touched.
        if (list.isEmpty()) { call.reject("empty_queue", "EMPTY_QUEUE"); return; }
        runOnMain(() -> {
            // Mutes again and clears the page's media session because a new queue starts native
            // audio.
            muteWebViewAudio(true); // same double-audio guard as playAudio
            clearWebMediaSession();
            NativeExoPlayer engine = NativeExoPlayer.get(getContext());
            // A false return from the engine rejects with the same code as an empty list.
            boolean ok = engine.setQueue(list, idx, startMs, doPlay, repeat);
            if (shuffle != null) engine.setShuffleFlag(shuffle);
            if (ok) call.resolve(); else call.reject("empty_queue", "EMPTY_QUEUE");
        });
    }

    @PluginMethod
    public void appendQueue(PluginCall call) {
        List<NativeExoPlayer.Track> list = parseTracks(call.getArray("items"));
        // Unlike `setQueue`, an empty parsed list is still passed to the engine and the call
        // resolves.
        runOnMain(() -> { NativeExoPlayer.get(getContext()).appendQueue(list); call.resolve(); });
    }

    @PluginMethod
    public void moveQueueItem(PluginCall call) {
        Integer f = call.getInt("from"), t = call.getInt("to");
        // Both indexes are required; range checks are left to the engine, whose false result
        // becomes `BAD_INDEX`.
        if (f == null || t == null) { call.reject("bad_index", "BAD_INDEX"); return; }
        runOnMain(() -> {
            if (NativeExoPlayer.get(getContext()).moveQueueItem(f, t)) call.resolve();
            else call.reject("bad_index", "BAD_INDEX");
        });
    }

    @PluginMethod
    public void removeQueueItem(PluginCall call) {
        Integer i = call.getInt("index");
        if (i == null) { call.reject("bad_index", "BAD_INDEX"); return; }
        runOnMain(() -> {
            if (NativeExoPlayer.get(getContext()).removeQueueItem(i)) call.resolve();
            else call.reject("bad_index", "BAD_INDEX");
        });
    }

    @PluginMethod
    public void setSleepTimer(PluginCall call) {
        String mode = call.getString("mode", "off");
        Double delay = call.getDouble("delayMs", 0.0);
        // Only "off", "endOfTrack" and "deadline" are accepted; any other mode rejects before
        // anything is scheduled.
        if (!("off".equals(mode) || "endOfTrack".equals(mode) || "deadline".equals(mode))) {
            call.reject("bad_mode", "BAD_MODE"); return;
        }
        // Negative delays clamp to 0, and the cast truncates, so 1500.7 becomes 1500; the call
        // resolves without waiting for the posted block.
        long ms = (long) Math.max(0.0, delay != null ? delay : 0.0);
        runOnMain(() -> NativeExoPlayer.get(getContext()).setSleepTimer(mode, ms));
        call.resolve();
    }

    @PluginMethod
    public void setCachePlan(PluginCall call) {
        // Any plan other than "plus", including a missing one, counts as not-plus.
        boolean plus = "plus".equals(call.getString("plan", "free"));
        MediaHeadCache.setPlan(getContext(), plus);
        call.resolve();
    }

    @PluginMethod
    public void setCacheLiked(PluginCall call) {
        boolean liked = Boolean.TRUE.equals(call.getBoolean("liked", true));
        boolean reset = Boolean.TRUE.equals(call.getBoolean("reset", false));
        List<String> ids = new ArrayList<>();
        JSArray arr = call.getArray("ids");
        // Empty ids are skipped; `liked` defaults to true and `reset` to false.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            String id = arr.optString(i, ""); if (!id.isEmpty()) ids.add(id);
        }
        MediaHeadCache.setLiked(getContext(), ids, liked, reset);
        call.resolve();
    }

    @PluginMethod
    public void clearMediaCache(PluginCall call) {
        MediaHeadCache.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void skipNext(PluginCall call) {
        // `wrap` defaults to true here but to false for `skipPrevious`.
        boolean wrap = Boolean.TRUE.equals(call.getBoolean("wrap", true));
        runOnMain(() -> { NativeExoPlayer.get(getContext()).skipNext(wrap); call.resolve(); });
    }

    @PluginMethod
    public void skipPrevious(PluginCall call) {
        boolean force = Boolean.TRUE.equals(call.getBoolean("forceTrack", false));
        boolean wrap = Boolean.TRUE.equals(call.getBoolean("wrap", false));
        runOnMain(() -> { NativeExoPlayer.get(getContext()).skipPrevious(force, wrap); call.resolve(); });
    }

    @PluginMethod
    public void playFromIndex(PluginCall call) {
        Integer index = call.getInt("index", 0);
        int idx = index != null ? index : 0;
        String songId = call.getString("songId", "");
        runOnMain(() -> {
            muteWebViewAudio(true);
            // The outcome is reported through `played` rather than a reject, so JS must check the
            // flag.
            boolean played = NativeExoPlayer.get(getContext()).playFromIndex(idx, songId);
            JSObject r = new JSObject();
            r.put("played", played);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void setRepeatMode(PluginCall call) {
        String mode = call.getString("mode", "none");
        runOnMain(() -> { NativeExoPlayer.get(getContext()).setRepeat(mode); call.resolve(); });
    }

    @PluginMethod
    public void playAudio(PluginCall call) {
        String url = call.getString("url", "");
        Double start = call.getDouble("positionSec", 0.0);
        // Builds a one-track queue with zero duration and repeat "none", which always autoplays
        // and replaces the whole engine queue.
        String title = call.getString("title", "Teldalia");
        String artist = call.getString("artist", "");
        String id = call.getString("id", "");
        String artworkUrl = call.getString("artworkUrl", "");
        long startMs = (long) Math.max(0.0, (start != null ? start : 0.0) * 1000.0);
        // Player calls run on the main thread.
        runOnMain(() -> {
            muteWebViewAudio(true);
            List<NativeExoPlayer.Track> list = new ArrayList<>();
            list.add(new NativeExoPlayer.Track(id, url, title, artist, artworkUrl, 0L));
            if (NativeExoPlayer.get(getContext()).setQueue(list, 0, startMs, true, "none"))
                call.resolve();
            else call.reject("empty_queue", "EMPTY_QUEUE");
        });
    }

    @PluginMethod
    public void pauseAudio(PluginCall call) {
        runOnMain(() -> { NativeExoPlayer.get(getContext()).pause(); call.resolve(); });
    }

    @PluginMethod
    public void resumeAudio(PluginCall call) {
        runOnMain(() -> {
            // resume can start audio too → guard again.
            muteWebViewAudio(true);
            NativeExoPlayer.get(getContext()).resume();
            call.resolve();
        });
    }

    @PluginMethod
    public void seekAudio(PluginCall call) {
        Double s = call.getDouble("seconds", 0.0);
        // 90.25 seconds becomes 90250 ms, and a negative value seeks to 0.
        long ms = (long) Math.max(0.0, (s != null ? s : 0.0) * 1000.0);
        runOnMain(() -> { NativeExoPlayer.get(getContext()).seek(ms); call.resolve(); });
    }

    @PluginMethod
    public void stopAudio(PluginCall call) {
        runOnMain(() -> { NativeExoPlayer.get(getContext()).stopPlayback(); call.resolve(); });
    }

    @PluginMethod
    public void getAudioState(PluginCall call) {
        runOnMain(() -> {
            NativeExoPlayer engine = NativeExoPlayer.get(getContext());
            JSObject r = new JSObject();
            r.put("playing", engine.isPlaying());
            r.put("positionSec", engine.positionSec());
            r.put("durationSec", engine.durationSec());
            r.put("queueIndex", engine.queueIndex());
            NativeExoPlayer.Track cur = engine.currentTrack();
            // `songId` is omitted when the engine has no current track.
            if (cur != null) { r.put("songId", cur.id); }
            call.resolve(r);
        });
    }

    @PluginMethod
    public void getPlaybackDebugLog(PluginCall call) {
        runOnMain(() -> {
            JSObject r = new JSObject();
            r.put("text", NativeExoPlayer.get(getContext()).buildDebugDump());
            call.resolve(r);
        });
    }

    /** Silence/unsilence the WebView's own audio. */
    @PluginMethod
    public void setWebAudioMuted(PluginCall call) {
        // A missing `muted` means mute, but an explicit null means unmute, because only `TRUE`
        // passes the check.
        boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", true));
        runOnMain(() -> { muteWebViewAudio(muted); call.resolve(); });
    }

    /**
     * Skips non-object entries and entries with an empty url, and converts `durationSec` to
     * clamped milliseconds (3.5 gives 3500). Any exception stops parsing but keeps the tracks read
     * so far; a null `items` gives an empty list.
     */
    private List<NativeExoPlayer.Track> parseTracks(JSArray items) {
        List<NativeExoPlayer.Track> list = new ArrayList<>();
        if (items == null) return list;
        try {
            JSONArray arr = new JSONArray(items.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String url = o.optString("url", "");
                if (url.isEmpty()) continue;
                double dur = o.optDouble("durationSec", 0.0);
                list.add(new NativeExoPlayer.Track(
                        o.optString("id", ""), url,
                        o.optString("title", "Teldalia"),
                        o.optString("artist", ""),
                        o.optString("artworkUrl", ""),
                        (long) Math.max(0.0, dur * 1000.0)));
            }
        } catch (Exception ignore) {}
        return list;
    }

    private void runOnMain(Runnable r) {
        Activity a = getActivity();
        // `runOnUiThread` runs the block at once when already on the UI thread, otherwise it
        // queues it; without an activity the block is always posted to the main looper.
        if (a != null) a.runOnUiThread(r);
        else new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Silence the WebView's own audio so web sounds can't overlap ExoPlayer.
     * Best-effort: does nothing where the MUTE_AUDIO feature isn't supported.
     */
    private void muteWebViewAudio(boolean muted) {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            // The feature check comes first because `WebViewCompat` refuses calls for features the
            // installed WebView lacks; the surrounding catch drops any other failure.
            if (wv != null && WebViewFeature.isFeatureSupported("MUTE_AUDIO")) {
                WebViewCompat.setAudioMuted(wv, muted);
            }
        } catch (Exception ignore) {}
    }

    /** Clears navigator.mediaSession in the WebView (metadata, state and action handlers)
     * so the page doesn't present its own OS media widget next to the native one. */
    private void clearWebMediaSession() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            // Must run on the main thread, and every caller wraps it in `runOnMain`. Each action
            // handler is cleared in its own try, so an action the browser rejects does not stop
            // the remaining ones; the script's result is ignored because the callback is null.
            wv.evaluateJavascript(
                "(function(){try{var m=navigator.mediaSession;if(!m)return;" +
                "m.metadata=null;m.playbackState='none';" +
                "['play','pause','previoustrack','nexttrack','seekto','stop','seekbackward','seekforward']" +
                ".forEach(function(a){try{m.setActionHandler(a,null)}catch(e){}});}catch(e){}})()",
                null);
        } catch (Exception ignore) {}
    }
}
