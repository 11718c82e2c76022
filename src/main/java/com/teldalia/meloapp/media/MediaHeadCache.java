/*
 * Keeps a Media3 disk cache of streamed audio that has a size budget set by the plan, keeps liked
 * songs under Plus, applies offline playback rules and pre-caches the opening seconds of queued
 * songs in the background. get lazily opens one SimpleCache with a PriorityCacheEvictor.
 * applyPolicy then sets that evictor's budget on a single-thread policy executor, using the plan
 * and liked ids that loadPolicy reads once from SharedPreferences. playbackFactory wraps reads in
 * RoutingDataSource, which passes http(s) requests through offlineAware and the cache. precache
 * runs on its own executor, and cancel bumps a generation counter that each step checks, so a
 * newer call stops older work.
 */
package com.teldalia.meloapp.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MediaHeadCache {

    /**
     * Set by loadPolicy; until then isOffline reports online.
     */
    private static Context appContext;

    private static final String PREFS = "teldalia_media_cache";
    private static final String PREF_PLUS = "plan_plus";
    private static final String PREF_LIKED = "liked_ids";

    /**
     * Free plan gets a fixed 300 MiB, while Plus is scaled by budgetFor between these bounds and
     * half the usable space.
     */
    static final long FREE_CACHE_BYTES = 300L * 1024 * 1024;
    static final long PLUS_MIN_BYTES = 500L * 1024 * 1024;
    static final long PLUS_MAX_BYTES = 2L * 1024 * 1024 * 1024;

    /**
     * Pass 0 of precache caches this many leading bytes of every queued item before any item is
     * extended further.
     */
    private static final long FIRST_CHUNK = 256 * 1024;
    private static final long HEAD_SECONDS = 10;
    private static final long HEAD_MARGIN = 24 * 1024;
    private static final long MAX_HEAD_BYTES = 1024 * 1024;
    /**
     * Song keys look like "song:<id>|audio:...", which lets songIdOf recover the id and
     * fullyCachedSibling find other qualities.
     */
    private static final String SONG_KEY_PREFIX = "song:";

    private static SimpleCache cache;
    private static PriorityCacheEvictor evictor;
    private static boolean policyLoaded;
    /**
     * Volatile because the evictor, playback threads and the policy executor read it without the
     * class lock.
     */
    private static volatile boolean plusPlan;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final ExecutorService policyExecutor = Executors.newSingleThreadExecutor();
    /**
     * Each cancel increments this, and precache tasks compare it against the value they captured
     * to know they are stale.
     */
    private static volatile int generation;
    /**
     * The CacheWriter currently running on the precache executor, published so cancel can stop it
     * mid-transfer.
     */
    private static volatile CacheWriter activeWriter;

    private static final Set<String> likedIds = ConcurrentHashMap.newKeySet();
    /**
     * Maps a requested key to the fully cached key chosen in its place while offline, so later
     * opens of that key stay on the same quality.
     */
    private static final Map<String, String> substitutes = new ConcurrentHashMap<>();

    /**
     * Playback and precache share this factory, so an explicit DataSpec key wins and otherwise
     * both derive the same URI key that offlineAware uses.
     */
    private static final CacheKeyFactory KEY_FACTORY =
            spec -> spec.key != null ? spec.key : keyFor(spec.uri);

    private MediaHeadCache() {}

    /**
     * Synchronized so only one SimpleCache is opened for the directory; the applyPolicy task also
     * calls get and waits here until the opening call returns.
     */
    static synchronized Cache get(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            loadPolicy(app);
            File dir = new File(app.getCacheDir(), "media-cache");
            // The cache is not open yet and its space unknown, so it opens without a budget and
            // evicts nothing; applyPolicy then sets the budget with the real cache space.
            evictor = new PriorityCacheEvictor(Long.MAX_VALUE, MediaHeadCache::isProtected);
            cache = new SimpleCache(dir, evictor, new StandaloneDatabaseProvider(app));
            applyPolicy(app);
        }
        return cache;
    }

    private static synchronized void loadPolicy(Context app) {
        // Flag set before reading so that repeated calls from setPlan, setLiked and isLiked read
        // preferences only once.
        if (policyLoaded) return;
        policyLoaded = true;
        appContext = app;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        plusPlan = prefs.getBoolean(PREF_PLUS, false);
        Set<String> stored = prefs.getStringSet(PREF_LIKED, null);
        if (stored != null) likedIds.addAll(stored);
    }

    /**
     * Worked example: Plus with 10 GiB free and nothing cached gives candidate 10 GiB, a tenth is
     * 1 GiB within [500 MiB, 2 GiB], and the cap of 5 GiB leaves 1 GiB; with 800 MiB in total the
     * floor gives 500 MiB but the half cap cuts it to 400 MiB.
     */
    static long budgetFor(boolean plus, File cacheDir, long cachedBytes) {
        if (!plus) return FREE_CACHE_BYTES;
        long available;
        try {
            available = new StatFs(cacheDir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return PLUS_MIN_BYTES;
        }
        // Bytes already in the cache count as reclaimable space, so a full cache does not shrink
        // its own budget.
        long candidate = Math.max(0, available) + Math.max(0, cachedBytes);
        long cap = candidate / 2;
        return Math.min(Math.max(PLUS_MIN_BYTES, Math.min(PLUS_MAX_BYTES, candidate / 10)), cap);
    }

    /**
     * Keys without a song id are never protected, and nothing is protected on the Free plan.
     */
    private static boolean isProtected(String key) {
        if (!plusPlan) return false;
        String id = songIdOf(key);
        return id != null && likedIds.contains(id);
    }

    static void setPlan(Context context, boolean plus) {
        Context app = context.getApplicationContext();
        loadPolicy(app);
        plusPlan = plus;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_PLUS, plus).apply();
        // Offline substitution of another quality is only for Plus, so stored substitutions are
        // dropped on downgrade.
        if (!plus) substitutes.clear();
        applyPolicy(app);
    }

    static boolean isLiked(Context context, String songId) {
        if (songId == null || songId.isEmpty()) return false;
        loadPolicy(context.getApplicationContext());
        return likedIds.contains(songId);
    }

    /**
     * With replaceAll, a non-empty set is cleared first and counts as a change, so preferences are
     * rewritten even if the same ids are added back.
     */
    static void setLiked(Context context, Collection<String> ids, boolean liked, boolean replaceAll) {
        Context app = context.getApplicationContext();
        loadPolicy(app);
        boolean changed = false;
        if (replaceAll && !likedIds.isEmpty()) {
            likedIds.clear();
            changed = true;
        }
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            // add and remove report whether the set actually changed, so repeated likes or unlikes
            // do not trigger a write.
            changed |= liked ? likedIds.add(id) : likedIds.remove(id);
        }
        if (!changed) return;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(PREF_LIKED, new HashSet<>(likedIds))
                .apply();
        // Liked ids only affect eviction under Plus, so the budget is only re-applied then.
        if (plusPlan) applyPolicy(app);
    }

    /**
     * Runs on the policy executor so StatFs and the evictor work stay off the caller's thread, in
     * the order the calls were made.
     */
    private static void applyPolicy(Context app) {
        policyExecutor.execute(() -> {
            Cache c = get(app);
            PriorityCacheEvictor e = evictor;
            if (e == null) return;
            long budget = budgetFor(plusPlan, app.getCacheDir(), c.getCacheSpace());
            // Both evictor calls run inside the cache's monitor, so they don't interleave with
            // other code that locks the cache object.
            synchronized (c) {
                e.retier(c);
                e.setMaxBytes(c, budget);
            }
        });
    }

    static void clear(Context context) {
        Context app = context.getApplicationContext();
        // Stops precaching first so a running writer does not refill entries while they are being
        // removed.
        cancel();
        substitutes.clear();
        policyExecutor.execute(() -> {
            Cache c = get(app);
            // Keys are copied before removal, and the work is queued behind any pending policy
            // updates on the same executor.
            for (String key : new ArrayList<>(c.getKeys())) {
                try {
                    c.removeResource(key);
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    static void retainSubstitute(String key) {
        if (substitutes.isEmpty()) return;
        // Drops every substitution except the one for the given key.
        substitutes.keySet().removeIf(k -> !k.equals(key));
    }

    static boolean isNetworkUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static String keyFor(Uri uri) {
        return "audio:" + uri.getScheme() + "://" + uri.getHost() + uri.getPath();
    }

    static String keyFor(String songId, Uri uri) {
        String uriKey = keyFor(uri);
        return songId != null && !songId.isEmpty() ? SONG_KEY_PREFIX + songId + "|" + uriKey : uriKey;
    }

    static String songIdOf(String key) {
        if (key == null || !key.startsWith(SONG_KEY_PREFIX)) return null;
        int end = key.indexOf('|', SONG_KEY_PREFIX.length());
        // A key like "song:|..." has nothing between prefix and bar, so it yields null rather than
        // an empty id.
        return end > SONG_KEY_PREFIX.length() ? key.substring(SONG_KEY_PREFIX.length(), end) : null;
    }

    private static boolean isFullyCached(Cache cache, String key) {
        long length = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        // An unknown length (C.LENGTH_UNSET) or zero length counts as not fully cached.
        return length > 0 && cache.isCached(key, 0, length);
    }

    /** Largest fully cached entry of the same song under a different key (another quality). */
    private static String fullyCachedSibling(Cache cache, String key) {
        String id = songIdOf(key);
        if (id == null) return null;
        String prefix = SONG_KEY_PREFIX + id + "|";
        String best = null;
        long bestLength = 0;
        for (String candidate : cache.getKeys()) {
            if (!candidate.startsWith(prefix) || candidate.equals(key)) continue;
            long length = ContentMetadata.getContentLength(cache.getContentMetadata(candidate));
            // A strict comparison keeps the first of equally long candidates, and unknown lengths
            // never beat the starting 0.
            if (length > bestLength && cache.isCached(candidate, 0, length)) {
                best = candidate;
                bestLength = length;
            }
        }
        return best;
    }

    /**
     * Unknown states (no context, no manager, a thrown exception) count as online; only a missing
     * active network or one without internet capability counts as offline.
     */
    static boolean isOffline() {
        Context context = appContext;
        if (context == null) return false;
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            Network network = manager.getActiveNetwork();
            if (network == null) return true;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static DataSpec offlineAware(DataSpec dataSpec) throws IOException {
        String key = dataSpec.key != null ? dataSpec.key : keyFor(dataSpec.uri);
        // An existing substitution is applied before the offline check, so it holds even after
        // reconnecting until retainSubstitute, clear or a downgrade removes it.
        String substitute = substitutes.get(key);
        if (substitute != null) {
            return dataSpec.buildUpon().setKey(substitute).build();
        }
        Cache c = cache;
        // Online, or before the cache is opened, requests pass through unchanged.
        if (c == null || !isOffline()) {
            return dataSpec;
        }
        String accepted = null;
        if (isFullyCached(c, key)) {
            accepted = key;
        } else if (plusPlan) {
            accepted = fullyCachedSibling(c, key);
        }
        // With no full copy, Plus and Free without a full sibling pass through, so a partial cache
        // plays what it has; Free with a full copy of another quality is refused.
        if (accepted == null) {
            if (plusPlan || fullyCachedSibling(c, key) == null) {
                return dataSpec;
            }
            throw new OfflineNotAllowedException();
        }
        // Free is refused offline even when the requested key itself is fully cached.
        if (!plusPlan) {
            throw new OfflineNotAllowedException();
        }
        if (accepted.equals(key)) {
            return dataSpec;
        }
        // Stored so the rest of this item, and any reopen of it, reads the same substitute key.
        substitutes.put(key, accepted);
        Log.i("TeldaliaPlay", "offline: playing another cached quality");
        return dataSpec.buildUpon().setKey(accepted).build();
    }

    /**
     * A distinct IOException type lets callers tell this refusal apart from ordinary read
     * failures.
     */
    static final class OfflineNotAllowedException extends IOException {
        OfflineNotAllowedException() {
            super("teldalia_offline_meloplus");
        }
    }

    /**
     * FLAG_IGNORE_CACHE_ON_ERROR makes the cache source read from upstream for the rest of a
     * request after a cache error instead of failing it.
     */
    private static CacheDataSource.Factory cacheFactory(Context context, DataSource.Factory network) {
        return new CacheDataSource.Factory()
                .setCache(get(context))
                .setUpstreamDataSourceFactory(network)
                .setCacheKeyFactory(KEY_FACTORY)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    static DataSource.Factory playbackFactory(Context context, DataSource.Factory network) {
        CacheDataSource.Factory cached = cacheFactory(context, network);
        // Each created source gets its own cached and direct pair, since RoutingDataSource keeps
        // per-open state.
        return () -> new RoutingDataSource(cached.createDataSource(), network.createDataSource());
    }

    /** Sends network URIs through the cache and everything else straight to the upstream source. */
    private static final class RoutingDataSource implements DataSource {
        private final DataSource cached;
        private final DataSource direct;
        /**
         * Chosen by open and cleared by close; read and the getters delegate to it.
         */
        private DataSource active;

        RoutingDataSource(DataSource cached, DataSource direct) {
            this.cached = cached;
            this.direct = direct;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            // Registered on both because which one carries a transfer is only known at open.
            cached.addTransferListener(transferListener);
            direct.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Non-network URIs such as local files skip the cache and the offline rules.
            if (!isNetworkUri(dataSpec.uri)) {
                active = direct;
                return active.open(dataSpec);
            }
            // May throw OfflineNotAllowedException, in which case active is left unchanged and
            // nothing is opened.
            DataSpec resolved = offlineAware(dataSpec);
            active = cached;
            return active.open(resolved);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            DataSource source = active;
            if (source == null) throw new IOException("read before open");
            return source.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return active != null ? active.getUri() : null;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return active != null ? active.getResponseHeaders() : Collections.emptyMap();
        }

        @Override
        public void close() throws IOException {
            DataSource source = active;
            // Cleared before closing so a later read fails with "read before open" even if close
            // throws.
            active = null;
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * The key must match the key playback will use, or precached bytes are never hit; a durationMs
     * of 0 or less makes headTargetBytes assume a default bitrate.
     */
    static final class Item {
        final Uri uri;
        final String key;
        final long durationMs;

        Item(Uri uri, String key, long durationMs) {
            this.uri = uri;
            this.key = key;
            this.durationMs = durationMs;
        }
    }

    static void cancel() {
        // Only the writer running at this moment is stopped; queued steps notice the new
        // generation at their next check.
        generation++;
        CacheWriter writer = activeWriter;
        if (writer != null) writer.cancel();
    }

    static void precache(Context context, DataSource.Factory networkFactory, List<Item> items) {
        cancel();
        if (items.isEmpty()) return;
        // Captured after cancel, so a later precache call makes this task return at its next
        // generation check.
        final int gen = generation;
        final Context app = context.getApplicationContext();
        executor.execute(() -> {
            CacheDataSource.Factory factory = cacheFactory(app, networkFactory);
            Cache c = get(app);
            // First pass caches the first chunk of every item, second pass extends each to its head target.
            for (int pass = 0; pass < 2; pass++) {
                for (Item item : items) {
                    if (gen != generation) return;
                    try {
                        if (pass == 0) precacheFirstChunk(c, factory, item);
                        else precacheRest(c, factory, item, gen);
                    } catch (IOException | RuntimeException ignored) {
                        // An error skips only this item unless it came from cancellation, in which
                        // case the task stops.
                        if (gen != generation) return;
                    }
                }
            }
        });
    }

    private static void precacheFirstChunk(Cache c, CacheDataSource.Factory factory, Item item)
            throws IOException {
        String key = item.key;
        // Skipped when the first chunk is already fully cached, for example from earlier playback.
        if (c.getCachedBytes(key, 0, FIRST_CHUNK) >= FIRST_CHUNK) return;
        write(factory, item.uri, key, 0, FIRST_CHUNK);
    }

    private static void precacheRest(Cache c, CacheDataSource.Factory factory, Item item, int gen)
            throws IOException {
        String key = item.key;
        if (gen != generation) return;
        long length = ContentMetadata.getContentLength(c.getContentMetadata(key));
        // Relies on pass 0 having stored the content length; unknown lengths or files no longer
        // than the first chunk need no second pass.
        if (length == C.LENGTH_UNSET || length <= FIRST_CHUNK) return;
        // The ID3 header read goes through the cache factory, so it is normally served from the
        // chunk cached in pass 0.
        long target = headTargetBytes(length, id3TagSize(factory, item.uri, key), item.durationMs);
        if (target <= FIRST_CHUNK) return;
        // The range starts at FIRST_CHUNK, so only the bytes after the first pass are requested.
        long headLength = target - FIRST_CHUNK;
        if (c.getCachedBytes(key, FIRST_CHUNK, headLength) >= headLength) return;
        write(factory, item.uri, key, FIRST_CHUNK, headLength);
    }

    /** Bytes needed for about HEAD_SECONDS of audio after the ID3 tag, capped by MAX_HEAD_BYTES and the content length. */
    static long headTargetBytes(long contentLength, long id3TagSize, long durationMs) {
        long approxAudioBytes = Math.max(0, contentLength - id3TagSize);
        // Example: 5,000,000 bytes, 40,000-byte tag and 200,000 ms give 24,800 B/s, so 40,000 +
        // 248,000 + 24,576 = 312,576 bytes, below the 1,088,576 cap and the length.
        double bytesPerSecond = durationMs > 0 ? approxAudioBytes / (durationMs / 1000.0) : 40_000.0;
        long playbackBytes = id3TagSize
                + (long) Math.ceil(bytesPerSecond * HEAD_SECONDS) + HEAD_MARGIN;
        return Math.min(contentLength, Math.min(playbackBytes, id3TagSize + MAX_HEAD_BYTES));
    }

    private static void write(CacheDataSource.Factory factory, Uri uri, String key, long position, long length)
            throws IOException {
        DataSpec spec = new DataSpec.Builder()
                .setUri(uri)
                .setPosition(position)
                .setLength(length)
                .setKey(key)
                .build();
        CacheWriter writer = new CacheWriter(factory.createDataSourceForDownloading(), spec, null, null);
        // Published before the blocking cache call so cancel from another thread can reach it, and
        // cleared in finally whether it completes, fails or is cancelled.
        activeWriter = writer;
        try {
            writer.cache();
        } finally {
            activeWriter = null;
        }
    }

    /**
     * Returns 0 on any read failure, short read or missing "ID3" marker, which headTargetBytes
     * treats as having no tag.
     */
    private static long id3TagSize(CacheDataSource.Factory factory, Uri uri, String key) {
        DataSource source = factory.createDataSource();
        byte[] header = new byte[10];
        int read = 0;
        try {
            source.open(new DataSpec.Builder().setUri(uri).setKey(key).setLength(10).build());
            // read may return fewer bytes than asked, so it loops until 10 bytes arrive or input
            // ends.
            while (read < 10) {
                int n = source.read(header, read, 10 - read);
                if (n == C.RESULT_END_OF_INPUT) break;
                read += n;
            }
        } catch (IOException e) {
            return 0;
        } finally {
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }
        if (read < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') return 0;
        // Tag size is a 28-bit syncsafe integer; the header and an optional footer add 10 bytes each.
        long size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14)
                | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
        boolean footer = (header[5] & 0x10) != 0;
        // Example: size bytes 00 00 02 01 give (2 << 7) | 1 = 257, so the tag spans 267 bytes, or
        // 277 when flag bit 0x10 marks a footer.
        return 10 + size + (footer ? 10 : 0);
    }
}
