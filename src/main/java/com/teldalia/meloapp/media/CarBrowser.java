/*
 * Builds the in-car browse tree as Media3 MediaItems from the Teldalia API, local downloads and
 * session state, and turns a picked song back into a play queue. Each folder has a string media
 * id, and its prefix selects the builder in build. Each song id is its container id joined to the
 * track id by SEP. children, search and the queue methods hand work to a three-thread pool and
 * complete a SettableFuture. load caches each built Listing by id for five minutes, and home
 * caches the home page for fifteen. queueFor reuses those Listings, so a song's queue is the track
 * list its folder showed; it reloads when the entry is missing or no longer holds the track.
 */
package com.teldalia.meloapp.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browse tree backed by the Teldalia API.
 *
 * Every page is fetched as a unit and kept for a while.
 */
final class CarBrowser {

    /**
     * Media ids of the root and its four tabs. build and load compare against these exact strings,
     * so changing one changes which builder runs and which caching rule applies.
     */
    static final String ROOT = "root";
    static final String TAB_FOR_YOU = "tab:foryou";
    static final String TAB_LIBRARY = "tab:library";
    static final String TAB_DOWNLOADS = "tab:downloads";
    static final String TAB_RECENT = "tab:recent";

    /** Content style hint for browsable children. */
    static final String STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    /**
     * Style values for the browsable and playable hint keys. rootExtras sets the root defaults,
     * and folder overrides the browsable one for each folder.
     */
    static final String STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    static final int STYLE_GRID = 2;
    static final int STYLE_LIST = 1;
    static final String SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";

    /**
     * 5 * 60 * 1000 = 300000 ms is how long load reuses a Listing. HOME_TTL_MS is 900000 ms for
     * the shared home page. Both are int products widened to long and stay well within int range.
     */
    private static final long LIST_TTL_MS = 5 * 60 * 1000;
    private static final long HOME_TTL_MS = 15 * 60 * 1000;
    /**
     * Caps paged at four requests per folder.
     */
    private static final int PAGES = 4;
    /**
     * Joins a container id and a track id into a song media id. queueFor splits on its last
     * occurrence.
     */
    private static final String SEP = "|";

    private final Context context;
    /**
     * Three worker threads run every network load. children, search, queueFor, queueForQuery and
     * execute all share this pool.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Built listings keyed by media id. It is a concurrent map because pool threads read and
     * replace entries at the same time. Two threads loading the same id may both build it, and the
     * last put wins.
     */
    private final Map<String, Listing> listings = new ConcurrentHashMap<>();
    /**
     * Volatile so a page fetched on one pool thread is seen by the others. clear sets this to
     * null, which makes home() fetch again whatever homeAt holds.
     */
    private volatile JSONObject home;
    private volatile long homeAt;

    CarBrowser(Context context) {
        // Keeps only the application context, which lives as long as the process.
        this.context = context.getApplicationContext();
    }

    void shutdown() {
        // shutdownNow interrupts running loads. Later calls to children, search, queueFor or
        // execute are rejected by the pool.
        io.shutdownNow();
    }

    void clear() {
        // Drops every cached listing and the home page, so the next request fetches again.
        // children calls this after a signed-out error.
        listings.clear();
        home = null;
    }

    private boolean isPersian() {
        // Language is read from CarSession on each call. Newly built items follow a change at
        // once, while cached listings keep their old text until they expire.
        return CarSession.persian(context);
    }

    private String localized(String fa, String en) {
        return isPersian() ? fa : en;
    }

    // ---------------------------------------------------------------- items

    MediaItem root() {
        // The root item is rebuilt on each call. Its children come from tabs, not from the listing
        // cache.
        return new MediaItem.Builder()
                .setMediaId(ROOT)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Teldalia")
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .build())
                .build();
    }

    /**
     * Root hints: search is supported, browsable children show as a grid and playable ones as a list.
     */
    static Bundle rootExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean(SEARCH_SUPPORTED, true);
        extras.putInt(STYLE_BROWSABLE, STYLE_GRID);
        extras.putInt(STYLE_PLAYABLE, STYLE_LIST);
        return extras;
    }

    /**
     * Builds a browsable, non-playable folder. style sets how its browsable children are laid out,
     * while playable children always use a list. The subtitle is also set as the artist. A null or
     * empty subtitle or art is left unset.
     */
    private MediaItem folder(String id, String title, String subtitle, String art, int type, int style) {
        Bundle extras = new Bundle();
        extras.putInt(STYLE_BROWSABLE, style);
        extras.putInt(STYLE_PLAYABLE, STYLE_LIST);
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(title)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(type)
                .setExtras(extras);
        if (subtitle != null && !subtitle.isEmpty()) {
            meta.setSubtitle(subtitle).setArtist(subtitle);
        }
        if (art != null && !art.isEmpty()) {
            // Artwork is served through CarArtProvider.
            meta.setArtworkUri(CarArtProvider.uriFor(context, art));
        }
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(meta.build()).build();
    }

    /**
     * The song id is the container id, SEP and the track id, e.g. "pl:42|987", so queueFor can
     * find the list the song was browsed from. Duration is set only when positive. artworkUrl must
     * not be null, since isEmpty is called on it.
     */
    private MediaItem song(String parentId, NativeExoPlayer.Track track) {
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist(track.artist)
                .setSubtitle(track.artist)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC);
        if (track.durationMs > 0) {
            meta.setDurationMs(track.durationMs);
        }
        if (!track.artworkUrl.isEmpty()) {
            meta.setArtworkUri(CarArtProvider.uriFor(context, track.artworkUrl));
        }
        return new MediaItem.Builder()
                .setMediaId(parentId + SEP + track.id)
                .setMediaMetadata(meta.build())
                .build();
    }

    /**
     * A non-browsable, non-playable row for status text. The "msg:" prefix keeps isCarSongId from
     * treating it as a song.
     */
    private MediaItem message(String id, String text) {
        return new MediaItem.Builder()
                .setMediaId("msg:" + id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(text)
                        .setIsBrowsable(false)
                        .setIsPlayable(false)
                        .build())
                .build();
    }

    // ------------------------------------------------------------- children

    /**
     * Loads a folder's children off the main thread. A signed-out error clears the caches and
     * shows the sign-in prompt.
     */
    ListenableFuture<List<MediaItem>> children(String parentId) {
        // The root is answered synchronously, without the pool or the cache.
        SettableFuture<List<MediaItem>> out = SettableFuture.create();
        if (ROOT.equals(parentId)) {
            out.set(tabs());
            return out;
        }
        // Errors never fail this future. They become a single message row, so the car screen
        // always gets a list.
        io.execute(() -> {
            try {
                out.set(load(parentId).items);
            } catch (CarApi.SignedOutException signedOut) {
                // Clears the caches before answering, so listings built while signed in are not
                // served later.
                clear();
                out.set(java.util.Collections.singletonList(signInMessage()));
            } catch (Exception e) {
                android.util.Log.w("TeldaliaCar", "browse " + parentId + ": " + e.getMessage());
                out.set(java.util.Collections.singletonList(
                        message("error", localized("بارگیری نشد. دوباره امتحان کنید",
                                "Couldn't load. Try again"))));
            }
        });
        return out;
    }

    /** Prompt shown when the user is not signed in. */
    private MediaItem signInMessage() {
        return message("signin", localized("برای پخش، در اپ ملوبیت روی گوشی وارد شوید",
                "Sign in to Teldalia on your phone to play"));
    }

    /**
     * Signed-out users see only the sign-in prompt. Otherwise there are four fixed tabs: For you
     * and Recent as grids, Library and Downloads as lists.
     */
    private List<MediaItem> tabs() {
        List<MediaItem> out = new ArrayList<>();
        if (!CarSession.signedIn(context)) {
            out.add(signInMessage());
            return out;
        }
        out.add(folder(TAB_FOR_YOU, localized("برای شما", "For you"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, STYLE_GRID));
        out.add(folder(TAB_LIBRARY, localized("کتابخانه", "Library"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, STYLE_LIST));
        out.add(folder(TAB_DOWNLOADS, localized("دانلودها", "Downloads"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, STYLE_LIST));
        out.add(folder(TAB_RECENT, localized("اخیراً", "Recent"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, STYLE_GRID));
        return out;
    }

    /**
     * Returns the cached Listing while it is younger than LIST_TTL_MS. For example, one built at
     * t=0 is reused until t=299999 ms and rebuilt at t=300000. A rebuilt listing replaces the
     * entry, which also resets its age.
     */
    private Listing load(String id) throws Exception {
        Listing cached = listings.get(id);
        // Downloads are always rebuilt; everything else is reused for LIST_TTL_MS.
        if (cached != null && System.currentTimeMillis() - cached.at < LIST_TTL_MS
                && !TAB_DOWNLOADS.equals(id)) {
            return cached;
        }
        Listing built = build(id);
        listings.put(id, built);
        return built;
    }

    /**
     * Matches the exact tab and library ids first, then the prefixes. Downloads are checked before
     * the sign-in test, so they stay browsable while signed out. Every other id throws
     * SignedOutException when signed out. An unknown id gets an empty Listing with no message row.
     */
    private Listing build(String id) throws Exception {
        if (TAB_DOWNLOADS.equals(id)) {
            return songs(id, CarSession.downloads(context),
                    localized("آهنگی دانلود نکرده‌اید", "No downloads yet"));
        }
        if (!CarSession.signedIn(context)) {
            throw new CarApi.SignedOutException();
        }
        if (TAB_FOR_YOU.equals(id)) {
            return forYou();
        }
        if (TAB_LIBRARY.equals(id)) {
            return library();
        }
        if (TAB_RECENT.equals(id)) {
            return recent();
        }
        if (id.startsWith("sec:")) {
            // "sec:newSongs" reads the "newSongs" array of the cached home page. A missing key
            // gives an empty track list and the empty message.
            JSONArray songs = home().optJSONArray(id.substring(4));
            return songs(id, CarApi.tracks(context, songs != null ? songs : new JSONArray()), null);
        }
        if (id.startsWith("mfy:")) {
            JSONArray list = home().optJSONArray("madeForYou");
            // "mfy:2" reads the third madeForYou block. A non-numeric suffix becomes -1, which
            // optJSONObject treats as out of range and answers with null.
            JSONObject block = list != null ? list.optJSONObject(parseInt(id.substring(4))) : null;
            JSONArray songs = block != null ? block.optJSONArray("songs") : null;
            return songs(id, CarApi.tracks(context, songs != null ? songs : new JSONArray()), null);
        }
        if ("lib:liked".equals(id)) {
            // Liked songs and playlist songs are fetched page by page through paged. Album songs
            // come in a single request.
            return songs(id, paged("song/liked?page="), null);
        }
        if (id.startsWith("pl:")) {
            return songs(id, paged("playlist/" + id.substring(3) + "/songs?page="), null);
        }
        if (id.startsWith("al:")) {
            Object data = CarApi.get(context, "album/" + id.substring(3) + "/songs");
            return songs(id, CarApi.tracks(context, CarApi.list(data)), null);
        }
        if ("lib:playlists".equals(id)) {
            // Playlist and album folder lists fetch only page 0.
            return playlists("playlist/my?page=0");
        }
        if ("lib:followed".equals(id)) {
            return playlists("playlist/following?page=0");
        }
        if ("lib:albums".equals(id)) {
            return albums(CarApi.list(CarApi.get(context, "album/following?page=0")));
        }
        if (id.startsWith("search:")) {
            // The rest of the id after "search:" is the query, already trimmed by the public
            // search methods.
            return search(id.substring("search:".length()));
        }
        return new Listing(java.util.Collections.emptyList(), java.util.Collections.emptyList());
    }

    /**
     * Returns -1 instead of throwing for empty, non-numeric or overflowing text.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * items holds one song row per track, in the same order. With no tracks, a single message row
     * is added but tracks stays empty, so a queue built from it is empty.
     */
    private Listing songs(String id, List<NativeExoPlayer.Track> tracks, String emptyText) {
        List<MediaItem> items = new ArrayList<>();
        for (NativeExoPlayer.Track track : tracks) {
            items.add(song(id, track));
        }
        if (items.isEmpty()) {
            items.add(message("empty", emptyText != null ? emptyText
                    : localized("چیزی اینجا نیست", "Nothing here yet")));
        }
        return new Listing(items, tracks);
    }

    /**
     * Requests pages 0 to PAGES-1 and stops early when a page has fewer than 20 entries. Pages of
     * 20, 20 and 7 take three requests and return 47 tracks. Four full pages return 80, and page 4
     * is never requested.
     */
    private List<NativeExoPlayer.Track> paged(String basePath) throws Exception {
        List<NativeExoPlayer.Track> out = new ArrayList<>();
        for (int page = 0; page < PAGES; page++) {
            JSONArray list = CarApi.list(CarApi.get(context, basePath + page));
            out.addAll(CarApi.tracks(context, list));
            // A short page is the last one.
            if (list.length() < 20) {
                break;
            }
        }
        return out;
    }

    /**
     * forYou and the sec:/mfy: folders all read this page, so within HOME_TTL_MS a shelf opens
     * from the same data its folder was listed from. A response that is not a JSON object is
     * cached as an empty object for the full TTL.
     */
    private JSONObject home() throws Exception {
        JSONObject cached = home;
        if (cached != null && System.currentTimeMillis() - homeAt < HOME_TTL_MS) {
            return cached;
        }
        Object data = CarApi.get(context, "home/page");
        JSONObject object = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        home = object;
        homeAt = System.currentTimeMillis();
        return object;
    }

    /** "For you" rebuilds the home page as browsable folders. */
    private Listing forYou() throws Exception {
        JSONObject page = home();
        List<MediaItem> items = new ArrayList<>();

        // Each row holds the API key, the Persian title and the English title. A shelf appears
        // only when its array is non-empty, and its art comes from the first song's image.
        String[][] shelves = {
                {"topHitsForYou", "داغ‌ترین‌ها برای شما", "Top hits for you"},
                {"newSongs", "آهنگ‌های جدید", "New songs"},
                {"mightYouLikeSongs", "شاید بپسندید", "You might like"},
                {"exclusiveSongs", "اختصاصی ملوبیت", "Teldalia exclusives"},
                {"yourFavoriteSongsRelease", "تازه از خواننده‌های محبوبت", "New from your artists"},
                {"newRemixes", "ریمیکس‌های جدید", "New remixes"},
                {"promoteSongs", "پیشنهاد ملوبیت", "Teldalia picks"},
        };
        for (String[] shelf : shelves) {
            JSONArray songs = page.optJSONArray(shelf[0]);
            if (songs == null || songs.length() == 0) {
                continue;
            }
            String art = null;
            JSONObject first = songs.optJSONObject(0);
            if (first != null) {
                art = CarApi.thumbUrl(first.optJSONObject("image"));
            }
            // The id "sec:" plus the key is what build maps back to the home array.
            items.add(folder("sec:" + shelf[0], localized(shelf[1], shelf[2]), null, art,
                    MediaMetadata.MEDIA_TYPE_PLAYLIST, STYLE_LIST));
        }

        // After the fixed shelves come today's playlist, then the madeForYou blocks, then new
        // playlists and new albums, in that order.
        JSONObject today = page.optJSONObject("todayPlaylist");
        if (today != null) {
            addPlaylist(items, today);
        }
        JSONArray made = page.optJSONArray("madeForYou");
        if (made != null) {
            for (int i = 0; i < made.length(); i++) {
                JSONObject block = made.optJSONObject(i);
                JSONArray songs = block != null ? block.optJSONArray("songs") : null;
                if (songs == null || songs.length() == 0) {
                    continue;
                }
                // The id uses the block's position, so it relies on the same madeForYou order when
                // build reads the home page later.
                items.add(folder("mfy:" + i,
                        block.optString("title", localized("برای تو", "For you")), null,
                        CarApi.thumbUrl(block.optJSONObject("image")),
                        MediaMetadata.MEDIA_TYPE_PLAYLIST, STYLE_LIST));
            }
        }
        JSONArray newPlaylists = page.optJSONArray("newPlaylists");
        if (newPlaylists != null) {
            for (int i = 0; i < newPlaylists.length(); i++) {
                addPlaylist(items, newPlaylists.optJSONObject(i));
            }
        }
        JSONArray newAlbums = page.optJSONArray("newPersianAlbums");
        if (newAlbums != null) {
            for (int i = 0; i < newAlbums.length(); i++) {
                addAlbum(items, newAlbums.optJSONObject(i));
            }
        }

        if (items.isEmpty()) {
            items.add(message("empty", localized("چیزی اینجا نیست", "Nothing here yet")));
        }
        // For you holds only folders, so its track list is empty.
        return new Listing(items, java.util.Collections.emptyList());
    }

    /**
     * Entries without an id are skipped. The count falls back from tracksCount to tracks_count to
     * 0, and 0 hides the subtitle. A count of 12 shows as "12 songs", or "۱۲ آهنگ" in Persian.
     */
    private void addPlaylist(List<MediaItem> items, JSONObject playlist) {
        if (playlist == null || playlist.optString("id", "").isEmpty()) {
            return;
        }
        int count = playlist.optInt("tracksCount", playlist.optInt("tracks_count", 0));
        String subtitle = count > 0
                ? (isPersian() ? toPersianDigits(count) + " آهنگ" : count + " songs") : null;
        items.add(folder("pl:" + playlist.optString("id"),
                playlist.optString("title", ""), subtitle,
                CarApi.thumbUrl(playlist.optJSONObject("image")),
                MediaMetadata.MEDIA_TYPE_PLAYLIST, STYLE_LIST));
    }

    /**
     * Albums need an id. The title falls back from name to title to an empty string, and the
     * subtitle is the joined artist names.
     */
    private void addAlbum(List<MediaItem> items, JSONObject album) {
        if (album == null || album.optString("id", "").isEmpty()) {
            return;
        }
        items.add(folder("al:" + album.optString("id"),
                album.optString("name", album.optString("title", "")),
                CarApi.artistNames(album.optJSONArray("artists")),
                CarApi.thumbUrl(album.optJSONObject("image")),
                MediaMetadata.MEDIA_TYPE_ALBUM, STYLE_LIST));
    }

    /**
     * The four Library folders are fixed. Only their contents come from the API.
     */
    private Listing library() {
        List<MediaItem> items = new ArrayList<>();
        items.add(folder("lib:liked",
                localized("آهنگ‌های لایک‌شده", "Liked songs"), null, null,
                MediaMetadata.MEDIA_TYPE_PLAYLIST, STYLE_LIST));
        items.add(folder("lib:playlists", localized("پلی‌لیست‌های من", "Your playlists"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS, STYLE_GRID));
        items.add(folder("lib:albums", localized("آلبوم‌های لایک‌شده", "Liked albums"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS, STYLE_GRID));
        items.add(folder("lib:followed", localized("پلی‌لیست‌های دنبال‌شده", "Followed playlists"), null, null,
                MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS, STYLE_GRID));
        return new Listing(items, java.util.Collections.emptyList());
    }

    private Listing playlists(String path) throws Exception {
        JSONArray list = CarApi.list(CarApi.get(context, path));
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            addPlaylist(items, list.optJSONObject(i));
        }
        if (items.isEmpty()) {
            items.add(message("empty", localized("چیزی اینجا نیست", "Nothing here yet")));
        }
        return new Listing(items, java.util.Collections.emptyList());
    }

    private Listing albums(JSONArray list) {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            addAlbum(items, list.optJSONObject(i));
        }
        if (items.isEmpty()) {
            items.add(message("empty", localized("چیزی اینجا نیست", "Nothing here yet")));
        }
        return new Listing(items, java.util.Collections.emptyList());
    }

    /**
     * History mixes songs, albums and playlists; songs are deduplicated by track id and form
     * the queue.
     */
    private Listing recent() throws Exception {
        // The whole history comes from one request.
        JSONArray history = CarApi.list(CarApi.get(context, "history"));
        List<MediaItem> items = new ArrayList<>();
        List<NativeExoPlayer.Track> tracks = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String type = item.optString("type", "");
            // Song and remix entries read the object under their own type key and fall back to
            // "song". A track id already listed is skipped, so the first occurrence wins.
            if ("song".equals(type) || "remix".equals(type)) {
                JSONObject data = item.optJSONObject(type);
                NativeExoPlayer.Track track = CarApi.track(context, data);
                if (track == null) {
                    track = CarApi.track(context, item.optJSONObject("song"));
                }
                if (track == null || indexOf(tracks, track.id) >= 0) {
                    continue;
                }
                tracks.add(track);
                // The parent TAB_RECENT ties these songs to the recent listing, whose track list
                // becomes the queue.
                items.add(song(TAB_RECENT, track));
            } else if ("album".equals(type)) {
                // Albums and playlists become folders among the songs but are not added to tracks.
                // Entries of other types are ignored.
                addAlbum(items, item.optJSONObject("album"));
            } else if ("playlist".equals(type)) {
                addPlaylist(items, item.optJSONObject("playlist"));
            }
        }
        if (items.isEmpty()) {
            items.add(message("empty", localized("هنوز چیزی پخش نکرده‌اید", "Nothing played yet")));
        }
        return new Listing(items, tracks);
    }

    /**
     * force drops the cached listing for this query so it is fetched again. Otherwise a result up
     * to LIST_TTL_MS old is reused. Unlike children, a signed-out error here does not clear the
     * caches.
     */
    ListenableFuture<List<MediaItem>> search(String query, boolean force) {
        // Trimming makes "  rain " and "rain" share one cache entry.
        String id = "search:" + query.trim();
        SettableFuture<List<MediaItem>> out = SettableFuture.create();
        io.execute(() -> {
            try {
                if (force) {
                    listings.remove(id);
                }
                out.set(load(id).items);
            } catch (CarApi.SignedOutException signedOut) {
                out.set(java.util.Collections.singletonList(signInMessage()));
            } catch (Exception e) {
                out.set(java.util.Collections.singletonList(
                        message("error", localized("جستجو انجام نشد", "Search failed"))));
            }
        });
        return out;
    }

    /**
     * An empty query returns the empty message without a request. Non-empty queries are
     * URL-encoded with Uri.encode.
     */
    private Listing search(String query) throws Exception {
        if (query.isEmpty()) {
            return songs("search:", java.util.Collections.emptyList(), null);
        }
        Object data = CarApi.get(context, "search?type=song&page=0&q=" + Uri.encode(query));
        JSONArray list = CarApi.list(data);
        List<NativeExoPlayer.Track> tracks = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // A hit may wrap a song or a remix, or be the song itself when it has an "audio"
            // field. Null hits, hits that CarApi.track returns no track for, and duplicate ids are
            // dropped.
            JSONObject songData = item.optJSONObject("song");
            if (songData == null) {
                songData = item.optJSONObject("remix");
            }
            if (songData == null && item.has("audio")) {
                songData = item;
            }
            NativeExoPlayer.Track track = CarApi.track(context, songData);
            if (track != null && indexOf(tracks, track.id) < 0) {
                tracks.add(track);
            }
        }
        return songs("search:" + query, tracks, localized("آهنگی پیدا نشد", "No songs found"));
    }

    // ---------------------------------------------------------------- queues

    /** True when a media id names a playable song rather than a folder or a message. */
    static boolean isCarSongId(String mediaId) {
        // Only song ids contain SEP. Message ids are also excluded by their prefix.
        return mediaId != null && mediaId.contains(SEP) && !mediaId.startsWith("msg:");
    }

    /**
     * Resolves "containerId|trackId" to the container's tracks and the track's index in them.
     */
    ListenableFuture<Queue> queueFor(String mediaId) {
        SettableFuture<Queue> out = SettableFuture.create();
        // mediaId must contain SEP, as isCarSongId checks; with none, split is -1 and substring
        // throws on the calling thread. Splitting at the last SEP keeps a container id that itself
        // contains "|": "search:a|b|7" gives "search:a|b" and "7".
        int split = mediaId.lastIndexOf(SEP);
        String containerId = mediaId.substring(0, split);
        String trackId = mediaId.substring(split + 1);
        io.execute(() -> {
            try {
                // A cached listing is used even past LIST_TTL_MS while it still holds the track.
                // Otherwise load rebuilds or reuses it under the usual rules.
                Listing listing = listings.get(containerId);
                if (listing == null || indexOf(listing.tracks, trackId) < 0) {
                    listing = load(containerId);
                }
                int index = indexOf(listing.tracks, trackId);
                // If the track is missing even after loading, playback starts at index 0. Load
                // failures, including signed-out, fail the future.
                out.set(new Queue(listing.tracks, Math.max(0, index)));
            } catch (Exception e) {
                out.setException(e);
            }
        });
        return out;
    }

    ListenableFuture<Queue> queueForQuery(String query) {
        SettableFuture<Queue> out = SettableFuture.create();
        io.execute(() -> {
            try {
                // The queue starts at the first search result. With no results, the track list is
                // empty.
                Listing listing = load("search:" + query.trim());
                out.set(new Queue(listing.tracks, 0));
            } catch (Exception e) {
                out.setException(e);
            }
        });
        return out;
    }

    /**
     * Linear scan by id that returns the first match, or -1 when none matches.
     */
    private static int indexOf(List<NativeExoPlayer.Track> tracks, String trackId) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).id.equals(trackId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * items is what the car shows, and tracks is the playable queue for that container. at is the
     * creation time that load checks against the TTL.
     */
    private static final class Listing {
        final List<MediaItem> items;
        final List<NativeExoPlayer.Track> tracks;
        final long at;

        Listing(List<MediaItem> items, List<NativeExoPlayer.Track> tracks) {
            this.items = items;
            this.tracks = tracks;
            this.at = System.currentTimeMillis();
        }
    }

    /**
     * A track list and the position in it where playback starts.
     */
    static final class Queue {
        final List<NativeExoPlayer.Track> tracks;
        final int index;

        Queue(List<NativeExoPlayer.Track> tracks, int index) {
            this.tracks = tracks;
            this.index = index;
        }
    }

    /**
     * Maps each ASCII digit to the digit at the same offset from U+06F0. Other characters, such as
     * a minus sign, pass through unchanged, so 305 becomes "۳۰۵".
     */
    static String toPersianDigits(int value) {
        String western = String.valueOf(value);
        StringBuilder out = new StringBuilder();
        for (char c : western.toCharArray()) {
            out.append(c >= '0' && c <= '9' ? (char) (c - '0' + '\u06f0') : c);
        }
        return out.toString();
    }

    /**
     * Runs caller work on the same three-thread pool as browsing.
     */
    void execute(Runnable runnable) {
        io.execute(runnable);
    }
}
