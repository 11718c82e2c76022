/*
 * Wraps one Media3 ExoPlayer, built lazily on the first queue or session request, and keeps a
 * Track list index-aligned with the player's media items, so every queue edit updates both. Stream
 * opens pass through a resolver that swaps a tokenised stream URL for a cached direct link, then
 * through the media head cache; queue changes schedule precaching of the next items. Controllers
 * see a ForwardingPlayer that routes skips, queue replacement, shuffle and repeat back here. The
 * flags pendingPlay, userPaused, playbackConfirmed, applyingQueue and internalPlayWhenReadyToggle
 * are shared by the public calls, the delayed main-thread runnables and the player listener, and
 * decide whether a pause or error is surfaced, retried or overridden.
 */
package com.teldalia.meloapp.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import com.teldalia.meloapp.BuildConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Native Media3 ExoPlayer that owns the playback queue and transport state and
 * reports playback events to a {@link Listener}.
 */
public final class NativeExoPlayer {

  // ── Stream link resolution: the tokenised stream URL redirects to a
  //    short-lived direct link. Resolve it once, cache it until ~5 min before
  //    it expires, and hand ExoPlayer the direct link so the Authorization
  //    header is never sent along to the redirect target.
  private static final long LINK_SAFETY_MS = 5 * 60_000L;    // refresh links ~5 min early
  /**
   * Lifetime given to a resolved link whose query has no recognised expiry; after the 5-minute
   * safety margin, such a link is reused for about 5 minutes (10 minus 5).
   */
  private static final long LINK_UNKNOWN_TTL_MS = 10 * 60_000L;
  /**
   * When the cache already holds this many entries, the next insert clears the whole map instead
   * of evicting a single entry.
   */
  private static final int MAX_RESOLVED_LINKS = 200;

  /**
   * Static, so entries outlive any one instance; a concurrent map because the resolver runs on
   * loader threads while onPlayerError clears it from the main thread.
   */
  private static final ConcurrentHashMap<String, ResolvedLink> resolvedLinks = new ConcurrentHashMap<>();

  /**
   * Immutable pair of the direct URI and its absolute expiry, in System.currentTimeMillis
   * milliseconds.
   */
  private static final class ResolvedLink {
    final Uri uri;
    final long validUntil;
    ResolvedLink(Uri uri, long validUntil) { this.uri = uri; this.validUntil = validUntil; }
  }
  /**
   * Retryable errors are retried after 1, 2, 4 and 8 seconds (1000 shifted left by the count)
   * before the error is surfaced.
   */
  private static final int MAX_ERROR_RETRIES = 4;
  /**
   * Number of following timeline windows that startPrecache walks.
   */
  private static final int PRECACHE_AHEAD = 3;
  /**
   * Debounce delay: each queue change pushes the pending precache back by this much.
   */
  private static final long PRECACHE_DELAY_MS = 1500L;
  /** Window after a play request during which playback is re-asserted. */
  private static final long PLAY_ASSERT_MS = 10_000L;
  /**
   * Offsets at which ensurePlayingAfterSession is posted after each play request: nine checks
   * spread over 8 seconds. Each check returns early once playback is confirmed or the user has
   * paused.
   */
  private static final long[] PLAY_ASSERT_RETRY_MS = {0L, 200L, 350L, 700L, 1200L, 2000L, 3500L, 5500L, 8000L};
  /** A focus loss this soon after the host became visible is treated as a blip. */
  private static final long UNLOCK_FOCUS_BLIP_WINDOW_MS = 3000L;

  /**
   * Immutable queue entry. The constructor replaces null strings with empty ones, an empty title
   * with a fixed label and a negative duration with 0, so later code can call isEmpty and equals
   * on these fields without null checks.
   */
  public static final class Track {
    public final String id;
    public final String url;
    public final String title;
    public final String artist;
    public final String artworkUrl;
    public final long durationMs;

    public Track(String id, String url, String title, String artist,
                 String artworkUrl, long durationMs) {
      this.id = id == null ? "" : id;
      this.url = url == null ? "" : url;
      this.title = (title == null || title.isEmpty()) ? "Teldalia" : title;
      this.artist = artist == null ? "" : artist;
      this.artworkUrl = artworkUrl == null ? "" : artworkUrl;
      this.durationMs = Math.max(0, durationMs);
    }
  }

  /**
   * Receives the repeat name and shuffle flag after a change; fromController is true when a media
   * controller caused it.
   */
  public interface ModeListener {
    void onModeChanged(String repeat, boolean shuffle, boolean fromController);
  }

  /**
   * Receives every transport event with position and duration in seconds; localPlayable is
   * non-null only for "error" events.
   */
  public interface Listener {
    void onPlayerEvent(
      String event,
      double positionSec,
      double durationSec,
      int queueIndex,
      String trackId,
      String message,
      Boolean localPlayable
    );
  }

  /**
   * Process-wide instance, created on the first get call and never reset.
   */
  private static NativeExoPlayer instance;

  /**
   * Synchronized so that two first calls racing each other build only one instance; only the
   * application context is kept.
   */
  public static synchronized NativeExoPlayer get(Context context) {
    if (instance == null) instance = new NativeExoPlayer(context.getApplicationContext());
    return instance;
  }

  private final Context appContext;
  /**
   * Every delayed runnable in this class runs on the main looper, so they never run at the same
   * time as one another.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private ExoPlayer player;
  /**
   * The ForwardingPlayer handed to media controllers; null until ensurePlayer runs.
   */
  private Player sessionPlayer;
  private Listener listener;
  /**
   * Run from notifyQueueChanged, except while batchingQueue is set.
   */
  private Runnable queueChanged;

  /**
   * Track ids in their order before shuffle was switched on; null when there is no order to
   * restore.
   */
  private List<String> orderBeforeShuffle;
  private boolean shuffleOn;
  /**
   * Suppresses notifyQueueChanged during the move loop in setShuffle, so a single notification
   * follows the whole reorder.
   */
  private boolean batchingQueue;
  /**
   * Parallel to the player's media items: entry i describes media item i. isValidQueueIndex checks
   * that both sizes still match before an edit by index.
   */
  private final List<Track> tracks = new ArrayList<>();
  /**
   * One of "none", "one" or "all"; applyRepeatMode maps any other string to REPEAT_MODE_OFF.
   */
  private String repeatMode = "none";
  private final List<ModeListener> modeListeners = new CopyOnWriteArrayList<>();
  /**
   * Set around playWhenReady writes made here, so the listener does not treat the resulting pause
   * as a user pause.
   */
  private boolean internalPlayWhenReadyToggle;
  /**
   * Playback is wanted; the session player reports it as playWhenReady even before ExoPlayer has
   * applied it.
   */
  private boolean pendingPlay;
  /**
   * Set by explicit pauses, stops and sleep; it blocks every automatic re-assertion of play until
   * a new play request arrives.
   */
  private boolean userPaused;
  /**
   * Set around player calls made here. Forwarded setMediaItems then passes straight through, and
   * the listener skips transition and pause handling.
   */
  private boolean applyingQueue;
  /** True only after ExoPlayer actually reached {@link Player#isPlaying()}. */
  private boolean playbackConfirmed;
  /**
   * Elapsed-realtime deadline: now plus PLAY_ASSERT_MS on each play request, pushed to at least 4
   * s ahead by onSessionAttached.
   */
  private long playAssertUntilElapsedMs;
  /**
   * Time of the last play request; a USER_REQUEST pause within 1500 ms of it can be ignored.
   */
  private long playIntentElapsedMs;
  /**
   * Time of the last skipNext, logged and reset to 0 when playback starts; 0 means no skip is
   * pending.
   */
  private long skipRequestedAt;

  /**
   * SLEEP_* values also index the name array in buildDebugDump, so they must stay 0, 1 and 2.
   */
  private int sleepMode = SLEEP_OFF;
  /**
   * Deadline in elapsed realtime while sleepMode is SLEEP_DEADLINE; otherwise 0.
   */
  private long sleepDeadlineElapsedMs;
  private static final int SLEEP_OFF = 0;
  private static final int SLEEP_END_OF_TRACK = 1;
  private static final int SLEEP_DEADLINE = 2;

  /**
   * Reset on item transition, on READY, on queue replacement and on any user pause.
   */
  private int errorRetryCount;
  /**
   * Re-prepares only if play is still wanted and the player fell back to IDLE after the error.
   * Exceptions from prepare are swallowed so a retry cannot throw on the main thread.
   */
  private final Runnable errorRetry = new Runnable() {
    @Override
    public void run() {
      if (player == null || userPaused) return;
      if (pendingPlay && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_IDLE) {
        try { player.prepare(); } catch (Exception ignored) {}
      }
    }
  };

  /**
   * Emits timeupdate every 500 ms while playing and stops rescheduling itself once playback stops,
   * so scheduleTick has to be called again when playback resumes.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (player == null) return;
      if (player.isPlaying()) {
        emit("timeupdate", null);
        main.postDelayed(this, 500);
      }
    }
  };
  /**
   * Held as a field so removeCallbacks can find and cancel a pending precache.
   */
  private final Runnable precacheNext = this::startPrecache;
  /**
   * Set in ensurePlayer; startPrecache reads through the same factory that playback uses.
   */
  private DataSource.Factory upstreamFactory;

  private NativeExoPlayer(Context context) {
    appContext = context.getApplicationContext();
  }

  public void setListener(Listener l) { listener = l; }
  public void setQueueChangedListener(Runnable r) { queueChanged = r; }

  // ─────────────────────────────────────────────────────────────────────────
  // Now Playing artwork
  // ─────────────────────────────────────────────────────────────────────────

  public void attachArtwork(String trackId, byte[] bytes) {
    // Empty artwork is ignored; the work is posted because the player is used from the main
    // thread.
    if (bytes == null || bytes.length == 0) return;
    main.post(() -> attachArtworkNow(trackId, bytes, 0));
  }

  /**
   * Puts the artwork on the current item only while trackId still matches it; a null or empty
   * trackId matches any item.
   */
  private void attachArtworkNow(String trackId, byte[] bytes, int attempt) {
    if (player == null) return;
    Track t = currentTrack();
    if (t == null || (trackId != null && !trackId.isEmpty() && !trackId.equals(t.id))) return;

    MediaItem current = player.getCurrentMediaItem();
    if (current == null) return;

    int state = player.getPlaybackState();
    // While the player is buffering or idle, retries every 400 ms up to 8 times (about 3.2 s).
    // After the eighth retry it replaces the item whatever the state.
    if ((state == Player.STATE_BUFFERING || state == Player.STATE_IDLE) && attempt < 8) {
      main.postDelayed(() -> attachArtworkNow(trackId, bytes, attempt + 1), 400);
      return;
    }

    int index = queueIndex();
    // Read before replaceMediaItem so the play intent can be restored afterwards.
    boolean shouldPlay = pendingPlay || player.getPlayWhenReady();

    MediaMetadata oldMd = current.mediaMetadata;
    MediaMetadata.Builder mb = oldMd.buildUpon()
      .setArtworkData(bytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
    // The artwork URI is set next to the raw bytes when the track has one.
    if (!t.artworkUrl.isEmpty()) {
      mb.setArtworkUri(Uri.parse(t.artworkUrl));
    }

    MediaItem updated = current.buildUpon().setMediaMetadata(mb.build()).build();
    // Keeps the replacement from being reported as a track change.
    applyingQueue = true;
    try {
      player.replaceMediaItem(index, updated);
    } finally {
      applyingQueue = false;
    }

    // Re-asserts play and pendingPlay when play was wanted before the replacement.
    if (shouldPlay) {
      pendingPlay = true;
      player.setPlayWhenReady(true);
    }
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Controller-facing Player
  // ─────────────────────────────────────────────────────────────────────────

  public Player getSessionPlayer() {
    // Builds the player on first use, so a controller can bind before any queue exists.
    ensurePlayer();
    return sessionPlayer;
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Lifecycle
  // ─────────────────────────────────────────────────────────────────────────

  private void ensurePlayer() {
    // Idempotent: every later call returns at once.
    if (player != null) return;

    NetworkProxySync.start(appContext);

    // Uses the system http.agent when set, otherwise a fixed browser-like string.
    String ua = System.getProperty("http.agent");
    if (ua == null || ua.trim().isEmpty()) {
      ua = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36";
    }

    // Swap the tokenised stream URL for a cached direct redirect target so the
    // Authorization header is not forwarded to it; when resolving fails, send
    // the authorization as request headers instead.
    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
      .setUserAgent(ua)
      .setConnectTimeoutMs(20_000)
      .setReadTimeoutMs(20_000)
      .setAllowCrossProtocolRedirects(true);

    // The resolver runs each time a data spec is opened, before the HTTP source connects.
    ResolvingDataSource.Factory authResolvingFactory = new ResolvingDataSource.Factory(
      httpFactory,
      dataSpec -> {
        // Called on every open, whether or not the URI is a stream URL.
        NetworkProxySync.sync(appContext, "open");
        Uri uri = dataSpec.uri;
        // Only stream URLs (a host plus "/song/stream/" in the path) are rewritten; every other
        // URI passes through unchanged.
        if (uri == null || !isTeldaliaStreamUri(uri)) return dataSpec;
        // The token comes from the "authorization" query parameter and is removed from the URL
        // actually requested.
        String auth = uri.getQueryParameter("authorization");
        Uri base = stripQueryParam(uri, "authorization");
        // Without a token, the request goes to the stripped URL with no authorization at all.
        if (auth == null || auth.isEmpty()) {
          android.util.Log.e("TeldaliaPlay", "stream missing authorization query");
          return dataSpec.withUri(base);
        }

        // Keyed on the stripped URL plus the token's hash, so two tokens for the same path get
        // separate entries.
        String key = base.toString() + "|" + auth.hashCode();
        long now = System.currentTimeMillis();
        ResolvedLink cached = resolvedLinks.get(key);
        // A link expiring at time T is reused while now is before T minus 5 minutes; a link valid
        // for an hour is reused for 55 minutes.
        if (cached != null && cached.validUntil - LINK_SAFETY_MS > now) {
          return dataSpec.withUri(cached.uri);
        }

        // Blocking network call on the loader thread; it returns null on failure or when the
        // server answers 200 with no redirect.
        Uri direct = resolveTeldaliaStreamRedirect(base, auth);
        if (direct != null) {
          // The map is cleared before the insert, so it never grows past MAX_RESOLVED_LINKS.
          if (resolvedLinks.size() >= MAX_RESOLVED_LINKS) resolvedLinks.clear();
          resolvedLinks.put(key, new ResolvedLink(direct, linkExpiresAt(direct, now)));
          // Logs only the host, keeping the signed query out of the log.
          android.util.Log.e("TeldaliaPlay", "stream redirect → " + (direct.getHost() != null ? direct.getHost() : direct));
          return dataSpec.withUri(direct);
        }

        // Resolve failed — fall back to sending the authorization as headers.
        Map<String, String> headers = new HashMap<>();
        // Fallback when no direct link was found: the same headers the resolve request uses, sent
        // to the stripped URL.
        headers.put("Authorization", auth);
        headers.put("stream-app", "test");
        headers.put("api-version", "4.0.0");
        headers.put("app-version", BuildConfig.VERSION_NAME);
        headers.put("Accept", "*/*");
        return dataSpec.withUri(base).withAdditionalHeaders(headers);
      }
    );

    // DefaultDataSource handles file, content and asset URIs itself and sends network URIs to the
    // resolving factory.
    upstreamFactory = new DefaultDataSource.Factory(
      appContext,
      authResolvingFactory
    );

    // Audio-only buffer: 50 s min buffered, 50 s max buffered,
    // 750 ms to start playback, 2 s after a rebuffer.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
      .setBufferDurationsMs(
        50_000,
        50_000,
        750,
        2_000
      )
      .build();

    // Playback reads through the media head cache.
    MediaSource.Factory mediaFct = new DefaultMediaSourceFactory(
      MediaHeadCache.playbackFactory(appContext, upstreamFactory)
    );

    // WAKE_MODE_NETWORK holds wake and Wi-Fi locks while playing, so streaming continues with the
    // screen off.
    player = new ExoPlayer.Builder(appContext)
      .setLoadControl(loadControl)
      .setMediaSourceFactory(mediaFct)
      .setWakeMode(C.WAKE_MODE_NETWORK)
      .build();

    // With handleAudioFocus true, ExoPlayer manages focus, and a focus loss arrives as an
    // AUDIO_FOCUS_LOSS pause reason, handled below.
    player.setAudioAttributes(
      new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build(),
      true
    );
    // Unplugging the output arrives as an AUDIO_BECOMING_NOISY pause, which the listener counts as
    // a user pause.
    player.setHandleAudioBecomingNoisy(true);

    // Applies repeat and sleep settings chosen before the player existed.
    applyRepeatMode();
    player.setPauseAtEndOfMediaItems(sleepMode == SLEEP_END_OF_TRACK);

    // Controller-facing wrapper: transport and queue commands are routed through this class so the
    // Track list and intent flags stay in step.
    sessionPlayer = new ForwardingPlayer(player) {
      @Override
      public void seekToNext() {
        // The user-initiated flag lets next wrap from the last item to the first.
        skipNext(true);
      }

      @Override
      public void seekToNextMediaItem() {
        skipNext(true);
      }

      @Override
      public void seekToPrevious() {
        // Always steps to the previous item, even mid-track, and wraps from the first item to the
        // last.
        skipPrevious(true, true);
      }

      @Override
      public void seekToPreviousMediaItem() {
        skipPrevious(true, true);
      }

      @Override
      public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        // Queue writes made by this class pass straight through. Controller writes are rebuilt as
        // Tracks by playControllerItems so the Track list stays aligned.
        if (applyingQueue) {
          super.setMediaItems(mediaItems, startIndex, startPositionMs);
          return;
        }
        playControllerItems(mediaItems, startIndex, startPositionMs);
      }

      @Override
      public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
        if (applyingQueue) {
          super.setMediaItems(mediaItems, resetPosition);
          return;
        }
        // resetPosition is ignored; the queue always starts at item 0, position 0.
        playControllerItems(mediaItems, 0, 0);
      }

      @Override
      public void setMediaItems(List<MediaItem> mediaItems) {
        if (applyingQueue) {
          super.setMediaItems(mediaItems);
          return;
        }
        playControllerItems(mediaItems, 0, 0);
      }

      @Override
      public void setMediaItem(MediaItem mediaItem) {
        // Single items go through the three-argument overload, so they get the same applyingQueue
        // check.
        setMediaItems(Collections.singletonList(mediaItem), 0, 0);
      }

      @Override
      public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItems(Collections.singletonList(mediaItem), 0, startPositionMs);
      }

      @Override
      public void setMediaItem(MediaItem mediaItem, boolean resetPosition) {
        // resetPosition is ignored, as in the list overload.
        setMediaItems(Collections.singletonList(mediaItem), 0, 0);
      }

      @Override
      public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        setShuffle(shuffleModeEnabled, true);
      }

      @Override
      public boolean getShuffleModeEnabled() {
        // Reports this class's flag: shuffle works by physically reordering the queue, and
        // ExoPlayer's own shuffle is never enabled.
        return shuffleOn;
      }

      @Override
      public void setRepeatMode(int repeatMode) {
        // Any mode other than ONE or ALL maps to "none".
        String mode = repeatMode == Player.REPEAT_MODE_ONE ? "one"
          : repeatMode == Player.REPEAT_MODE_ALL ? "all" : "none";
        setRepeatFromController(mode);
      }

      @Override
      public boolean isCommandAvailable(int command) {
        // Next/previous stay available whenever the queue is non-empty.
        if (command == COMMAND_SEEK_TO_NEXT || command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
          || command == COMMAND_SEEK_TO_PREVIOUS || command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) {
          // Available for any non-empty queue, so controllers keep the buttons at both ends, where
          // skipNext and skipPrevious wrap.
          return getMediaItemCount() > 0;
        }
        return super.isCommandAvailable(command);
      }

      @Override
      public Commands getAvailableCommands() {
        // Same rule as isCommandAvailable, applied to the full command set that controllers read.
        Commands.Builder builder = super.getAvailableCommands().buildUpon();
        if (getMediaItemCount() > 0) {
          builder.add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(COMMAND_SEEK_TO_NEXT)
            .add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .add(COMMAND_SEEK_TO_PREVIOUS);
        }
        return builder.build();
      }

      @Override
      public boolean getPlayWhenReady() {
        // Reports the intended state, so a controller shows play as pressed while ExoPlayer is
        // still starting.
        if (pendingPlay && !userPaused) return true;
        return super.getPlayWhenReady();
      }

      @Override
      public int getPlaybackState() {
        // Only IDLE is masked; READY, BUFFERING and ENDED pass through.
        int st = super.getPlaybackState();
        if (pendingPlay && !userPaused && st == Player.STATE_IDLE) {
          // "Play requested but still priming" — report buffering, never a fake
          // fully-playing state.
          return Player.STATE_BUFFERING;
        }
        return st;
      }

      @Override
      public boolean isPlaying() {
        if (pendingPlay && !userPaused) {
          // True while play is wanted and the state is READY or BUFFERING (IDLE already shows as
          // BUFFERING). False whenever pendingPlay is clear or userPaused is set, whatever the
          // wrapped player reports.
          int st = getPlaybackState();
          return st == Player.STATE_READY || st == Player.STATE_BUFFERING;
        }
        return false;
      }

      // Never report playback suppression to controllers.
      @Override
      public int getPlaybackSuppressionReason() {
        return Player.PLAYBACK_SUPPRESSION_REASON_NONE;
      }

      @Override
      public boolean isCurrentMediaItemLive() {
        // Every item is reported as not live, whatever the stream.
        return false;
      }
    };

    // Listener events drive the flags and decide which events reach the JS-side Listener.
    player.addListener(new Player.Listener() {
      @Override
      public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        // Each new item starts with a fresh retry budget, and a retry queued for the previous item
        // is dropped.
        errorRetryCount = 0;
        main.removeCallbacks(errorRetry);
        String key = mediaItem != null && mediaItem.localConfiguration != null
          ? mediaItem.localConfiguration.customCacheKey : null;
        // Passes the new item's custom cache key, or null when it has none.
        MediaHeadCache.retainSubstitute(key);
        // Transitions caused by edits made here are not reported here; the method that made the
        // edit emits its own events.
        if (applyingQueue) return;
        emit("trackchanged", null);
        if (player != null && player.isPlaying()) {
          emit("playing", null);
          scheduleTick();
        }
        notifyQueueChanged();
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        // At ENDED, an end-of-track sleep timer fires.
        if (state == Player.STATE_ENDED) {
          emit("ended", null);
          if (sleepMode == SLEEP_END_OF_TRACK) {
            fireSleep();
          }
        } else if (state == Player.STATE_READY) {
          errorRetryCount = 0;
        }

        // READY while play is wanted: report playing at once. If ExoPlayer still is not playing
        // 250 ms later, setPlayWhenReady(true) is asserted again.
        if (state == Player.STATE_READY && player != null && player.getPlayWhenReady()
          && pendingPlay && !userPaused) {
          emit("playing", null);
          scheduleTick();
          if (!player.isPlaying()) {
            main.postDelayed(() -> {
              if (player == null || !pendingPlay || userPaused) return;
              if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY && !player.isPlaying()) {
                player.setPlayWhenReady(true);
              }
            }, 250);
          }
        } else if (state == Player.STATE_BUFFERING && pendingPlay && !userPaused) {
          emit("loading", null);
        }
      }

      @Override
      public void onPlayWhenReadyChanged(boolean ready, int reason) {
        // A play-when-ready change to true.
        if (ready) {
          if (userPaused) {
            // After a user pause, only an explicit user play clears it and starts a new assertion
            // cycle; any other reason is reverted to paused, so the user's pause holds.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
              userPaused = false;
              pendingPlay = true;
              playbackConfirmed = false;
              playAssertUntilElapsedMs = SystemClock.elapsedRealtime() + PLAY_ASSERT_MS;
              markPlayIntent();
              main.post(() -> ensurePlayingAfterSession());
            } else if (player != null) {
              player.setPlayWhenReady(false);
            }
            return;
          }
          // Any other change to play records the intent.
          pendingPlay = true;
          return;
        }
        // Output becoming noisy is handled before the applyingQueue and internalPlayWhenReadyToggle
        // checks. It always counts as a user pause and cancels any pending focus-loss decision.
        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
          android.util.Log.i("TeldaliaPlay", "pause: audio output disconnected (becoming noisy)");
          main.removeCallbacks(focusLossFinalize);
          markUserPaused();
          emit("paused", null);
          return;
        }
        // Queue edits and internal toggles may set playWhenReady to false without it counting as a
        // pause.
        if (applyingQueue) return;
        if (internalPlayWhenReadyToggle) return;
        // Paused at the end of an item (end-of-track sleep timer).
        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
          // A pause at the end of an item comes from setPauseAtEndOfMediaItems. With the
          // end-of-track timer it fires the sleep; otherwise it counts as a user pause.
          if (sleepMode == SLEEP_END_OF_TRACK) {
            fireSleep();
            return;
          }
          markUserPaused();
          emit("paused", null);
        } else if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
          // If play was requested at t=10000 and a USER_REQUEST pause arrives at 10800,
          // sinceIntent is 800, so the pause is ignored and play re-asserted. At 11600 (1600 ms)
          // it is honoured.
          long sinceIntent = SystemClock.elapsedRealtime() - playIntentElapsedMs;
          // Ignore a USER_REQUEST pause arriving shortly after play, before
          // ExoPlayer ever reported playing.
          if (pendingPlay && !userPaused && !playbackConfirmed
            && sinceIntent >= 0 && sinceIntent <= 1500) {
            android.util.Log.i("TeldaliaPlay", "ignore USER_REQUEST pause " + sinceIntent + "ms after play/attach");
            main.post(() -> ensurePlayingAfterSession());
            return;
          }
          markUserPaused();
          emit("paused", null);
        } else if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
          // Focus loss matters only while play is wanted.
          if (!pendingPlay || userPaused) return;
          // If the host became visible at 5000 and focus is lost at 6200, sinceHost is 1200,
          // within 3000: a blip, so play is restored after 400 ms. A loss at 9000 instead waits 3
          // s for focusLossFinalize.
          long sinceHost = SystemClock.elapsedRealtime() - hostVisibleElapsedMs;
          boolean unlockishFocusBlip = hostVisibleElapsedMs > 0
            && sinceHost >= 0
            && sinceHost <= UNLOCK_FOCUS_BLIP_WINDOW_MS;
          // Cancels any earlier pending finalize, so only the latest loss is judged.
          main.removeCallbacks(focusLossFinalize);
          if (unlockishFocusBlip) {
            main.postDelayed(() -> {
              if (player == null || !pendingPlay || userPaused) return;
              if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
              }
            }, 400);
          } else {
            main.postDelayed(focusLossFinalize, UNLOCK_FOCUS_BLIP_WINDOW_MS);
          }
        }
      }

      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        // skipRequestedAt is used only for this timing log and is then cleared.
        if (isPlaying && skipRequestedAt > 0) {
          android.util.Log.i("TeldaliaPlay", "next→playing " + (SystemClock.elapsedRealtime() - skipRequestedAt) + " ms");
          skipRequestedAt = 0;
        }
        if (isPlaying) {
          // Actual playback confirms the intent and clears userPaused, whatever started it.
          playbackConfirmed = true;
          pendingPlay = true;
          userPaused = false;
          emit("playing", null);
          scheduleTick();
        } else if (player != null && !player.getPlayWhenReady() && userPaused) {
          emit("paused", null);
          main.removeCallbacks(tick);
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        String detail = formatPlayerErrorForJs(error);
        Track cur = currentTrack();
        String url = cur != null && cur.url != null ? cur.url : "";
        // The query is cut from the logged URL, so tokens stay out of the log.
        int q = url.indexOf('?');
        String urlBase = q > 0 ? url.substring(0, q) : url;
        android.util.Log.e("TeldaliaPlay", "player_error " + detail + " url=" + urlBase);
        // All cached links are dropped, so the retry and later opens resolve fresh links.
        resolvedLinks.clear();
        main.removeCallbacks(errorRetry);
        // Permanent media problems get no retry; the error is surfaced at once.
        if (player != null && player.getPlayWhenReady()
          && pendingPlay && !userPaused
          && !isPermanentError(error)
          && errorRetryCount < MAX_ERROR_RETRIES) {
          // Delay doubles per attempt: count 0 gives 1000 ms, 1 gives 2000, 2 gives 4000, 3 gives
          // 8000; at count 4 the error is surfaced.
          long delay = 1_000L << errorRetryCount;
          errorRetryCount++;
          emit("loading", null);
          main.postDelayed(errorRetry, delay);
          return;
        }
        // Once the error is surfaced, the retry budget resets and play is dropped, so the player
        // does not keep retrying on its own.
        errorRetryCount = 0;
        emitError(error, detail);
        if (player != null && player.getPlayWhenReady()) {
          pendingPlay = false;
          player.setPlayWhenReady(false);
        }
      }
    });
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Queue + transport
  // ─────────────────────────────────────────────────────────────────────────

  public boolean setQueue(List<Track> list, int startIndex, long startPositionMs, boolean play, String repeat) {
    // Returns false, leaving the current queue untouched, when the list is empty or no track has a
    // URL.
    if (list == null || list.isEmpty()) return false;
    // Tracks without a URL are skipped; tracks and MediaItems stay index-aligned.
    List<Track> valid = new ArrayList<>(list.size());
    List<MediaItem> items = new ArrayList<>(list.size());
    for (Track t : list) {
      if (t.url == null || t.url.trim().isEmpty()) continue;
      valid.add(t);
      items.add(toMediaItem(t));
    }
    if (items.isEmpty()) return false;

    // The player is built only after there is something to play.
    ensurePlayer();
    errorRetryCount = 0;
    main.removeCallbacks(errorRetry);
    tracks.clear();
    tracks.addAll(valid);
    // The restore order for shuffle is discarded; shuffleOn itself is left as it was.
    orderBeforeShuffle = null;
    if (repeat != null) repeatMode = repeat;
    applyRepeatMode();

    // startIndex indexes the filtered list: 7 with 5 valid tracks clamps to 4, and negative values
    // clamp to 0.
    int idx = Math.max(0, Math.min(startIndex, items.size() - 1));
    pendingPlay = play;
    userPaused = !play;
    playbackConfirmed = false;
    if (play) {
      playAssertUntilElapsedMs = SystemClock.elapsedRealtime() + PLAY_ASSERT_MS;
      markPlayIntent();
    }

    // Suppresses the transition and pause handling the listener would do for these calls.
    applyingQueue = true;
    try {
      player.setMediaItems(items, idx, Math.max(0, startPositionMs));
      player.prepare();
      player.setPlayWhenReady(play);
    } finally {
      applyingQueue = false;
    }

    // The queue's first event is "loading" or "paused", never "playing"; the listener reports that
    // once ExoPlayer starts.
    emit(play ? "loading" : "paused", null);
    notifyQueueChanged();
    // Started for both play and paused queues.
    startPlaybackService();
    if (play) schedulePlayAssertRetries();
    return true;
  }

  public void appendQueue(List<Track> list) {
    // Only extends an existing queue; it needs a player and at least one track.
    if (player == null || list == null || list.isEmpty() || tracks.isEmpty()) return;
    Set<String> ids = new HashSet<>();
    // Deduplicates by id against both the queue and earlier entries of the list, since ids.add
    // returns false on repeats; tracks with empty ids are never treated as duplicates.
    for (Track t : tracks) if (!t.id.isEmpty()) ids.add(t.id);
    List<Track> keepTracks = new ArrayList<>();
    List<MediaItem> add = new ArrayList<>();
    for (Track t : list) {
      if (t.url == null || t.url.isEmpty()) continue;
      if (!t.id.isEmpty() && !ids.add(t.id)) continue;
      keepTracks.add(t);
      add.add(toMediaItem(t));
    }
    if (add.isEmpty()) return;
    tracks.addAll(keepTracks);
    applyingQueue = true;
    try {
      player.addMediaItems(add);
    } finally {
      applyingQueue = false;
    }
    notifyQueueChanged();
  }

  /**
   * True only while the Track list and the player's items have the same count and the index is in
   * range.
   */
  private boolean isValidQueueIndex(int index) {
    return player != null && tracks.size() == player.getMediaItemCount()
      && index >= 0 && index < tracks.size();
  }

  /** Reorder the queue; keeps current item and playback position. */
  public boolean moveQueueItem(int from, int to) {
    // Both indices must be valid; from equal to to is a successful no-op.
    if (!isValidQueueIndex(from) || !isValidQueueIndex(to)) return false;
    if (from == to) return true;
    // Remove then insert at to matches moveMediaItem, where to is the index in the resulting list.
    Track moved = tracks.remove(from);
    tracks.add(to, moved);
    applyingQueue = true;
    try {
      player.moveMediaItem(from, to);
    } finally {
      applyingQueue = false;
    }
    notifyQueueChanged();
    return true;
  }

  public boolean removeQueueItem(int index) {
    // Removes from both lists at the same index, so they stay aligned.
    if (!isValidQueueIndex(index)) return false;
    tracks.remove(index);
    player.removeMediaItem(index);
    notifyQueueChanged();
    return true;
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Sleep timer
  // ─────────────────────────────────────────────────────────────────────────

  public void setSleepTimer(String mode, long durationMs) {
    // Each call cancels any previous deadline, so the latest setting wins.
    main.removeCallbacks(sleepDeadlineRunnable);
    sleepDeadlineElapsedMs = 0;
    if ("endOfTrack".equals(mode)) {
      sleepMode = SLEEP_END_OF_TRACK;
    } else if ("deadline".equals(mode)) {
      sleepMode = SLEEP_DEADLINE;
      // A negative duration becomes 0, so the deadline fires on the next turn of the main loop.
      long clamped = Math.max(0, durationMs);
      sleepDeadlineElapsedMs = SystemClock.elapsedRealtime() + clamped;
      main.postDelayed(sleepDeadlineRunnable, clamped);
    } else {
      // Any unrecognised mode switches the timer off.
      sleepMode = SLEEP_OFF;
    }
    if (player != null) {
      // Pausing at the end of items is on only in end-of-track mode.
      player.setPauseAtEndOfMediaItems(sleepMode == SLEEP_END_OF_TRACK);
    }
  }

  /**
   * Called from ENDED, an end-of-item pause and the deadline runnable; the SLEEP_OFF check makes
   * it act once.
   */
  private void fireSleep() {
    if (sleepMode == SLEEP_OFF) return;
    sleepMode = SLEEP_OFF;
    sleepDeadlineElapsedMs = 0;
    main.removeCallbacks(sleepDeadlineRunnable);
    if (player != null) {
      player.setPauseAtEndOfMediaItems(false);
    }
    // Read before markUserPaused, which resets both flags.
    boolean wasSilent = userPaused || !pendingPlay;
    markUserPaused();
    if (player != null && player.getPlayWhenReady()) {
      // Marks the pause as internal so the listener does not handle it a second time.
      internalPlayWhenReadyToggle = true;
      try { player.setPlayWhenReady(false); }
      finally { internalPlayWhenReadyToggle = false; }
    }
    // "paused" is emitted only if playback was wanted; "sleep" is always emitted.
    if (!wasSilent) {
      emit("paused", null);
    }
    emit("sleep", null);
  }

  private final Runnable sleepDeadlineRunnable = new Runnable() {
    @Override
    public void run() {
      // A deadline replaced by a new mode is ignored.
      if (sleepMode != SLEEP_DEADLINE) return;
      long remaining = sleepDeadlineElapsedMs - SystemClock.elapsedRealtime();
      // When woken more than 50 ms early it re-posts for the rest of the time; otherwise it fires.
      if (remaining > 50) {
        main.postDelayed(this, remaining);
      } else {
        fireSleep();
      }
    }
  };

  // ─────────────────────────────────────────────────────────────────────────
  // Play intent and audio focus
  // ─────────────────────────────────────────────────────────────────────────

  private void markPlayIntent() {
    playIntentElapsedMs = SystemClock.elapsedRealtime();
  }

  /**
   * Cancels every pending recovery: focus finalize, error retry and tick. The flags then block all
   * automatic re-assertions.
   */
  private void markUserPaused() {
    main.removeCallbacks(focusLossFinalize);
    userPaused = true;
    pendingPlay = false;
    playbackConfirmed = false;
    main.removeCallbacks(errorRetry);
    errorRetryCount = 0;
    main.removeCallbacks(tick);
  }

  /** Re-asserts pending playback once a media session has attached. */
  public void onSessionAttached() {
    // While play is wanted, resets the intent time and keeps the assertion deadline at least 4 s
    // ahead.
    if (pendingPlay && !userPaused) {
      markPlayIntent();
      playAssertUntilElapsedMs = Math.max(
        playAssertUntilElapsedMs,
        SystemClock.elapsedRealtime() + 4000L
      );
    }
    // Scheduled even when play is not wanted; each check then returns early.
    schedulePlayAssertRetries();
  }

  private void schedulePlayAssertRetries() {
    for (long delay : PLAY_ASSERT_RETRY_MS) {
      // A zero delay is posted without one, so the first check runs on the next loop turn.
      if (delay <= 0) main.post(this::ensurePlayingAfterSession);
      else main.postDelayed(this::ensurePlayingAfterSession, delay);
    }
  }

  private void ensurePlayingAfterSession() {
    if (!pendingPlay || player == null || userPaused) return;
    // Nothing to do once ExoPlayer has confirmed it is playing.
    if (playbackConfirmed && player.isPlaying()) return;
    int st = player.getPlaybackState();
    // Re-prepares an idle player that still has a queue; failures are ignored and the next check
    // tries again.
    if (st == Player.STATE_IDLE && !tracks.isEmpty()) {
      try { player.prepare(); } catch (Exception ignored) {}
    }
    // Returns after setting play; a later scheduled check handles a player that still is not
    // playing.
    if (!player.getPlayWhenReady()) {
      player.setPlayWhenReady(true);
      return;
    }
    // READY but still not playing after a spurious system pause — kick once.
    if (st == Player.STATE_READY && !player.isPlaying()) {
      // A false-then-true toggle; the internal flag keeps the false half from counting as a user
      // pause.
      internalPlayWhenReadyToggle = true;
      try { player.setPlayWhenReady(false); }
      finally { internalPlayWhenReadyToggle = false; }
      player.setPlayWhenReady(true);
    }
  }

  private final Runnable focusLossFinalize = new Runnable() {
    @Override
    public void run() {
      if (player == null || !pendingPlay || userPaused) return;
      // Play came back (for example, focus regained) within the window, so the pause is not kept.
      if (player.getPlayWhenReady()) return;
      android.util.Log.i("TeldaliaPlay", "pause: audio focus lost (kept paused)");
      markUserPaused();
      emit("paused", null);
    }
  };

  /** Time the host last became visible, so a focus-loss blip right after it can recover. */
  private long hostVisibleElapsedMs;

  /**
   * The time is recorded even when no recovery is needed, so a later focus loss can be judged.
   */
  public void onHostVisible() {
    hostVisibleElapsedMs = SystemClock.elapsedRealtime();
    if (player == null || userPaused || !pendingPlay) return;
    // While play is wanted, the same recovery steps as ensurePlayingAfterSession run, without the
    // kick.
    if (player.getPlaybackState() == Player.STATE_IDLE && !tracks.isEmpty()) {
      try { player.prepare(); } catch (Exception ignored) {}
    }
    if (!player.getPlayWhenReady()) {
      player.setPlayWhenReady(true);
    }
  }

  public boolean playFromIndex(int index, String trackId) {
    if (player == null || tracks.isEmpty()) return false;
    int safe;
    // A trackId takes precedence over index; an unknown id returns false and changes nothing.
    if (trackId != null && !trackId.isEmpty()) {
      safe = -1;
      for (int i = 0; i < tracks.size(); i++) {
        if (trackId.equals(tracks.get(i).id)) { safe = i; break; }
      }
      if (safe < 0) return false;
    } else {
      // Wraps into range: index -1 with 5 tracks gives ((-1 % 5) + 5) % 5 = 4, and 7 gives 2.
      safe = (index % tracks.size() + tracks.size()) % tracks.size();
    }
    pendingPlay = true;
    userPaused = false;
    playbackConfirmed = false;
    playAssertUntilElapsedMs = SystemClock.elapsedRealtime() + PLAY_ASSERT_MS;
    markPlayIntent();
    // Suppresses the listener's trackchanged, since it is emitted below.
    applyingQueue = true;
    try {
      player.seekTo(safe, 0);
      if (player.getPlaybackState() == Player.STATE_IDLE) {
        player.prepare();
      }
      player.setPlayWhenReady(true);
    } finally {
      applyingQueue = false;
    }
    emit("trackchanged", null);
    notifyQueueChanged();
    startPlaybackService();
    schedulePlayAssertRetries();
    return true;
  }

  public void skipNext(boolean userInitiated) {
    if (player == null || tracks.isEmpty()) return;
    // An unset index (-1) is treated as 0.
    int cur = Math.max(0, player.getCurrentMediaItemIndex());
    int size = tracks.size();
    int next;
    // With 5 tracks at index 4, an automatic skip stops at the end, while a user skip wraps to 0.
    if (cur + 1 < size) {
      next = cur + 1;
    } else if (!userInitiated) {
      return;
    } else {
      next = 0;
    }
    pendingPlay = true;
    userPaused = false;
    playbackConfirmed = false;
    markPlayIntent();
    skipRequestedAt = SystemClock.elapsedRealtime();
    // The seek's item transition is left to the events below, so each skip reports once.
    applyingQueue = true;
    try { player.seekTo(next, 0); }
    finally { applyingQueue = false; }
    // Play is set outside the guarded block, so an automatic pause this toggle causes is still
    // handled.
    player.setPlayWhenReady(true);
    emit("trackchanged", null);
    notifyQueueChanged();
    startPlaybackService();
    schedulePlayAssertRetries();
  }

  public void skipPrevious(boolean alwaysSkipPrev, boolean wrapAround) {
    if (player == null || tracks.isEmpty()) return;
    long pos = player.getCurrentPosition();
    // More than 2 s into a track, a restart replaces the step back unless alwaysSkipPrev is set;
    // the play state is not changed.
    if (!alwaysSkipPrev && pos >= 2_000) {
      player.seekTo(0);
      emit("timeupdate", null);
      return;
    }
    int cur = Math.max(0, player.getCurrentMediaItemIndex());
    int prev;
    if (cur - 1 >= 0) {
      prev = cur - 1;
    } else {
      // At the first item without wrapping, the item restarts instead.
      if (!wrapAround) {
        player.seekTo(0);
        emit("timeupdate", null);
        return;
      }
      prev = tracks.size() - 1;
    }
    pendingPlay = true;
    userPaused = false;
    playbackConfirmed = false;
    markPlayIntent();
    applyingQueue = true;
    try { player.seekTo(prev, 0); }
    finally { applyingQueue = false; }
    player.setPlayWhenReady(true);
    emit("trackchanged", null);
    notifyQueueChanged();
    startPlaybackService();
    schedulePlayAssertRetries();
  }

  public void pause() {
    // Flags are set before the null check, so the pause is recorded even with no player.
    userPaused = true;
    pendingPlay = false;
    playbackConfirmed = false;
    main.removeCallbacks(errorRetry);
    errorRetryCount = 0;
    if (player == null) return;
    player.setPlayWhenReady(false);
    main.removeCallbacks(tick);
    emit("paused", null);
    saveLastQueue();
  }

  public void resume() {
    if (player == null) return;
    userPaused = false;
    pendingPlay = true;
    playbackConfirmed = false;
    playAssertUntilElapsedMs = SystemClock.elapsedRealtime() + PLAY_ASSERT_MS;
    markPlayIntent();
    // An idle player is re-prepared first, for example after a surfaced error.
    if (player.getPlaybackState() == Player.STATE_IDLE && !tracks.isEmpty()) {
      player.prepare();
    }
    player.setPlayWhenReady(true);
    scheduleTick();
    schedulePlayAssertRetries();
    // Emits "playing" only when ExoPlayer already plays; otherwise "loading", and the listener
    // reports playing later.
    if (player.getPlaybackState() == Player.STATE_READY && player.isPlaying()) {
      playbackConfirmed = true;
      emit("playing", null);
    } else {
      emit("loading", null);
    }
    startPlaybackService();
  }

  public void seek(long positionMs) {
    if (player == null) return;
    // Negative positions clamp to 0; the play state is unchanged.
    player.seekTo(Math.max(0, positionMs));
    emit("timeupdate", null);
  }

  public void setRepeat(String mode) {
    // A null mode re-applies the current mode; unlike setRepeatFromController, mode listeners are
    // not notified.
    if (mode != null) repeatMode = mode;
    applyRepeatMode();
  }

  public void stopPlayback() {
    // Flags are reset first, so no pending recovery restarts playback after the stop.
    markUserPaused();
    if (player == null) return;
    try {
      player.stop();
      // The Track list is cleared to match the emptied player; playback-service state is left as
      // it is.
      player.clearMediaItems();
    } catch (Exception ignored) {}
    tracks.clear();
    emit("paused", null);
    notifyQueueChanged();
  }

  public boolean isPlaying() {
    return player != null && player.isPlaying();
  }

  /** True when transport intends playback (pending or already playing). */
  public boolean wantsPlaying() {
    return pendingPlay && !userPaused;
  }

  /** Native-state debug dump: the queue, the player, the transport intent, the modes and retries. */
  public String buildDebugDump() {
    Track t = currentTrack();
    // Indexed by the SLEEP_* constants 0 to 2.
    String[] sleep = {"off", "endOfTrack", "deadline"};
    return "queue=" + tracks.size() + " index=" + queueIndex()
      + "\ntrack=" + (t != null ? t.id : "")
      + "\nstate=" + (player != null ? player.getPlaybackState() : "none")
      + " playWhenReady=" + (player != null && player.getPlayWhenReady())
      + " playing=" + isPlaying()
      + "\npendingPlay=" + pendingPlay + " userPaused=" + userPaused
      + " confirmed=" + playbackConfirmed
      + "\nrepeat=" + repeatMode + " shuffle=" + shuffleOn
      + "\nsleep=" + sleep[sleepMode]
      + "\nerrorRetries=" + errorRetryCount;
  }

  public double positionSec() {
    if (player == null) return 0;
    // Negative positions read as 0.
    return Math.max(0, player.getCurrentPosition()) / 1000.0;
  }

  public double durationSec() {
    if (player == null) return 0;
    long d = player.getDuration();
    // An unknown or non-positive duration reads as 0.
    return d > 0 && d != C.TIME_UNSET ? d / 1000.0 : 0;
  }

  public int queueIndex() {
    if (player == null) return 0;
    // An unset index reads as 0, so an empty queue also reports 0.
    return Math.max(0, player.getCurrentMediaItemIndex());
  }

  public int queueSize() { return tracks.size(); }

  public Track currentTrack() {
    // Null when the Track list is empty or behind the player's index.
    int i = queueIndex();
    return i >= 0 && i < tracks.size() ? tracks.get(i) : null;
  }

  /** Snapshot of the player's current MediaItems. */
  public List<MediaItem> currentMediaItems() {
    List<MediaItem> out = new ArrayList<>();
    if (player == null) return out;
    for (int i = 0; i < player.getMediaItemCount(); i++) out.add(player.getMediaItemAt(i));
    return out;
  }

  /**
   * Matches Track ids, not media ids, which fall back to the URL for tracks with no id.
   */
  public int indexOfMediaId(String id) {
    if (id == null || id.isEmpty()) return -1;
    for (int i = 0; i < tracks.size(); i++) if (id.equals(tracks.get(i).id)) return i;
    return -1;
  }

  // ─────────────────────────────────────────────────────────────────────────

  private void startPlaybackService() {
    try {
      Intent svc = new Intent(appContext, MediaPlaybackService.class);
      svc.setAction(MediaPlaybackService.ACTION_START);
      // From API 26 the service is started as a foreground service; when that throws, a plain
      // start is tried once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        appContext.startForegroundService(svc);
      } else {
        appContext.startService(svc);
      }
    } catch (Exception e) {
      android.util.Log.e("TeldaliaPlay", "startPlaybackService failed", e);
      try {
        appContext.startService(new Intent(appContext, MediaPlaybackService.class)
          .setAction(MediaPlaybackService.ACTION_START));
      } catch (Exception ignored) {}
    }
  }

  private void notifyQueueChanged() {
    // Skipped during a batched reorder; setShuffle notifies once afterwards.
    if (batchingQueue) return;
    if (queueChanged != null) {
      queueChanged.run();
    }
    // Every queue change also reschedules precache and saves the queue.
    schedulePrecache();
    saveLastQueue();
  }

  /** Persists the last queue snapshot. */
  private void saveLastQueue() {
    // An empty queue is never saved, so the last non-empty snapshot stays.
    if (tracks.isEmpty()) return;
    CarSession.saveLastQueue(
      appContext,
      new ArrayList<>(tracks),
      queueIndex(),
      player != null ? Math.max(0, player.getCurrentPosition()) : 0);
  }

  private void playControllerItems(List<MediaItem> items, int startIndex, long startPositionMs) {
    if (items == null || items.isEmpty()) return;
    int idx = Math.max(0, Math.min(startIndex, items.size() - 1));
    // An unset start position means 0.
    long posMs = startPositionMs == C.TIME_UNSET ? 0 : Math.max(0, startPositionMs);
    // The same ids in the same order: only the index or position changes, and the queue is not
    // rebuilt.
    if (sameAsQueue(items)) {
      if (idx != queueIndex()) {
        // tracks.get(idx) is in range because sameAsQueue checked the sizes match.
        playFromIndex(idx, tracks.get(idx).id);
        if (posMs > 0) seek(posMs);
        return;
      }
      if (posMs > 0) seek(posMs);
      resume();
      return;
    }
    // Items without a URI are dropped. With 4 items where item 1 has none and idx is 2, the start
    // becomes 1 in the filtered list.
    List<Track> list = new ArrayList<>(items.size());
    int outIdx = 0;
    for (int i = 0; i < items.size(); i++) {
      Track t = trackOf(items.get(i));
      if (t == null) continue;
      if (i == idx) outIdx = list.size();
      list.add(t);
    }
    if (list.isEmpty()) return;
    // A queue sent by a controller turns shuffle off and notifies listeners as coming from the
    // controller.
    if (setQueue(list, outIdx, posMs, true, null)) {
      shuffleOn = false;
      notifyModes(true);
    }
  }

  private boolean sameAsQueue(List<MediaItem> items) {
    if (items.size() != tracks.size()) return false;
    for (int i = 0; i < items.size(); i++) {
      // Compares Track ids with media ids in order; a single mismatch rebuilds the queue.
      if (!tracks.get(i).id.equals(items.get(i).mediaId)) return false;
    }
    return true;
  }

  @Nullable
  private static Track trackOf(@Nullable MediaItem item) {
    // Items without a local configuration have no URI to play, so they yield null.
    if (item == null || item.localConfiguration == null) return null;
    MediaMetadata md = item.mediaMetadata;
    Long dur = md.durationMs;
    return new Track(
      item.mediaId,
      item.localConfiguration.uri.toString(),
      md.title != null ? md.title.toString() : "",
      md.artist != null ? md.artist.toString() : "",
      md.artworkUri != null ? md.artworkUri.toString() : "",
      dur != null ? dur : 0);
  }

  public void addModeListener(ModeListener l) { modeListeners.add(l); }
  public void removeModeListener(ModeListener l) { modeListeners.remove(l); }

  private void notifyModes(boolean fromController) {
    // Listeners are called on the caller's thread; the copy-on-write list allows removal during
    // the loop.
    for (ModeListener l : modeListeners) l.onModeChanged(repeatMode, shuffleOn, fromController);
  }

  public String repeatModeName() { return repeatMode; }

  public boolean shuffleEnabled() { return shuffleOn; }

  /**
   * Sets only the flag without reordering and drops the restore order, so turning shuffle off
   * later keeps the current order.
   */
  public void setShuffleFlag(boolean on) {
    if (shuffleOn == on) return;
    shuffleOn = on;
    orderBeforeShuffle = null;
    notifyModes(false);
  }

  public void setShuffle(boolean on, boolean physicallyReorder) {
    if (on == shuffleOn) return;
    // With no player, one track or misaligned lists, only the flag changes.
    if (player == null || tracks.size() <= 1 || tracks.size() != player.getMediaItemCount()) {
      shuffleOn = on;
      notifyModes(physicallyReorder);
      return;
    }

    List<String> desiredIds = new ArrayList<>(tracks.size());
    if (on) {
      // The current track moves to the front and the rest follow in random order: [A,B,C,D]
      // playing C might become [C,D,A,B].
      orderBeforeShuffle = new ArrayList<>();
      for (Track t : tracks) orderBeforeShuffle.add(t.id);
      int cur = queueIndex();
      List<String> tail = new ArrayList<>();
      for (int i = 0; i < tracks.size(); i++) {
        if (i != cur) tail.add(tracks.get(i).id);
      }
      Collections.shuffle(tail);
      desiredIds.add(tracks.get(cur).id);
      desiredIds.addAll(tail);
    } else if (orderBeforeShuffle != null) {
      // Restores the saved order for ids still queued, then appends tracks added while shuffled,
      // in their current order.
      for (String id : orderBeforeShuffle) {
        if (indexOfMediaId(id) >= 0) desiredIds.add(id);
      }
      for (Track t : tracks) {
        if (!desiredIds.contains(t.id)) desiredIds.add(t.id);
      }
      orderBeforeShuffle = null;
    }

    if (!desiredIds.isEmpty()) {
      batchingQueue = true;
      try {
        // For each position i, the wanted id is found at or after i and moved down. [A,B,C] with
        // target [C,A,B]: C moves from 2 to 0, then A and B are already in place.
        for (int i = 0; i < desiredIds.size(); i++) {
          int from = indexFrom(desiredIds.get(i), i);
          if (from > i) moveQueueItem(from, i);
        }
      } finally {
        batchingQueue = false;
      }
      // One notification after the whole reorder.
      notifyQueueChanged();
    }
    shuffleOn = on;
    notifyModes(physicallyReorder);
  }

  /**
   * Returns -1 when the id is not at or after from, so the caller skips the move.
   */
  private int indexFrom(String id, int from) {
    for (int i = from; i < tracks.size(); i++) if (tracks.get(i).id.equals(id)) return i;
    return -1;
  }

  /** Repeat mode change requested by a media controller. */
  public void setRepeatFromController(String mode) {
    // Sets, applies and notifies as coming from a controller; unlike setRepeat, a null mode is
    // stored as it is.
    repeatMode = mode;
    applyRepeatMode();
    notifyModes(true);
  }

  public List<Track> tracksSnapshot() {
    // A copy, so callers cannot change the queue through it.
    return new ArrayList<>(tracks);
  }

  /** Precache the next few queue items shortly after the queue changes. */
  private void schedulePrecache() {
    // Debounced: each call cancels the pending run and restarts the delay.
    main.removeCallbacks(precacheNext);
    main.postDelayed(precacheNext, PRECACHE_DELAY_MS);
  }

  private void startPrecache() {
    // The fields are copied into locals and checked before use.
    ExoPlayer ex = player;
    DataSource.Factory upstream = upstreamFactory;
    if (ex == null || upstream == null) return;
    Timeline timeline = ex.getCurrentTimeline();
    if (timeline.isEmpty()) return;
    int currentIndex = ex.getCurrentMediaItemIndex();
    // REPEAT_MODE_ONE is treated as off, so the next window is the following item instead of the
    // current one again.
    int repeat = ex.getRepeatMode() == Player.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF : ex.getRepeatMode();
    boolean shuffle = ex.getShuffleModeEnabled();
    List<MediaHeadCache.Item> targets = new ArrayList<>();
    int windowIndex = currentIndex;
    for (int step = 0; step < PRECACHE_AHEAD; step++) {
      windowIndex = timeline.getNextWindowIndex(windowIndex, repeat, shuffle);
      // Stops at the end of the timeline, or when repeat-all wraps back to the current item in a
      // short queue.
      if (windowIndex == C.INDEX_UNSET || windowIndex == currentIndex) break;
      MediaItem item = ex.getMediaItemAt(windowIndex);
      Uri uri = item.localConfiguration != null ? item.localConfiguration.uri : null;
      // Only network URIs are precached; local files are skipped.
      if (!MediaHeadCache.isNetworkUri(uri)) continue;
      MediaMetadata md = item.mediaMetadata;
      Long dur = md.durationMs;
      // Same cache key as playback.
      String key = item.localConfiguration.customCacheKey != null
        ? item.localConfiguration.customCacheKey : MediaHeadCache.keyFor(uri);
      targets.add(new MediaHeadCache.Item(uri, key, dur != null ? dur : 0L));
    }
    MediaHeadCache.precache(appContext, upstream, targets);
  }

  private static boolean isTeldaliaStreamUri(Uri uri) {
    // The path must contain "/song/stream/" and the URI must have a non-empty host.
    String path = uri.getPath();
    if (path == null || !path.contains("/song/stream/")) return false;
    String host = uri.getHost();
    return host != null && !host.isEmpty();
  }

  private static Uri stripQueryParam(Uri uri, String param) {
    // The parameter name is matched ignoring case; other parameters keep their order and repeated
    // values.
    if (uri.getQuery() == null) return uri;
    Uri.Builder b = uri.buildUpon().clearQuery();
    for (String k : uri.getQueryParameterNames()) {
      if (param.equalsIgnoreCase(k)) continue;
      for (String v : uri.getQueryParameters(k)) b.appendQueryParameter(k, v);
    }
    return b.build();
  }

  private static Uri resolveTeldaliaStreamRedirect(Uri streamUri, String auth) {
    HttpURLConnection conn = null;
    boolean drained = false;
    try {
      URL url = new URL(streamUri.toString());
      conn = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so Location can be read and the Authorization header never
      // reaches the target.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(15_000);
      conn.setReadTimeout(15_000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", auth);
      conn.setRequestProperty("stream-app", "test");
      conn.setRequestProperty("api-version", "4.0.0");
      conn.setRequestProperty("app-version", BuildConfig.VERSION_NAME);
      conn.setRequestProperty("Accept", "*/*");
      int code = conn.getResponseCode();
      if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
        String loc = conn.getHeaderField("Location");
        // Drain bounded so the connection can be reused; a redirect without a
        // usable Location is logged below like any other failure.
        drained = drainQuietly(conn);
        if (loc != null && !loc.isEmpty()) {
          // A relative Location is resolved against the request URL.
          return Uri.parse(new URL(url, loc).toURI().toString());
        }
      }
      // A 200 with no redirect gives null, and the caller falls back to sending headers.
      if (code == 200) {
        return null;
      }
      // Up to 512 bytes of the error body go to the log.
      String body = "";
      try {
        InputStream es = conn.getErrorStream();
        if (es != null) {
          byte[] buf = new byte[512];
          int n = es.read(buf);
          if (n > 0) body = new String(buf, 0, n, StandardCharsets.UTF_8);
        }
      } catch (Exception ignored) {}
      android.util.Log.e("TeldaliaPlay", "stream resolve HTTP " + code + " body=" + body);
    } catch (Exception e) {
      android.util.Log.e("TeldaliaPlay", "stream resolve failed: " + e.getMessage() + " (proxy " + NetworkProxySync.describe() + ")");
    } finally {
      // A fully drained connection is left open so HttpURLConnection can return
      // the socket to its keep-alive pool.
      if (conn != null && !drained) {
        // Any connection not fully drained is disconnected.
        conn.disconnect();
      }
    }
    return null;
  }

  /**
   * True only when the body was read to its end within 64 KiB and closed; a 70,000-byte body
   * returns false, and the caller then disconnects.
   */
  private static boolean drainQuietly(HttpURLConnection conn) {
    try {
      InputStream in = conn.getErrorStream();
      if (in == null) in = conn.getInputStream();
      // No stream at all counts as drained.
      if (in == null) return true;
      byte[] buf = new byte[1024];
      int total = 0;
      int n;
      while ((n = in.read(buf)) != -1) {
        total += n;
        if (total > 64 * 1024) return false;
      }
      in.close();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /** Best-effort absolute expiry for a resolved link, with a fallback TTL. */
  static long linkExpiresAt(Uri direct, long now) {
    try {
      // S3 sigV4 presigned: X-Amz-Date + X-Amz-Expires (relative to signing time).
      String amzDate = direct.getQueryParameter("X-Amz-Date");
      if (amzDate == null) amzDate = direct.getQueryParameter("x-amz-date");
      String amzExpires = direct.getQueryParameter("X-Amz-Expires");
      if (amzExpires == null) amzExpires = direct.getQueryParameter("x-amz-expires");
      // A 16-character stamp with X-Amz-Expires=3600 gives the signing time plus 3,600,000 ms.
      if (amzDate != null && amzExpires != null && amzDate.length() == 16) {
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", java.util.Locale.US);
        fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.Date signed = fmt.parse(amzDate);
        if (signed != null) return signed.getTime() + Long.parseLong(amzExpires) * 1000L;
      }
      // ?e=<epoch seconds> &s=<sig>
      String e = direct.getQueryParameter("e");
      // e is in epoch seconds and counts only when an s parameter is present.
      if (e != null && direct.getQueryParameter("s") != null) {
        return Long.parseLong(e) * 1000L;
      }
      // Generic: ?Expires=<epoch seconds>
      String exp = direct.getQueryParameter("Expires");
      if (exp != null) return Long.parseLong(exp) * 1000L;
    } catch (Exception ignored) {}
    // A parse failure or no recognised parameter gives now plus 10 minutes.
    return now + LINK_UNKNOWN_TTL_MS;
  }

  private static String stripUrlSecrets(String message) {
    if (message == null || message.isEmpty()) return "";
    String s = message.replaceAll("(https?://[^\\s?'\"]+)[?#][^\\s'\"]*", "$1");
    if (s.length() > 280) s = s.substring(0, 277) + "...";
    return s;
  }

  /** Human-readable player error for the JS side, with URL queries stripped. */
  private static String formatPlayerErrorForJs(PlaybackException error) {
    if (error == null) return "player_error";
    // Produces strings such as "code=<n> <name> http=403", or the cause message with its URLs
    // cleaned.
    StringBuilder sb = new StringBuilder("code=").append(error.errorCode);
    String name = error.getErrorCodeName();
    if (name != null && !name.isEmpty()) sb.append(' ').append(name);
    Throwable cause = error.getCause();
    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
      int http = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
      sb.append(" http=").append(http);
    } else if (cause != null) {
      String c = cause.getMessage();
      if (c != null && !c.isEmpty()) sb.append(": ").append(stripUrlSecrets(c));
      else sb.append(": ").append(cause.getClass().getSimpleName());
    } else if (error.getMessage() != null) {
      sb.append(' ').append(stripUrlSecrets(error.getMessage()));
    }
    return sb.toString();
  }

  /**
   * Media problems that retrying will not fix: offline-disallowed items,
   * malformed or unsupported media, missing files, no permission, and HTTP 4xx
   * other than 408/429.
   */
  private static boolean isPermanentError(PlaybackException error) {
    if (error == null) return false;
    // Items refused for offline use are permanent, whatever their error code.
    if (error.getCause() instanceof MediaHeadCache.OfflineNotAllowedException) {
      return true;
    }
    switch (error.errorCode) {
      case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
      case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
      case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
      case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
      case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
        return true;
      case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
        Throwable cause = error.getCause();
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
          int http = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
          // 408/429 are transient; everything else 4xx is permanent.
          return http >= 400 && http < 500 && http != 408 && http != 429;
        }
        return false;
      default:
        // Other codes are permanent only when caused by a FileNotFoundException.
        return error.getCause() instanceof java.io.FileNotFoundException;
    }
  }

  private void applyRepeatMode() {
    // Does nothing until the player exists; ensurePlayer applies the mode then.
    if (player == null) return;
    switch (repeatMode) {
      case "one":
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        break;
      case "all":
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        break;
      default:
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        break;
    }
  }

  /** Builds the MediaItem used for a track. */
  public MediaItem mediaItemFor(Track t) {
    return toMediaItem(t);
  }

  private MediaItem toMediaItem(Track t) {
    MediaMetadata.Builder mb = new MediaMetadata.Builder()
      .setTitle(t.title)
      .setArtist(t.artist)
      .setIsPlayable(true)
      .setIsBrowsable(false);
    if (t.durationMs > 0) {
      mb.setDurationMs(t.durationMs);
    }
    if (!t.artworkUrl.isEmpty()) {
      mb.setArtworkUri(Uri.parse(t.artworkUrl));
    }

    // Local file and content paths are normalised before parsing.
    String urlNorm = normalizeUrl(t.url);
    Uri uri = Uri.parse(urlNorm);
    MediaItem.Builder itemBuilder = new MediaItem.Builder()
      .setUri(uri)
      .setMediaId(t.id.isEmpty() ? t.url : t.id)
      .setMediaMetadata(mb.build());
    // Cache key derived from the track id and URI rather than the raw playback URL.
    if (MediaHeadCache.isNetworkUri(uri)) {
      // Precache uses the same key, so prefetched bytes serve playback.
      itemBuilder.setCustomCacheKey(MediaHeadCache.keyFor(t.id, uri));
    }
    return itemBuilder.build();
  }

  private void scheduleTick() {
    // Restarts the tick, so at most one tick chain is pending.
    main.removeCallbacks(tick);
    main.postDelayed(tick, 500);
  }

  private void emit(String event, @Nullable String message) {
    // Reads the field once, so a listener change during the call cannot cause a null call.
    Listener l = listener;
    if (l == null) return;
    Track t = currentTrack();
    l.onPlayerEvent(
      event,
      positionSec(),
      durationSec(),
      queueIndex(),
      t != null ? t.id : null,
      message,
      null
    );
  }

  private void emitError(PlaybackException error, String message) {
    Listener l = listener;
    if (l == null) return;
    int idx = queueIndex();
    // The error may come from a period other than the current one, such as the next item being
    // loaded; its window index then names the failing track.
    if (error instanceof ExoPlaybackException && player != null) {
      ExoPlaybackException exErr = (ExoPlaybackException) error;
      MediaSource.MediaPeriodId periodId = exErr.mediaPeriodId;
      if (periodId != null) {
        try {
          Timeline tl = player.getCurrentTimeline();
          int periodIndex = tl.getIndexOfPeriod(periodId.periodUid);
          if (periodIndex != C.INDEX_UNSET) {
            Timeline.Period period = tl.getPeriod(periodIndex, new Timeline.Period());
            int windowIndex = period.windowIndex;
            if (windowIndex >= 0 && windowIndex < tracks.size()) idx = windowIndex;
          }
        } catch (Exception ignored) {}
      }
    }
    Track t = (idx >= 0 && idx < tracks.size()) ? tracks.get(idx) : null;
    String url = t != null ? normalizeUrl(t.url) : "";
    // Tells the JS side whether the failing track is a local file or content URI.
    boolean localPlayable = url.startsWith("file:") || url.startsWith("content:");
    l.onPlayerEvent(
      "error",
      positionSec(),
      durationSec(),
      idx,
      t != null ? t.id : null,
      message,
      localPlayable
    );
  }

  static String normalizeUrl(String url) {
    String trimmed = url.trim();
    String marker = "/_capacitor_file_/";
    int markerIndex = trimmed.indexOf(marker);
    if (markerIndex >= 0) {
      String path = trimmed.substring(markerIndex + marker.length());
      try {
        path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
      } catch (Exception ignored) {}
      if (!path.startsWith("/")) path = "/" + path;
      return "file://" + path;
    }
    String contentMarker = "/_capacitor_content_/";
    int contentIndex = trimmed.indexOf(contentMarker);
    if (contentIndex >= 0) {
      String path = trimmed.substring(contentIndex + contentMarker.length());
      try {
        path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
      } catch (Exception ignored) {}
      // A decoded path that is already a content URI is returned as is; otherwise leading slashes
      // are dropped before the scheme is added.
      if (path.startsWith("content://")) return path;
      return "content://" + path.replaceFirst("^/+", "");
    }
    // Raw absolute paths under the usual storage roots get a file scheme; "//" is excluded because
    // it starts a protocol-relative URL.
    if (
      trimmed.startsWith("/") &&
      !trimmed.startsWith("//") &&
      (
        trimmed.startsWith("/storage") ||
        trimmed.startsWith("/data") ||
        trimmed.startsWith("/sdcard") ||
        trimmed.startsWith("/mnt")
      )
    ) {
      return "file://" + trimmed;
    }
    return trimmed;
  }
}
