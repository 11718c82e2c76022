/*
 * Runs the app's background media service: it wraps the shared NativeExoPlayer engine's session
 * player in a Media3 library session, keeps a foreground media notification, and mirrors playback
 * state and metadata into two legacy sessions, Media3's own compat session reached by reflection
 * and a separate MediaSessionCompat. Engine queue changes, player listener events, screen on/off
 * broadcasts and a 250 ms tick while playback is wanted all funnel into pushLockState, which
 * derives a position, a state and a metadata key and publishes them. Artwork is fetched for the
 * current track, cached with its URI and handed to the notification, both sessions and the engine.
 * Car browsers get a browse and search tree, queue resolution and like/shuffle/repeat buttons
 * through CarBrowser, CarSession and CarApi. Async callbacks that touch session state are posted
 * to the main looper through mainHandler first.
 */
package com.teldalia.meloapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.CacheBitmapLoader;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.teldalia.meloapp.MainActivity;
import com.teldalia.meloapp.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Set up once in onCreate, which needs its steps in order because later ones read fields set by
 * earlier ones; onDestroy undoes the wiring.
 */
public class MediaPlaybackService extends MediaLibraryService {

    /**
     * Channel created by ensureChannel on Android O and later; every foreground notification built
     * here posts to it.
     */
    public static final String CHANNEL_ID = "com.teldalia.meloapp.channel.audio";
    /**
     * One notification id shared by startForeground and the Media3 notification provider, so both
     * update the same notification instead of posting two.
     */
    public static final int NOTIF_ID = 4401;
    public static final String ACTION_START = "com.teldalia.meloapp.media.START";
    /**
     * onStartCommand handles this action by stopping the engine and the service without passing
     * the intent to the Media3 superclass.
     */
    public static final String ACTION_STOP = "com.teldalia.meloapp.media.STOP";
    // Controller packages accepted besides system UIDs and this app; any other
    // controller is accepted only when ControllerInfo#isTrusted() (looked up
    // by reflection) reports true.
    private static final Set<String> ALLOWED_CONTROLLER_PACKAGES =
            new HashSet<>(Arrays.asList(
                    "android.media.session.MediaController",
                    "com.android.systemui",
                    "com.android.bluetooth",
                    "com.google.android.projection.gearhead",
                    "com.google.android.wearable.app",
                    "com.google.android.googlequicksearchbox",
                    "com.android.car.media"
            ));

    /**
     * Reflective handle to ControllerInfo#isTrusted, looked up at most once per process; it stays
     * null when the method is absent, and isTrustedController then rejects.
     */
    private static Method controllerIsTrusted;
    /**
     * Set before the lookup runs, so a failed lookup is not retried.
     */
    private static boolean controllerIsTrustedResolved;

    /**
     * Media3 session built in onCreate and released in onDestroy; many methods check it for null
     * because they can run before it exists or after release.
     */
    private MediaLibraryService.MediaLibrarySession librarySession;
    /**
     * Browse ids: MEDIA_ROOT answers onGetItem with the root item, and MEDIA_QUEUE lists the
     * engine's current queue in onGetChildren; the queue listener tells browsers to refetch both.
     */
    static final String MEDIA_ROOT = "root";
    static final String MEDIA_QUEUE = "queue";

    /**
     * Created in onCreate before the session, which wraps it in a CacheBitmapLoader; loadArtwork
     * returns early while it is null.
     */
    private HttpBitmapLoader bitmapLoader;
    /**
     * Bitmap for the current track, meaningful only together with artworkUrl, the URI it came
     * from; the queue listener clears both at once when the track or its artwork URI changes.
     */
    private Bitmap artwork;
    private String artworkUrl = "";
    /**
     * Track id seen by the last queue-change callback, compared there to detect a track switch.
     */
    private String lastNotifiedTrackId = "";

    /**
     * Main-looper handler for all deferred and cross-thread work here; onDestroy clears every
     * message it holds.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Separate MediaSessionCompat whose callback drives the engine; ensureLockSession creates it
     * inactive.
     */
    private MediaSessionCompat lockSession;

    /**
     * Player the lock listener was added to, kept so onDestroy removes the listener from the same
     * instance.
     */
    private Player listenedPlayer;
    /**
     * Metadata key last delivered through Media3's compat session; updated only when that delivery
     * succeeded, so a failed delivery makes the next push resend.
     */
    private String lastCompatMetaKey = "";

    /**
     * One-shot guard for resolveCompatReflection; the reflective handles below stay as that first
     * attempt left them.
     */
    private boolean compatReflectResolved;
    /**
     * Reflective handles into Media3's legacy PlaybackStateCompat builder and the compat session,
     * filled by resolveCompatReflection.
     */
    private Constructor<?> rStateBuilderCtor;
    private Method rStateSetActions;
    private Method rStateSetState;
    private Method rStateSetBuffered;
    private Method rStateBuild;
    private Method rCompatSetActive;
    private Method rCompatSetPlaybackState;
    // MediaMetadataCompat reflection for the Media3-bridge path; one full
    // metadata record (title/artist, display fields, duration and artwork)
    // is built per setMetadata() call.
    private Constructor<?> rMetaBuilderCtor;
    private Method rMetaPutString;
    private Method rMetaPutLong;
    private Method rMetaPutBitmap;
    private Method rMetaBuild;
    private Method rCompatSetMetadata;
    /**
     * Media3's legacy session object found by resolveMedia3SessionCompat, with
     * media3CompatResolved marking that the search ran; a null result after a completed search is
     * final.
     */
    private Object media3SessionCompat;
    private boolean media3CompatResolved;
    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered.
     */
    private boolean screenReceiverRegistered;

    /**
     * Metadata key last set on lockSession, kept apart from lastCompatMetaKey so each session
     * resends on its own schedule.
     */
    private String lastLockMetaKey = "";

    /**
     * Interval of lockTick while the engine wants to play: 250 ms gives four state pushes per
     * second.
     */
    private static final long LOCK_TICK_PLAYING_MS = 250;
    /**
     * Threshold on the raw position: below 250 ms a wanted playback is reported as buffering, and
     * the position is not recorded as a good one.
     */
    private static final long LOCK_POS_STUCK_MS = 250;

    /**
     * Last position and duration seen while really playing past the threshold; pushLockState falls
     * back to them when the engine reports 0.
     */
    private long lastGoodPosMs;
    private long lastGoodDurMs;

    /**
     * True while a lockTick post is pending or running, so syncLockTick does not queue a second
     * chain.
     */
    private boolean lockTickRunning;

    /**
     * Any change of playing, play-when-ready or playback state republishes the lock state and
     * starts or stops the tick.
     */
    private final Player.Listener lockStateListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            onLockPlaybackIntentChanged();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            onLockPlaybackIntentChanged();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            onLockPlaybackIntentChanged();
        }
    };

    /**
     * Self-rescheduling: pushes state, then reposts itself every 250 ms while wantsPlaying() is
     * true; otherwise it clears lockTickRunning so syncLockTick can start a new chain later.
     */
    private final Runnable lockTick = new Runnable() {
        @Override
        public void run() {
            pushLockPlaybackState();
            boolean playing = NativeExoPlayer.get(MediaPlaybackService.this).wantsPlaying();
            if (playing) {
                mainHandler.postDelayed(this, LOCK_TICK_PLAYING_MS);
            } else {
                lockTickRunning = false;
            }
        }
    };

    /**
     * Held as one instance so onLockPlaybackIntentChanged can cancel the pending push with
     * removeCallbacks before posting another.
     */
    private final Runnable deferredLockPush = this::pushLockPlaybackState;

    /**
     * Screen off triggers one posted push. Screen on tells the engine the host is visible, forces
     * a full metadata push, refreshes session extras and the tick, then repeats the state push
     * after 300 and 700 ms and the extras refresh after 500 ms, each reading what the engine
     * reports at that later moment.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mainHandler.post(MediaPlaybackService.this::pushLockPlaybackState);
                return;
            }
            if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) return;
            mainHandler.post(() -> {
                NativeExoPlayer.get(MediaPlaybackService.this).onHostVisible();
                pushLockState(true);
                republishLockState();
                syncLockTick();
            });
            mainHandler.postDelayed(MediaPlaybackService.this::pushLockPlaybackState, 300);
            mainHandler.postDelayed(MediaPlaybackService.this::pushLockPlaybackState, 700);
            mainHandler.postDelayed(MediaPlaybackService.this::republishLockState, 500);
        }
    };

    /**
     * Custom command actions: onConnect grants them to controllers, carButtons attaches them to
     * buttons, and onCustomCommand dispatches on them.
     */
    private static final String CMD_LIKE = "teldalia.car.LIKE";
    private static final String CMD_SHUFFLE = "teldalia.car.SHUFFLE";
    private static final String CMD_REPEAT = "teldalia.car.REPEAT";

    /**
     * Live instance for the static onCarSessionChanged; set in startCar and cleared in stopCar
     * only if it still points at this instance.
     */
    private static MediaPlaybackService running;

    /**
     * Car browse helper, created in startCar and shut down in stopCar; library callbacks treat
     * null as no car browsing.
     */
    private CarBrowser car;
    /**
     * Track ids already checked against the server in onCarTrackChanged; add() returning false
     * blocks repeat checks until onCarSessionChanged clears the set.
     */
    private final Set<String> likeChecked = new HashSet<>();

    /**
     * Repeat or shuffle changes from any source repaint the car buttons on the main thread.
     */
    private final NativeExoPlayer.ModeListener carModeListener = (repeat, shuffle, fromController) ->
            mainHandler.post(this::updateCarButtons);

    /**
     * A track transition posts onCarTrackChanged, which refreshes the like button and may query
     * the track's like state.
     */
    private final Player.Listener carTrackListener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            mainHandler.post(MediaPlaybackService.this::onCarTrackChanged);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before the first foreground notification is posted.
        ensureChannel();
        // The loader must exist before the session builder wraps it and before any loadArtwork
        // call, which returns early without it.
        bitmapLoader = new HttpBitmapLoader(this);
        // The lock session is created early so buildForegroundNotification has its token to fall
        // back on while librarySession is null.
        ensureLockSession();
        NativeExoPlayer engine = NativeExoPlayer.get(this);
        Player player = engine.getSessionPlayer();

        // Tapping the session opens MainActivity; SINGLE_TOP reuses an instance already on top
        // instead of stacking another.
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi =
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Media3's periodic position updates are turned off; this service's own 250 ms tick
        // publishes positions into the legacy sessions while playback is wanted.
        librarySession = new MediaLibraryService.MediaLibrarySession.Builder(this, player, new LibraryCallback())
                .setId("teldalia")
                .setSessionActivity(openPi)
                .setPeriodicPositionUpdateEnabled(false)
                .setBitmapLoader(new CacheBitmapLoader(bitmapLoader))
                .build();
        // The engine is told only after the session exists.
        engine.onSessionAttached();
        // startCar needs librarySession set, because updateCarButtons returns early without it.
        startCar();

        // Media3 asks this provider for its notification: it starts an artwork load that reports
        // back through the callback once a bitmap arrives, and meanwhile returns a notification
        // built from what is known now.
        setMediaNotificationProvider(new MediaNotification.Provider() {
            @Override
            public MediaNotification createNotification(
                    MediaSession session,
                    ImmutableList<CommandButton> customLayout,
                    MediaNotification.ActionFactory actionFactory,
                    Callback onNotificationChangedCallback) {
                loadArtwork(onNotificationChangedCallback);
                return new MediaNotification(NOTIF_ID, buildForegroundNotification());
            }

            @Override
            public boolean handleCustomCommand(MediaSession session, String action, Bundle extras) {
                return false;
            }
        });

        // On every engine queue change: browsers are told to refetch the root and the queue,
        // artwork is reset on a track switch, the lock state and foreground notification are
        // refreshed, a second push runs 200 ms later, the tick is synced and an artwork load
        // starts.
        engine.setQueueChangedListener(() -> {
            if (librarySession == null) return;
            // Child count hint for the queue node, at least 1, so an empty queue still reports 1.
            int n = Math.max(1, NativeExoPlayer.get(this).queueSize());
            librarySession.notifyChildrenChanged(MEDIA_ROOT, 1, null);
            librarySession.notifyChildrenChanged(MEDIA_QUEUE, n, null);

            NativeExoPlayer.Track t = NativeExoPlayer.get(this).currentTrack();
            // The cached artwork is dropped when there is no track, the track's artwork URI
            // differs, or the track id changed. This comparison must run before
            // lastNotifiedTrackId is updated on the next line.
            if (t == null || !artworkUri(t).equals(artworkUrl) || !t.id.equals(lastNotifiedTrackId)) {
                artwork = null;
                artworkUrl = "";
            }
            lastNotifiedTrackId = t != null ? t.id : "";
            republishLockState();
            pushLockPlaybackState();
            enterForeground();
            mainHandler.postDelayed(this::pushLockPlaybackState, 200);
            syncLockTick();
            // Runs after the artwork reset above, so a new track fetches fresh artwork instead of
            // matching the old cache.
            loadArtwork(null);
        });

        // Goes foreground during creation, whether or not a track or artwork is known yet.
        enterForeground();
        registerScreenReceiver();
        // The listener goes on the same player object the session wraps and is remembered for
        // removal in onDestroy.
        listenedPlayer = player;
        player.addListener(lockStateListener);
        pushLockPlaybackState();
        syncLockTick();
        // Artwork is requested now and again after 400 ms and 1200 ms; each retry returns at once
        // when the cache already matches, and otherwise picks up a track that appeared after
        // creation.
        loadArtwork(null);
        mainHandler.postDelayed(() -> loadArtwork(null), 400);
        mainHandler.postDelayed(() -> loadArtwork(null), 1200);
    }

    @Override
    public MediaLibraryService.MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Returning null refuses the connection for a controller that fails isAllowedController.
        if (!isAllowedController(controllerInfo)) {
            Log.w("TeldaliaPlay", "reject media controller " + controllerInfo.getPackageName());
            return null;
        }
        return librarySession;
    }

    /**
     * Checks in order: own UID or a system UID, then this package or the allowlist, then the
     * reflective isTrusted flag. Android gives each user a block of 100000 UIDs, so uid % 100000
     * is the per-user app id, and ids below 10000 belong to system processes. Example: uid 1000
     * gives app 1000 and is accepted; uid 1010123 gives app 10123 and falls through to the package
     * checks. A negative uid yields -1 and skips the system test.
     */
    private boolean isAllowedController(MediaSession.ControllerInfo info) {
        if (info == null) return false;
        int uid = info.getUid();
        int app = uid >= 0 ? (uid % 100000) : -1;
        if (uid == android.os.Process.myUid() || (app >= 0 && app < 10000)) return true;
        String pkg = info.getPackageName();
        if (getPackageName().equals(pkg) || ALLOWED_CONTROLLER_PACKAGES.contains(pkg)) return true;
        return isTrustedController(info);
    }

    /**
     * Resolves isTrusted once and caches the Method in static fields; a missing method, a failed
     * call or a non-Boolean result all count as untrusted.
     */
    private static boolean isTrustedController(MediaSession.ControllerInfo info) {
        if (!controllerIsTrustedResolved) {
            controllerIsTrustedResolved = true;
            try {
                controllerIsTrusted = MediaSession.ControllerInfo.class.getMethod("isTrusted");
            } catch (Exception e) {
                controllerIsTrusted = null;
            }
        }
        if (controllerIsTrusted == null) return false;
        try {
            Object v = controllerIsTrusted.invoke(info);
            return Boolean.TRUE.equals(v);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pushes now and again 150 ms later; removing the pending deferredLockPush first means a burst
     * of listener events leaves only one delayed push queued, timed from the last event.
     */
    private void onLockPlaybackIntentChanged() {
        pushLockPlaybackState();
        mainHandler.removeCallbacks(deferredLockPush);
        mainHandler.postDelayed(deferredLockPush, 150);
        syncLockTick();
    }

    /**
     * Starts the tick chain when playback is wanted and none is running, and cancels it when
     * playback is no longer wanted; the first tick fires 250 ms after starting.
     */
    private void syncLockTick() {
        boolean playing = NativeExoPlayer.get(this).wantsPlaying();
        if (playing) {
            if (!lockTickRunning) {
                lockTickRunning = true;
                mainHandler.postDelayed(lockTick, LOCK_TICK_PLAYING_MS);
            }
            return;
        }
        if (lockTickRunning) {
            mainHandler.removeCallbacks(lockTick);
            lockTickRunning = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            NativeExoPlayer.get(this).stopPlayback();
            pauseAllPlayersAndStopSelf();
            return START_NOT_STICKY;
        }
        int result = super.onStartCommand(intent, flags, startId);
        mainHandler.post(() -> {
            loadArtwork(null);
            syncLockTick();
        });
        return result;
    }

    /**
     * Only Android O and later use channels; low importance keeps the notification silent. Android
     * treats creating a channel with an existing id as an update, so each onCreate may call this.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Audio playback",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Teldalia player");
            ch.setShowBadge(false);
            NotificationManager mgr = getSystemService(NotificationManager.class);
            if (mgr != null) mgr.createNotificationChannel(ch);
        }
    }

    /**
     * Publishes session extras holding the current elapsedRealtime under teldalia_pos; the value
     * differs on every call, so each call hands controllers a changed extras bundle. Failures are
     * ignored.
     */
    private void republishLockState() {
        if (librarySession == null) return;
        try {
            Bundle extras = new Bundle();
            extras.putLong("teldalia_pos", SystemClock.elapsedRealtime());
            librarySession.setSessionExtras(extras);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns if the session already exists. The callback maps each transport command onto the
     * engine and pushes the resulting state at once, so the lock session reflects the change
     * without waiting for a listener or the tick.
     */
    private void ensureLockSession() {
        if (lockSession != null) return;
        lockSession = new MediaSessionCompat(this, "teldalia_lock");
        lockSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        lockSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        lockSession.setSessionActivity(PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        lockSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                NativeExoPlayer.get(MediaPlaybackService.this).resume();
                pushLockPlaybackState();
            }

            @Override
            public void onPause() {
                NativeExoPlayer.get(MediaPlaybackService.this).pause();
                pushLockPlaybackState();
            }

            @Override
            public void onSkipToNext() {
                NativeExoPlayer.get(MediaPlaybackService.this).skipNext(true);
                pushLockPlaybackState();
            }

            @Override
            public void onSkipToPrevious() {
                NativeExoPlayer.get(MediaPlaybackService.this).skipPrevious(true, true);
                pushLockPlaybackState();
            }

            @Override
            public void onSeekTo(long posMs) {
                NativeExoPlayer.get(MediaPlaybackService.this).seek(posMs);
                pushLockPlaybackState();
            }

            @Override
            public void onStop() {
                NativeExoPlayer.get(MediaPlaybackService.this).pause();
                pushLockPlaybackState();
            }
        });
        // The session is left inactive after setup.
        lockSession.setActive(false);
    }

    /**
     * Routine push that resends metadata only when the track key changed.
     */
    private void pushLockPlaybackState() {
        pushLockState(false);
    }

    // Pushes state + metadata to Media3's legacy session and to the lock-screen
    // MediaSessionCompat. forceMetadata re-sends the full metadata set even
    // when the track key is unchanged.
    private void pushLockState(boolean forceMetadata) {
        NativeExoPlayer engine = NativeExoPlayer.get(this);
        boolean playing = engine.wantsPlaying();
        boolean live = engine.isPlaying();
        // The engine reports seconds; they are converted to milliseconds by truncation and clamped
        // at 0, so 12.3456 s becomes 12345 ms and a negative value becomes 0.
        long rawPos = Math.max(0, (long) (engine.positionSec() * 1000));
        long rawDur = Math.max(0, (long) (engine.durationSec() * 1000));
        // A position is recorded as good only while the engine is really playing, knows the
        // duration and is at least 250 ms in; a known duration is remembered even when the
        // position is not.
        if (live && rawDur > 0 && rawPos >= LOCK_POS_STUCK_MS) {
            lastGoodPosMs = rawPos;
            lastGoodDurMs = rawDur;
        } else if (rawDur > 0) {
            lastGoodDurMs = rawDur;
        }
        // Falls back to the last known duration when the engine reports 0.
        long durMs = rawDur > 0 ? rawDur : lastGoodDurMs;
        long posMs;
        int state;
        float speed;
        // Example: wanted and live at 42000 ms gives PLAYING at 42000. Wanted but live at 100 ms,
        // or wanted and not live, gives BUFFERING at the last good position, or at max(1, rawPos)
        // when there is none. Not wanted gives PAUSED at the larger of the raw and last good
        // positions with speed 0, so a pause that reports 0 still shows where it stopped.
        if (playing && live && rawPos >= LOCK_POS_STUCK_MS) {
            posMs = rawPos;
            state = PlaybackStateCompat.STATE_PLAYING;
            speed = 1f;
        } else if (playing) {
            posMs = lastGoodPosMs > 0 ? lastGoodPosMs : Math.max(1, rawPos);
            state = PlaybackStateCompat.STATE_BUFFERING;
            speed = 1f;
        } else {
            posMs = Math.max(rawPos, lastGoodPosMs);
            state = PlaybackStateCompat.STATE_PAUSED;
            speed = 0f;
        }

        // The same actions, seek included, are advertised on both legacy sessions.
        long actionsMask =
                PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO;

        NativeExoPlayer.Track track = engine.currentTrack();
        // Duration placed in metadata: the engine or remembered duration, or the track's own
        // durationMs when both are 0; 0 without a track.
        long trackDur = track == null ? 0 : (durMs > 0 ? durMs : track.durationMs);

        // Metadata identity: id, title, artist, duration and the artwork object's identity hash,
        // so new artwork changes the key even for the same track. Example: id a1 with duration
        // 180000 and no artwork ends in a1|title|artist|180000|0.
        String key = track == null ? "" : track.id + "|" + track.title + "|" + track.artist + "|" + trackDur + "|"
                + (artwork != null ? System.identityHashCode(artwork) : 0);
        // Without a track nothing counts as changed, so only state is pushed.
        boolean changed = track != null && (forceMetadata || !key.equals(lastCompatMetaKey));

        // The track is passed only when metadata must be sent; null tells the Media3 path to push
        // state alone.
        boolean media3 = pushMedia3CompatState(state, posMs, speed, actionsMask, durMs, changed ? track : null,
                trackDur);
        // The key is stored only when the Media3 push reports success, so a failed or skipped
        // metadata write is retried on the next push.
        if (changed && media3) lastCompatMetaKey = key;

        MediaSessionCompat ms = lockSession;
        if (ms == null) return;
        try {
            // Buffered position runs up to 30 s ahead, capped at the duration: position 200000
            // with duration 210000 gives 210000; with no duration it equals the position.
            ms.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(actionsMask)
                    .setState(state, posMs, speed, SystemClock.elapsedRealtime())
                    .setBufferedPosition(Math.max(posMs, durMs > 0 ? Math.min(durMs, posMs + 30000) : posMs))
                    .build());
            // This session keeps its own key, so it resends whenever its last delivered metadata
            // differs, independent of the Media3 path.
            if (track != null && (forceMetadata || !key.equals(lastLockMetaKey))) {
                android.support.v4.media.MediaMetadataCompat.Builder b =
                        new android.support.v4.media.MediaMetadataCompat.Builder()
                                .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                                .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                                .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.title)
                                .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.artist)
                                .putLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION, trackDur);
                // Artwork fills album art and display icon here; the Media3 path also sets ART.
                if (artwork != null) {
                    b.putBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
                    b.putBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork);
                }
                ms.setMetadata(b.build());
                lastLockMetaKey = key;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves Media3's legacy PlaybackStateCompat builder and the session's setActive and
     * setPlaybackState once, against the class of the first session passed in. A failure in the
     * state part disables this path for the life of the service; a failure in the metadata part
     * only leaves rCompatSetMetadata null, so state still flows while metadata pushes report
     * failure.
     */
    private boolean resolveCompatReflection(Object sessionCompat) {
        // Later calls answer from the cached outcome: usable exactly when setPlaybackState was
        // found.
        if (compatReflectResolved) return rCompatSetPlaybackState != null;
        compatReflectResolved = true;
        try {
            Class<?> stateCompatCls = Class.forName("androidx.media3.session.legacy.PlaybackStateCompat");
            Class<?> stateBuilderCls = Class.forName("androidx.media3.session.legacy.PlaybackStateCompat$Builder");
            rStateBuilderCtor = stateBuilderCls.getConstructor();
            rStateSetActions = stateBuilderCls.getMethod("setActions", long.class);
            rStateSetState = stateBuilderCls.getMethod("setState", int.class, long.class, float.class, long.class);
            rStateSetBuffered = stateBuilderCls.getMethod("setBufferedPosition", long.class);
            rStateBuild = stateBuilderCls.getMethod("build");
            rCompatSetActive = sessionCompat.getClass().getMethod("setActive", boolean.class);
            rCompatSetPlaybackState = sessionCompat.getClass().getMethod("setPlaybackState", stateCompatCls);
        } catch (Exception e) {
            rCompatSetPlaybackState = null;
            return false;
        }
        try {
            Class<?> metaCls = Class.forName("androidx.media3.session.legacy.MediaMetadataCompat");
            Class<?> metaBuilderCls = Class.forName("androidx.media3.session.legacy.MediaMetadataCompat$Builder");
            rMetaBuilderCtor = metaBuilderCls.getConstructor();
            rMetaPutString = metaBuilderCls.getMethod("putString", String.class, String.class);
            rMetaPutLong = metaBuilderCls.getMethod("putLong", String.class, long.class);
            rMetaPutBitmap = metaBuilderCls.getMethod("putBitmap", String.class, Bitmap.class);
            rMetaBuild = metaBuilderCls.getMethod("build");
            rCompatSetMetadata = sessionCompat.getClass().getMethod("setMetadata", metaCls);
        } catch (Exception e) {
            rCompatSetMetadata = null;
        }
        return true;
    }

    // Publishes state (and metadata, when track != null) through the legacy
    // MediaSessionCompat hosted by Media3, reached by reflection. Returns false
    // when the reflection path is missing or the metadata could not be set.
    private boolean pushMedia3CompatState(int state, long posMs, float speed, long actionsMask,
                                          long durMs, NativeExoPlayer.Track track, long trackDur) {
        Object mediaSessionCompat = resolveMedia3SessionCompat();
        if (mediaSessionCompat == null) return false;
        if (!resolveCompatReflection(mediaSessionCompat)) return false;
        try {
            Object sb = rStateBuilderCtor.newInstance();
            rStateSetActions.invoke(sb, actionsMask);
            rStateSetState.invoke(sb, state, posMs, speed, SystemClock.elapsedRealtime());
            rStateSetBuffered.invoke(sb, Math.max(posMs, durMs > 0 ? Math.min(durMs, posMs + 30000) : posMs));
            Object compatState = rStateBuild.invoke(sb);
            rCompatSetPlaybackState.invoke(mediaSessionCompat, compatState);
            boolean metaOk = true;
            // Metadata needs both a track and a resolved setMetadata; a track without the method
            // makes the call return false so the caller keeps its key unchanged.
            if (track != null && rCompatSetMetadata != null) {
                Object mb = rMetaBuilderCtor.newInstance();
                rMetaPutString.invoke(mb, "android.media.metadata.TITLE", track.title);
                rMetaPutString.invoke(mb, "android.media.metadata.ARTIST", track.artist);
                rMetaPutString.invoke(mb, "android.media.metadata.DISPLAY_TITLE", track.title);
                rMetaPutString.invoke(mb, "android.media.metadata.DISPLAY_SUBTITLE", track.artist);
                rMetaPutLong.invoke(mb, "android.media.metadata.DURATION", trackDur);
                if (artwork != null) {
                    rMetaPutBitmap.invoke(mb, "android.media.metadata.ALBUM_ART", artwork);
                    rMetaPutBitmap.invoke(mb, "android.media.metadata.DISPLAY_ICON", artwork);
                    rMetaPutBitmap.invoke(mb, "android.media.metadata.ART", artwork);
                }
                Object compatMeta = rMetaBuild.invoke(mb);
                rCompatSetMetadata.invoke(mediaSessionCompat, compatMeta);
            } else if (track != null) {
                metaOk = false;
            }
            // The session is marked active on every push that gets this far.
            rCompatSetActive.invoke(mediaSessionCompat, true);
            return metaOk;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds Media3's internal legacy session by trying, in order, getSessionCompat on the session,
     * getSessionCompat on its getImpl() result, then getSessionCompat on that impl's
     * sessionLegacyStub field. The first search outcome, null or not, is cached for the service's
     * lifetime; only a call made while librarySession is null returns without marking the search
     * done.
     */
    private Object resolveMedia3SessionCompat() {
        if (media3SessionCompat != null) return media3SessionCompat;
        if (media3CompatResolved) return null;
        MediaLibrarySession session = librarySession;
        if (session == null) return null;
        try {
            Object msc = invokeDeclaredOnHierarchy(session, "getSessionCompat");
            if (msc == null) {
                Object impl = invokeDeclaredOnHierarchy(session, "getImpl");
                if (impl != null) {
                    msc = invokeDeclaredOnHierarchy(impl, "getSessionCompat");
                    if (msc == null) {
                        Object stub = readFieldOnHierarchy(impl, "sessionLegacyStub");
                        if (stub != null) msc = invokeDeclaredOnHierarchy(stub, "getSessionCompat");
                    }
                }
            }
            media3SessionCompat = msc;
            media3CompatResolved = true;
            return msc;
        } catch (Exception e) {
            media3CompatResolved = true;
            return null;
        }
    }

    /**
     * Walks from the runtime class up through its superclasses and calls the first no-argument
     * method with this name, private ones included. A class without it moves the search up; any
     * other failure, such as the call throwing, ends the search with null, and a method that
     * returns null also yields null.
     */
    private static Object invokeDeclaredOnHierarchy(Object target, String name) {
        if (target == null) return null;
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Method m = cls.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (NoSuchMethodException ignored) {
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same walk as invokeDeclaredOnHierarchy, reading the first declared field with this name
     * instead of calling a method.
     */
    private static Object readFieldOnHierarchy(Object target, String name) {
        if (target == null) return null;
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Screen on and off can only be received by a receiver registered at runtime; on Android 13
     * and later registration must state an export flag.
     */
    private void registerScreenReceiver() {
        if (screenReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
        screenReceiverRegistered = true;
    }

    /**
     * Unregister errors are swallowed and the flag is cleared regardless, so a second call does
     * nothing.
     */
    private void unregisterScreenReceiver() {
        if (!screenReceiverRegistered) return;
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        screenReceiverRegistered = false;
    }

    /**
     * Rebuilds the notification from current state and posts it as the foreground notification,
     * with the media playback service type on Android Q and later. Exceptions, such as a refused
     * foreground start, are swallowed so callers carry on.
     */
    private void enterForeground() {
        try {
            Notification n = buildForegroundNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception ignored) {
        }
    }

    private Notification buildForegroundNotification() {
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi =
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_teldalia)
                .setContentTitle("Teldalia")
                .setContentIntent(openPi)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false);

        // The Media3 compat token is preferred; the lock session's token is used only before the
        // library session exists or after it is released.
        if (librarySession != null) {
            b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(librarySession.getSessionCompatToken()));
        } else if (lockSession != null) {
            b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(lockSession.getSessionToken()));
        }

        // With a track its title and artist replace the fixed title; the cached artwork, if any,
        // becomes the large icon.
        NativeExoPlayer.Track t = NativeExoPlayer.get(this).currentTrack();
        if (t != null) {
            b.setContentTitle(t.title);
            b.setContentText(t.artist);
        }
        if (artwork != null) {
            b.setLargeIcon(artwork);
        }
        return b.build();
    }

    /**
     * Where a track's artwork is loaded from, and the key it is held under: the track URL itself
     * for local content: and file: tracks, else artworkUrl, which may be empty.
     */
    private static String artworkUri(NativeExoPlayer.Track t) {
        return t.url.startsWith("content:") || t.url.startsWith("file:") ? t.url : t.artworkUrl;
    }

    /**
     * Fetches artwork for the current track unless it is already cached for the same URI,
     * delivering the result on the main thread through mainHandler::post. Without a track it only
     * refreshes the notification; with an empty URI it refreshes the lock state and the
     * notification.
     */
    private void loadArtwork(MediaNotification.Provider.Callback notificationCallback) {
        if (bitmapLoader == null) return;
        NativeExoPlayer.Track t = NativeExoPlayer.get(this).currentTrack();
        if (t == null) {
            enterForeground();
            return;
        }
        String uri = artworkUri(t);
        if (uri.isEmpty()) {
            pushLockPlaybackState();
            enterForeground();
            return;
        }
        // Cache hit needs both the URI and a bitmap, so a URI left without a bitmap still
        // refetches.
        if (uri.equals(artworkUrl) && artwork != null) {
            return;
        }
        // Captured now so the listener can tell whether the track changed while the fetch ran.
        String targetUri = uri;
        String targetTrackId = t.id;
        Log.w("TeldaliaArt", "fetch start id=" + targetTrackId + " url=" + targetUri);
        ListenableFuture<Bitmap> future =
                bitmapLoader.loadBitmap(Uri.parse(targetUri));
        future.addListener(
                () -> {
                    try {
                        Bitmap bmp = future.get();
                        // A null or zero-sized bitmap is treated as no artwork and leaves the
                        // existing cache as it was.
                        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                            Log.w("TeldaliaArt", "empty bitmap " + targetUri);
                            pushLockPlaybackState();
                            enterForeground();
                            return;
                        }
                        NativeExoPlayer.Track cur = NativeExoPlayer.get(MediaPlaybackService.this).currentTrack();
                        // A result for a track that is no longer current is discarded without
                        // touching the cache.
                        if (cur == null || !targetTrackId.equals(cur.id)) {
                            return;
                        }
                        // Storing the bitmap changes the identity part of the metadata key, so the
                        // push below resends metadata with art to both sessions.
                        artwork = bmp;
                        artworkUrl = targetUri;
                        // A JPEG copy at quality 85 is handed to the engine under the fetched
                        // track's id.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        NativeExoPlayer.get(MediaPlaybackService.this).attachArtwork(targetTrackId, out.toByteArray());
                        pushLockPlaybackState();
                        enterForeground();
                        // When the load came from the notification provider, Media3 gets the
                        // rebuilt notification through its callback.
                        if (notificationCallback != null && librarySession != null) {
                            notificationCallback.onNotificationChanged(new MediaNotification(NOTIF_ID, buildForegroundNotification()));
                        }
                        Log.w("TeldaliaArt", "ok " + targetUri + " " + bmp.getWidth() + "x" + bmp.getHeight());
                    } catch (Exception e) {
                        Log.w("TeldaliaArt", "artwork failed " + targetUri, e);
                        pushLockPlaybackState();
                        enterForeground();
                    }
                },
                mainHandler::post);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!isPlaybackOngoing()) {
            NativeExoPlayer.get(this).stopPlayback();
            MediaPlaybackPlugin.emit("stop");
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Pending ticks, deferred pushes and every other queued post (artwork loads, screen-on
        // refreshes) are cancelled and the player listener is removed before the sessions are
        // released. Queued work then cannot touch a released session.
        mainHandler.removeCallbacksAndMessages(null);
        lockTickRunning = false;
        if (listenedPlayer != null) {
            listenedPlayer.removeListener(lockStateListener);
            listenedPlayer = null;
        }
        unregisterScreenReceiver();
        // Car listeners come off before the sessions are released.
        stopCar();
        // Clearing the queue listener keeps the engine from calling back into this destroyed
        // service.
        NativeExoPlayer.get(this).setQueueChangedListener(null);
        if (lockSession != null) {
            try {
                lockSession.setActive(false);
                lockSession.release();
            } catch (Exception ignored) {
            }
            lockSession = null;
        }
        // The Media3 session is released after the lock session and before the superclass
        // teardown.
        if (librarySession != null) {
            librarySession.release();
            librarySession = null;
        }
        super.onDestroy();
    }

    // --- Android Auto / car ---

    // Called when the car account session changes: drops the cached browse
    // data and like checks, tells connected hosts to re-fetch the root and
    // refreshes the custom buttons.
    static void onCarSessionChanged() {
        // Reads the static instance once; with no service running there is nothing to refresh.
        MediaPlaybackService s = running;
        if (s == null) return;
        // Posted so the clearing runs on the main thread with the rest of the car state.
        s.mainHandler.post(() -> {
            if (s.car != null) s.car.clear();
            s.likeChecked.clear();
            MediaLibrarySession session = s.librarySession;
            if (session != null) {
                session.notifyChildrenChanged(MEDIA_ROOT, 4, null);
            }
            s.updateCarButtons();
        });
    }

    /**
     * Registers this instance as running and hooks the engine's mode listener and the session
     * player's track listener; stopCar removes exactly these.
     */
    private void startCar() {
        running = this;
        car = new CarBrowser(this);
        NativeExoPlayer engine = NativeExoPlayer.get(this);
        engine.addModeListener(carModeListener);
        engine.getSessionPlayer().addListener(carTrackListener);
        updateCarButtons();
    }

    private void stopCar() {
        NativeExoPlayer engine = NativeExoPlayer.get(this);
        engine.removeModeListener(carModeListener);
        engine.getSessionPlayer().removeListener(carTrackListener);
        if (car != null) car.shutdown();
        car = null;
        if (running == this) running = null;
    }

    /**
     * Picks the alternative label strings in carButtons when CarSession reports that setting.
     */
    private boolean persian() {
        return CarSession.persian(this);
    }

    // Custom like, shuffle and repeat buttons shown alongside the system
    // transport controls. The like button is enabled only for a signed-in
    // user with a current track.
    private List<CommandButton> carButtons() {
        NativeExoPlayer engine = NativeExoPlayer.get(this);
        NativeExoPlayer.Track t = engine.currentTrack();
        boolean liked = t != null && MediaHeadCache.isLiked(this, t.id);
        boolean canLike = t != null && !t.id.isEmpty() && CarSession.signedIn(this);
        String repeat = engine.repeatModeName();
        boolean shuffle = engine.shuffleEnabled();

        List<CommandButton> buttons = new ArrayList<>();
        buttons.add(new CommandButton.Builder(liked ? CommandButton.ICON_HEART_FILLED : CommandButton.ICON_HEART_UNFILLED)
                .setDisplayName(liked
                        ? (persian() ? "\u0628\u0631\u062f\u0627\u0634\u062a\u0646 \u067e\u0633\u0646\u062f" : "Unlike")
                        : (persian() ? "\u067e\u0633\u0646\u062f\u06cc\u062f\u0646" : "Like"))
                .setSessionCommand(new SessionCommand(CMD_LIKE, Bundle.EMPTY))
                .setEnabled(canLike).build());
        buttons.add(new CommandButton.Builder(shuffle ? CommandButton.ICON_SHUFFLE_ON : CommandButton.ICON_SHUFFLE_OFF)
                .setDisplayName(persian() ? "\u067e\u062e\u0634 \u062a\u0635\u0627\u062f\u0641\u06cc" : "Shuffle")
                .setSessionCommand(new SessionCommand(CMD_SHUFFLE, Bundle.EMPTY)).build());
        // Repeat names map to icons: one to repeat-one, all to repeat-all, anything else to off.
        int repeatIcon = "one".equals(repeat) ? CommandButton.ICON_REPEAT_ONE
                : "all".equals(repeat) ? CommandButton.ICON_REPEAT_ALL : CommandButton.ICON_REPEAT_OFF;
        buttons.add(new CommandButton.Builder(repeatIcon)
                .setDisplayName(persian() ? "\u062a\u06a9\u0631\u0627\u0631" : "Repeat")
                .setSessionCommand(new SessionCommand(CMD_REPEAT, Bundle.EMPTY)).build());
        return buttons;
    }

    /**
     * Replaces the session's custom layout with freshly built buttons; errors are logged, not
     * thrown, because this runs from listeners and posted tasks.
     */
    private void updateCarButtons() {
        MediaLibrarySession s = librarySession;
        if (s == null) return;
        try {
            s.setCustomLayout(carButtons());
        } catch (Exception e) {
            Log.w("TeldaliaCar", "buttons: " + e.getMessage());
        }
    }

    /**
     * Refreshes the buttons, then, for a signed-in user on a track with an id that is not liked
     * locally and not yet checked, asks the server on the car executor whether it is liked.
     * likeChecked.add is last in the guard, so an id is recorded only when every other condition
     * passed. A positive answer marks the track liked and repaints on the main thread; a negative
     * or failed check changes nothing and is not retried.
     */
    private void onCarTrackChanged() {
        updateCarButtons();
        NativeExoPlayer.Track t = NativeExoPlayer.get(this).currentTrack();
        CarBrowser c = car;
        if (t == null || t.id.isEmpty() || c == null || !CarSession.signedIn(this)
                || MediaHeadCache.isLiked(this, t.id) || !likeChecked.add(t.id)) return;
        String id = t.id;
        c.execute(() -> {
            try {
                // The id is URL-encoded into the query, and the response is read as a list of
                // liked ids.
                JSONArray r = CarApi.list(CarApi.get(this, "song/like/check?songsIds=" + Uri.encode(id)));
                for (int i = 0; i < r.length(); i++) {
                    if (id.equals(r.optString(i))) {
                        MediaHeadCache.setLiked(this, Collections.singletonList(id), true, false);
                        mainHandler.post(this::updateCarButtons);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    // Toggle the like on whatever is playing. Optimistic: flip the shared
    // cache and the heart icon now, sync in the background, revert on failure.
    // A successful change is reported to the app through emitCarLike.
    private void toggleCarLike() {
        NativeExoPlayer.Track t = NativeExoPlayer.get(this).currentTrack();
        CarBrowser c = car;
        if (t == null || t.id.isEmpty() || c == null) return;
        String id = t.id;
        // The new state is captured once so the background call and any revert use the same value.
        boolean now = !MediaHeadCache.isLiked(this, id);
        MediaHeadCache.setLiked(this, Collections.singletonList(id), now, false);
        updateCarButtons();
        c.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("songId", id);
                // Posts to the like or unlike endpoint per the new state; any exception, including
                // a failed request, restores the previous cache value and repaints on the main
                // thread.
                CarApi.post(this, now ? "song/like" : "song/unlike", body);
                MediaPlaybackPlugin.emitCarLike(id, now);
            } catch (Exception e) {
                MediaHeadCache.setLiked(this, Collections.singletonList(id), !now, false);
                mainHandler.post(this::updateCarButtons);
            }
        });
    }

    // Builds a loadable MediaItems result from a resolved queue record.
    private MediaSession.MediaItemsWithStartPosition queueItems(CarBrowser.Queue q, long startPosMs) {
        NativeExoPlayer engine = NativeExoPlayer.get(this);
        List<MediaItem> items = new ArrayList<>(q.tracks.size());
        for (NativeExoPlayer.Track t : q.tracks) items.add(engine.mediaItemFor(t));
        return new MediaSession.MediaItemsWithStartPosition(items, q.index, startPosMs);
    }

    // --- MediaLibrarySession callback ---

    /** Pages a full child list per the client's requested page window; a
     *  non-positive or unlimited page size returns the whole list. */
    private static ImmutableList<MediaItem> pageOf(List<MediaItem> all, int page, int pageSize) {
        int from = 0;
        int to = all.size();
        // Example: 25 items, page 2, size 10 gives from 20 and to 25; page 3 gives from 25, to 25
        // and an empty list. Products are computed in long so a large page times pageSize cannot
        // overflow int, and a negative page yields an empty slice.
        if (pageSize > 0 && pageSize < Integer.MAX_VALUE) {
            from = (int) Math.min((long) page * pageSize, all.size());
            to = (int) Math.min((long) from + pageSize, all.size());
        }
        return ImmutableList.copyOf(all.subList(Math.max(0, from), Math.max(from, to)));
    }

    /**
     * Media3 callback for the library session: answers that are local come back as immediate
     * futures, and answers from CarBrowser are transformed on the main thread when they complete.
     */
    private final class LibraryCallback implements MediaLibrarySession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                    .buildUpon()
                    .add(new SessionCommand(CMD_LIKE, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_SHUFFLE, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_REPEAT, Bundle.EMPTY))
                    .build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands)
                    .setCustomLayout(carButtons())
                    .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                                                               MediaSession.ControllerInfo controller,
                                                               SessionCommand command, Bundle args) {
            NativeExoPlayer engine = NativeExoPlayer.get(MediaPlaybackService.this);
            // Shuffle flips the current flag; repeat cycles none to all to one to none, and any
            // other name goes back to none. Unknown actions return RESULT_ERROR_NOT_SUPPORTED.
            switch (command.customAction) {
                case CMD_LIKE:
                    toggleCarLike();
                    break;
                case CMD_SHUFFLE:
                    engine.setShuffle(!engine.shuffleEnabled(), true);
                    break;
                case CMD_REPEAT: {
                    String m = engine.repeatModeName();
                    engine.setRepeatFromController("none".equals(m) ? "all" : "all".equals(m) ? "one" : "none");
                    break;
                }
                default:
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
            }
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                @Nullable MediaLibraryService.LibraryParams params) {
            // The car browser's root when available, else a plain browsable, non-playable root;
            // both carry CarBrowser's root extras.
            MediaItem root = car != null ? car.root()
                    : new MediaItem.Builder().setMediaId(MEDIA_ROOT)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle("Teldalia").setIsBrowsable(true).setIsPlayable(false).build())
                    .build();
            return Futures.immediateFuture(LibraryResult.ofItem(root,
                    new MediaLibraryService.LibraryParams.Builder()
                            .setExtras(CarBrowser.rootExtras()).build()));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String parentId,
                int page,
                int pageSize,
                @Nullable MediaLibraryService.LibraryParams params) {
            // Queue requests are answered from the engine's current items; with no car browser any
            // other parent yields an empty list. Other parents are loaded by CarBrowser and paged
            // when its future completes.
            if (MEDIA_QUEUE.equals(parentId) || car == null) {
                List<MediaItem> items = MEDIA_QUEUE.equals(parentId)
                        ? NativeExoPlayer.get(MediaPlaybackService.this).currentMediaItems()
                        : new ArrayList<>();
                return Futures.immediateFuture(LibraryResult.ofItemList(pageOf(items, page, pageSize), params));
            }
            ListenableFuture<List<MediaItem>> future = car.children(parentId);
            return Futures.transform(future,
                    items -> LibraryResult.ofItemList(pageOf(items, page, pageSize), params),
                    mainHandler::post);
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String query,
                @Nullable MediaLibraryService.LibraryParams params) {
            // Acknowledges at once and starts the search; when it completes the browser is told
            // the result count, with a failed search reported as 0 results.
            if (car == null) return Futures.immediateFuture(LibraryResult.ofVoid(params));
            ListenableFuture<List<MediaItem>> future = car.search(query, true);
            Runnable notify = () -> {
                int count = 0;
                try {
                    count = future.get().size();
                } catch (Exception ignored) {
                }
                session.notifySearchResultChanged(browser, query, count, params);
            };
            future.addListener(notify, mainHandler::post);
            return Futures.immediateFuture(LibraryResult.ofVoid(params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String query,
                int page,
                int pageSize,
                @Nullable MediaLibraryService.LibraryParams params) {
            if (car == null) return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            // Runs the search again with the second argument false and pages whatever it returns.
            ListenableFuture<List<MediaItem>> full = car.search(query, false);
            return Futures.transform(full,
                    items -> LibraryResult.ofItemList(pageOf(items, page, pageSize), params),
                    mainHandler::post);
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String mediaId) {
            // The root id returns the root item; other ids are looked up in the engine's current
            // queue, and an id not found there yields RESULT_ERROR_BAD_VALUE.
            NativeExoPlayer engine = NativeExoPlayer.get(MediaPlaybackService.this);
            if (MEDIA_ROOT.equals(mediaId)) {
                return onGetLibraryRoot(session, browser, null);
            }
            int idx = engine.indexOfMediaId(mediaId);
            List<MediaItem> items = engine.currentMediaItems();
            if (idx >= 0 && idx < items.size()) {
                return Futures.immediateFuture(LibraryResult.ofItem(items.get(idx), null));
            }
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSubscribe(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String parentId,
                @Nullable MediaLibraryService.LibraryParams params) {
            // Subscriptions are accepted without bookkeeping; change notices go out through
            // notifyChildrenChanged regardless.
            return Futures.immediateFuture(LibraryResult.ofVoid(params));
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems,
                int startIndex,
                long startPositionMs) {
            // Resolves what a controller asked to play: car browse and search requests are handled
            // first, then the request is mapped onto the engine's current queue.
            NativeExoPlayer engine = NativeExoPlayer.get(MediaPlaybackService.this);

            // Selections from the car browse tree and search-query requests
            // both arrive here. A car song id resolves to its queue; a
            // free-text query resolves through the car browser.
            if (car != null && mediaItems.size() == 1) {
                MediaItem first = mediaItems.get(0);
                if (CarBrowser.isCarSongId(first.mediaId)) {
                    ListenableFuture<CarBrowser.Queue> future = car.queueFor(first.mediaId);
                    return Futures.transform(future,
                            q -> queueItems(q, 0L),
                            mainHandler::post);
                }
                // An empty query resumes the last played queue when there is one.
                CharSequence sq = first.requestMetadata.searchQuery;
                // A search request arrives as one item with an empty media id and a search query.
                if (sq != null && first.mediaId.isEmpty()) {
                    if (sq.toString().trim().isEmpty()) {
                        CarSession.LastQueue last = CarSession.lastQueue(MediaPlaybackService.this);
                        if (!last.tracks.isEmpty()) {
                            return Futures.immediateFuture(queueItems(
                                    new CarBrowser.Queue(last.tracks, last.index), last.positionMs));
                        }
                    }
                    // A non-blank query, or a blank one with no saved queue, is resolved by
                    // CarBrowser and starts at 0 ms.
                    ListenableFuture<CarBrowser.Queue> future = car.queueForQuery(sq.toString());
                    return Futures.transform(future,
                            q -> queueItems(q, 0L),
                            mainHandler::post);
                }
            }

            // Fallbacks: one item already in the queue starts there at 0 ms; an empty request
            // continues the current queue at the engine's index and the requested position; any
            // other request keeps the current queue, starting at startIndex when in range, else at
            // the engine's index. Only with an empty engine queue are the requested items passed
            // through unchanged.
            List<MediaItem> current = engine.currentMediaItems();
            if (!current.isEmpty() && mediaItems.size() == 1) {
                int idx = engine.indexOfMediaId(mediaItems.get(0).mediaId);
                if (idx >= 0) {
                    return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(current, idx, 0L));
                }
            }
            if (!current.isEmpty() && mediaItems.isEmpty()) {
                return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                        current, engine.queueIndex(), startPositionMs));
            }
            if (!current.isEmpty()) {
                int useIndex = startIndex >= 0 && startIndex < current.size() ? startIndex : engine.queueIndex();
                return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(current, useIndex, startPositionMs));
            }
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems) {
            // Whatever the controller adds, the answer is the engine's current queue, so the added
            // items are replaced by it.
            return Futures.immediateFuture(NativeExoPlayer.get(MediaPlaybackService.this).currentMediaItems());
        }

        // Restores the last saved car queue and position; fails when there is
        // nothing to resume.
        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session,
                MediaSession.ControllerInfo controller) {
            // A failed future tells Media3 there is nothing to resume; otherwise the saved tracks
            // start at the saved index and position.
            CarSession.LastQueue last = CarSession.lastQueue(MediaPlaybackService.this);
            if (last.tracks.isEmpty()) {
                return Futures.immediateFailedFuture(new UnsupportedOperationException("nothing to resume"));
            }
            return Futures.immediateFuture(queueItems(
                    new CarBrowser.Queue(last.tracks, last.index), last.positionMs));
        }
    }
}
