/*
 * Gives the web page a read-only view of the device's photos and videos and serves their bytes
 * through intercepted WebView requests. Every listing (albums, session pages, latest, export
 * results) adds the ids it lists to a random-token grant, and serve answers only when that token's
 * grant allows the requested id. Sessions keep an ordered snapshot of ids; a ContentObserver
 * debounces MediaStore changes into reconcile passes, which diff snapshots and emit
 * libraryChanged. Thumbnails and previews render on a newest-first pool into a byte LRU, while
 * exports run one at a time, writing files under the cache or pointing at the source. attach must
 * run before change events flow, and mediaBase builds URLs from the attached bridge.
 */
package com.ralsatix.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BiConsumer;

/**
 * The media library behind {@link MediaLibraryPlugin}: albums and paged sessions over MediaStore,
 * change events for open sessions, the token-scoped {@code /_kelvin_media/} routes served through
 * the WebView client, exports, probe and latest. One instance per process.
 *
 * <p>Events sent through the attached listener:
 * <ul>
 *   <li>{@code libraryChanged} {sessionId, total, inserted, removedIds, reset} - only while in the
 *       foreground</li>
 *   <li>{@code exportProgress} {exportId, index, id, progress} - Standard video transcodes</li>
 *   <li>{@code exportItem} {exportId, index, id, ok, ...} - one per exported id, in order</li>
 *   <li>{@code exportDone} {exportId, exported, failed, cancelled}</li>
 * </ul>
 */
final class MediaLibraryCore {

    /**
     * All lookups go through the Files table, so images and videos share one query and one _id
     * space.
     */
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    /**
     * Row reads these by position 0 to 9, so this order must match Row's constructor.
     */
    private static final String[] ROW_COLUMNS = {
        "_id", "media_type", "mime_type", "_display_name", "_size", "date_added",
        "width", "height", "orientation", "duration"
    };
    /**
     * Passed to FutureStream as the wait for a thumbnail render; previews get 30 s.
     */
    private static final long THUMB_WAIT_MS = 15_000L;
    private static final long PREVIEW_WAIT_MS = 30_000L;
    private static final int RENDER_QUALITY = 85;
    /**
     * Lets the WebView keep rendered JPEGs privately for an hour.
     */
    private static final String RENDER_CACHE_CONTROL = "private, max-age=3600";
    // Change notifications arriving within this window are folded into one reconcile pass.
    private static final long CHANGE_DEBOUNCE_MS = 300L;

    /**
     * Volatile so interceptOrNull, called from WebView threads, reads the published instance
     * without a lock.
     */
    private static volatile MediaLibraryCore instance;

    private final Context context;
    /**
     * Holds every token and the ids it may serve; all serving checks go through it.
     */
    private final MediaGrants grants = MediaGrants.createDefault();
    /**
     * Session and export ids come from this, so they cannot be guessed from earlier ones.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Two FIFO workers for work scheduled by runIo, including reconcile passes and export
     * directory deletion.
     */
    private final ThreadPoolExecutor io = MediaThreads.fifo(2, "kelvin-media-io");
    // Newest request first, so the rows the user scrolled to render before the ones scrolled past.
    private final ThreadPoolExecutor renders = MediaThreads.lifo(3, "kelvin-media-render");
    /**
     * A single worker, so exports run one after another in the order they were started.
     */
    private final ThreadPoolExecutor exporter = MediaThreads.fifo(1, "kelvin-media-export");
    /**
     * Rendered JPEGs keyed kind:id:tier, bounded to 32 MiB in total.
     */
    private final MediaThreads.ByteLru renderCache = new MediaThreads.ByteLru(32L * 1024 * 1024);
    /**
     * The last failure per id for up to 256 ids, reported by probe.
     */
    private final MediaThreads.RecentFailures failures = new MediaThreads.RecentFailures(256);
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Export> exports = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in libraryChanged can cancel the pending
     * pass. The pass itself runs on io, off the main thread.
     */
    private final Runnable reconcileSoon = () -> runIo(this::reconcileAll);
    private final File exportRoot;

    private volatile Bridge bridge;
    private volatile BiConsumer<String, JSObject> listener;
    /**
     * Starts true, so changes that arrive before the first setForeground call are reconciled at
     * once.
     */
    private volatile boolean foreground = true;
    private volatile boolean changePending;
    /**
     * Guarded by this object's monitor; ensures attach registers the observer at most once per
     * process.
     */
    private boolean observing;

    /**
     * The volatile read lets later calls skip the lock. The application context is kept so the
     * singleton never holds an Activity.
     */
    static MediaLibraryCore get(Context context) {
        MediaLibraryCore current = instance;
        if (current != null) return current;
        synchronized (MediaLibraryCore.class) {
            if (instance == null) instance = new MediaLibraryCore(context.getApplicationContext());
            return instance;
        }
    }

    private MediaLibraryCore(Context context) {
        this.context = context;
        // Each export writes into a subdirectory named by its id under this root.
        exportRoot = new File(context.getCacheDir(), "kelvin-export");
        // Export files never outlive the process whose grants served them.
        deleteTree(exportRoot);
    }

    /** Binds the bridge (for the local URL) and the event sink; the latest call wins. */
    void attach(Bridge bridge, BiConsumer<String, JSObject> listener) {
        // Bridge and listener are replaced on every call, so a recreated plugin takes over the
        // events; only observer registration happens once.
        this.bridge = bridge;
        this.listener = listener;
        synchronized (this) {
            if (observing) return;
            observing = true;
        }
        // Callbacks run on the main looper and only restart the debounce timer.
        ContentObserver observer = new ContentObserver(main) {
            @Override
            public void onChange(boolean selfChange) {
                libraryChanged();
            }
        };
        // The watched URIs depend on the SDK level; all of them share this one observer and
        // include descendants.
        for (String uri : MediaQuery.observedUris(Build.VERSION.SDK_INT)) {
            context.getContentResolver().registerContentObserver(Uri.parse(uri), true, observer);
        }
    }

    void setForeground(boolean value) {
        foreground = value;
        // Changes seen while in the background are reconciled on return.
        if (value && changePending) libraryChanged();
    }

    void runIo(Runnable task) {
        io.execute(task);
    }

    private void emit(String event, JSObject data) {
        // Read once into a local so a concurrent attach cannot swap the listener between the null
        // check and the call.
        BiConsumer<String, JSObject> current = listener;
        if (current != null) current.accept(event, data);
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    private static boolean hasFavorites() {
        // The is_favorite column exists from Android 11, so favorites are queried only there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private String newId() {
        // 16 lowercase hex characters: the shortest form MediaRoute.isExportId accepts.
        return MediaGrants.randomHex(random, 8);
    }

    private String mediaBase(MediaGrants.Grant grant) {
        Bridge current = bridge;
        // Without an attached bridge the base starts at the bare prefix, which makes the URL
        // relative to the page.
        String local = current == null ? "" : current.getLocalUrl();
        return local + MediaRoute.PREFIX + grant.token + "/";
    }

    // ---- albums ---------------------------------------------------------------

    JSObject listAlbums(String kinds) {
        boolean favorites = hasFavorites();
        // relative_path exists from Android 10; each optional column is requested only where the
        // level has it.
        boolean paths = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        List<String> columns = new ArrayList<>(Arrays.asList(
            "_id", "media_type", "date_added", "bucket_id", "bucket_display_name"));
        if (paths) columns.add("relative_path");
        if (favorites) columns.add("is_favorite");
        MediaAlbums albums = new MediaAlbums();
        // _size>0 keeps zero-byte rows out of every album count and cover choice.
        try (Cursor c = resolver().query(FILES, columns.toArray(new String[0]),
                MediaQuery.kindsClause(kinds) + " AND _size>0", null, null)) {
            if (c == null) throw new IllegalStateException("MediaStore unavailable");
            // indexOf gives -1 for a column that was not added; the paths and favorites flags stop
            // that index from ever being read.
            int pathIndex = columns.indexOf("relative_path");
            int favIndex = columns.indexOf("is_favorite");
            while (c.moveToNext()) {
                // Positions 0 to 4 are the five fixed columns, always first and in this order.
                albums.add(c.getLong(3), c.getString(4), paths ? c.getString(pathIndex) : null,
                    c.getInt(1), c.getLong(2), c.getLong(0), favorites && c.getInt(favIndex) == 1);
            }
        }
        // Covers are served under a grant of their own that expires after the retention period.
        MediaGrants.Grant grant = grants.create("albums");
        // Retired straight away: it serves covers for the retention period and then lapses, since
        // nothing closes it later.
        grants.retire(grant, MediaGrants.RETAIN_MS);
        JSArray list = new JSArray();
        for (MediaAlbums.Album album : albums.albums(kinds, favorites)) {
            JSObject item = new JSObject();
            item.put("id", album.id);
            item.put("title", album.title);
            if (album.sub != null) item.put("sub", album.sub);
            item.put("kind", album.kind);
            item.put("count", album.count);
            // Only albums with a positive cover id get coverId, and only those ids are allowed on
            // the grant.
            if (album.coverId > 0) {
                grants.allow(grant, album.coverId);
                item.put("coverId", String.valueOf(album.coverId));
            }
            if (album.key != null) item.put("key", album.key);
            item.put("folders", new JSArray(album.folders));
            list.put(item);
        }
        JSObject out = new JSObject();
        out.put("albums", list);
        out.put("mediaBase", mediaBase(grant));
        return out;
    }

    // ---- sessions -------------------------------------------------------------

    /** One open album view: its query, the snapshot it pages from and the grant serving it. */
    static final class Session {
        final String id;
        final MediaQuery query;
        final MediaGrants.Grant grant;
        /**
         * Replaced as a whole by reconcile under the session's lock. page takes one reference, so
         * a page never mixes two snapshots.
         */
        volatile MediaSnapshot snapshot;
        /**
         * Set on every page call; reconcileAll compares it with the current time to choose between
         * reconciling now and marking stale.
         */
        volatile long lastActiveAt;
        // Set when a change arrived while the session was idle; the next page reconciles first.
        volatile boolean stale;
        /**
         * Set by closeSession; reconcile checks it so a closed session emits nothing more.
         */
        volatile boolean closed;

        Session(String id, MediaQuery query, MediaGrants.Grant grant, MediaSnapshot snapshot) {
            this.id = id;
            this.query = query;
            this.grant = grant;
            this.snapshot = snapshot;
            this.lastActiveAt = System.currentTimeMillis();
        }
    }

    /**
     * Reads the whole snapshot before returning, and the first page comes in the same answer.
     */
    JSObject openSession(String kinds, String albumId, Integer first) {
        // forAlbum throws IllegalArgumentException for a malformed album id.
        MediaQuery query = MediaQuery.forAlbum(kinds, albumId, hasFavorites());
        MediaSnapshot snapshot = load(query, null);
        // A new grant per session; its ids are added page by page as they are listed.
        Session session = new Session(newId(), query, grants.create("session"), snapshot);
        sessions.put(session.id, session);
        // firstPageSize turns the optional first count into the limit of the opening page.
        JSObject out = page(session, 0, MediaSnapshot.firstPageSize(first));
        out.put("mediaBase", mediaBase(session.grant));
        return out;
    }

    Session session(String id) {
        if (id == null) return null;
        Session session = sessions.get(id);
        // An unknown id and a closed session both give null.
        return session == null || session.closed ? null : session;
    }

    JSObject page(Session session, int offset, int limit) {
        session.lastActiveAt = System.currentTimeMillis();
        // A change that was skipped while idle is applied now, before the window is cut, so the
        // offsets refer to current data.
        if (session.stale) reconcile(session, false);
        MediaSnapshot snapshot = session.snapshot;
        // window gives a start (inclusive) and end (exclusive) inside the snapshot. The returned
        // offset is that start, which may differ from the one asked for.
        int[] window = MediaSnapshot.window(offset, limit, snapshot.total());
        JSArray items = new JSArray();
        for (int i = window[0]; i < window[1]; i++) {
            // Listing an id is what lets the session's token serve it.
            grants.allow(session.grant, snapshot.ids[i]);
            JSObject item = new JSObject();
            item.put("id", String.valueOf(snapshot.ids[i]));
            item.put("type", snapshot.types[i] == MediaAlbums.TYPE_VIDEO ? "video" : "image");
            // date_added is in seconds; the page receives milliseconds.
            item.put("addedAt", snapshot.added[i] * 1000L);
            items.put(item);
        }
        JSObject out = new JSObject();
        out.put("sessionId", session.id);
        out.put("offset", window[0]);
        out.put("total", snapshot.total());
        out.put("items", items);
        return out;
    }

    void closeSession(String id) {
        // Removed from the map first so no new lookup finds it; closed then stops a reconcile that
        // is already queued.
        Session session = sessions.remove(id);
        if (session == null) return;
        session.closed = true;
        // Items already on screen keep loading for the retention period.
        grants.retire(session.grant, MediaGrants.RETAIN_MS);
    }

    /** Re-reads every open session and reports each one as reset. */
    void resetAllSessions() {
        // Runs on io so the caller does not wait. A session whose read fails is marked stale and
        // is retried on its next page.
        runIo(() -> {
            for (Session session : sessions.values()) {
                try {
                    reconcile(session, true);
                } catch (RuntimeException error) {
                    session.stale = true;
                }
            }
        });
    }

    /**
     * Reads the ordered rows of a query. When {@code previous} is given and its head still matches
     * (same total, same first id), it is returned as is.
     */
    private MediaSnapshot load(MediaQuery query, MediaSnapshot previous) {
        // An empty query gives an empty snapshot without querying MediaStore.
        if (query.empty) return new MediaSnapshot(new long[0], new int[0], new long[0]);
        try (Cursor c = resolver().query(FILES, new String[] {"_id", "media_type", "date_added"},
                query.selection, query.args, MediaQuery.ORDER)) {
            if (c == null) throw new IllegalStateException("MediaStore unavailable");
            // -1 stands for no rows.
            long firstId = c.moveToFirst() ? c.getLong(0) : -1L;
            // Only the total and first id are compared, so an unchanged head keeps the old
            // snapshot object.
            if (previous != null && !MediaSnapshot.headChanged(previous, firstId, c.getCount())) {
                return previous;
            }
            MediaSnapshot.Builder builder = new MediaSnapshot.Builder(c.getCount());
            // moveToFirst moved the cursor, so it is rewound before the full read.
            c.moveToPosition(-1);
            while (c.moveToNext()) builder.add(c.getLong(0), c.getInt(1), c.getLong(2));
            return builder.build();
        }
    }

    private void libraryChanged() {
        // Each change cancels the pending pass and schedules a new one. A burst of changes 100 ms
        // apart therefore yields one pass, 300 ms after the last change.
        main.removeCallbacks(reconcileSoon);
        main.postDelayed(reconcileSoon, CHANGE_DEBOUNCE_MS);
    }

    private void reconcileAll() {
        // In the background only a flag is set; setForeground replays the change when the app
        // returns.
        if (!foreground) {
            changePending = true;
            return;
        }
        changePending = false;
        long now = System.currentTimeMillis();
        for (Session session : sessions.values()) {
            // Sessions idle for longer than MediaSnapshot.IDLE_MS wait for their next page.
            if (!MediaSnapshot.reconcileNow(session.lastActiveAt, now, session.snapshot != null)) {
                session.stale = true;
                continue;
            }
            try {
                reconcile(session, false);
            } catch (RuntimeException error) {
                session.stale = true;
            }
        }
    }

    private void reconcile(Session session, boolean reset) {
        // The session's lock keeps reconciles from page, the observer and reset from interleaving
        // their snapshot swaps and events.
        synchronized (session) {
            if (session.closed) return;
            // Cleared before loading; if the load throws, the callers set it back to true.
            session.stale = false;
            MediaSnapshot before = session.snapshot;
            MediaSnapshot after = load(session.query, reset ? null : before);
            // The same object means load found the head unchanged, so there is nothing to report.
            if (after == before) return;
            session.snapshot = after;
            // A reset reports no inserts and no removals, only reset true, which tells the page to
            // reload from scratch.
            MediaSnapshot.Diff diff = reset
                ? new MediaSnapshot.Diff(0, new ArrayList<Long>(), true)
                : MediaSnapshot.diff(before.ids, after.ids);
            // A fresh snapshot with the same ids emits nothing.
            if (diff.empty()) return;
            JSArray removed = new JSArray();
            for (Long id : diff.removedIds) removed.put(String.valueOf(id));
            JSObject event = new JSObject();
            event.put("sessionId", session.id);
            event.put("total", after.total());
            event.put("inserted", diff.inserted);
            event.put("removedIds", removed);
            event.put("reset", diff.reset);
            emit("libraryChanged", event);
        }
    }

    // ---- rows -----------------------------------------------------------------

    /** The MediaStore facts one row carries. */
    private static final class Row {
        final long id;
        final int type;
        final String mime;
        final String name;
        final long size;
        final long added;
        final int width;
        final int height;
        final int orientation;
        final long duration;

        /**
         * Reads by position, so the cursor must have been queried with ROW_COLUMNS.
         */
        Row(Cursor c) {
            id = c.getLong(0);
            type = c.getInt(1);
            mime = c.getString(2);
            name = c.getString(3);
            size = c.getLong(4);
            added = c.getLong(5);
            width = c.getInt(6);
            height = c.getInt(7);
            orientation = c.getInt(8);
            duration = c.getLong(9);
        }

        boolean video() {
            return type == MediaAlbums.TYPE_VIDEO;
        }

        Uri uri() {
            // Builds the item's URI in the image or video collection, according to its type.
            return ContentUris.withAppendedId(video()
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        /** Width and height as displayed. */
        int[] oriented() {
            return MediaRoute.orientedSize(width, height, orientation);
        }
    }

    /** Image and video rows for the given ids; other ids are absent from the map. */
    private Map<Long, Row> rows(long[] ids) {
        // Rows of other media types are read but dropped, so callers see those ids as missing.
        Map<Long, Row> out = new HashMap<>();
        MediaQuery query = MediaQuery.byIds(ids, 0, ids.length);
        if (query.empty) return out;
        try (Cursor c = resolver().query(FILES, ROW_COLUMNS, query.selection, query.args, null)) {
            if (c == null) throw new IllegalStateException("MediaStore unavailable");
            while (c.moveToNext()) {
                Row row = new Row(c);
                if (row.type == MediaAlbums.TYPE_IMAGE || row.type == MediaAlbums.TYPE_VIDEO) {
                    out.put(row.id, row);
                }
            }
        }
        return out;
    }

    private Row row(long id) {
        // Null for a missing id, and for one that is neither image nor video.
        return rows(new long[] {id}).get(id);
    }

    private static JSObject describe(Row row) {
        int[] size = row.oriented();
        JSObject out = new JSObject();
        out.put("id", String.valueOf(row.id));
        out.put("type", row.video() ? "video" : "image");
        if (row.mime != null) out.put("mime", row.mime);
        if (row.name != null) out.put("name", row.name);
        out.put("size", row.size);
        out.put("width", size[0]);
        out.put("height", size[1]);
        if (row.video()) out.put("durationMs", row.duration);
        out.put("addedAt", row.added * 1000L);
        return out;
    }

    // ---- latest + probe -------------------------------------------------------

    /** The newest image or video added within {@code withinMs}, or {} when there is none. */
    JSObject latest(long withinMs) {
        // The cutoff is in seconds, matching date_added. With withinMs 60000 at 1700000000000 ms,
        // since is 1699999940.
        long since = (System.currentTimeMillis() - withinMs) / 1000L;
        // The same mixed image and video filter as an album view; the first row under ORDER is the
        // answer.
        MediaQuery query = MediaQuery.forAlbum("mixed", null, false)
            .and("date_added>=?", String.valueOf(since));
        Row row;
        try (Cursor c = resolver().query(FILES, ROW_COLUMNS, query.selection, query.args,
                MediaQuery.ORDER)) {
            if (c == null || !c.moveToFirst()) return new JSObject();
            row = new Row(c);
        }
        // A one-off grant that allows only this id and lapses after the retention period.
        MediaGrants.Grant grant = grants.create("latest");
        grants.retire(grant, MediaGrants.RETAIN_MS);
        grants.allow(grant, row.id);
        JSObject out = describe(row);
        out.put("mediaBase", mediaBase(grant));
        return out;
    }

    /**
     * Current facts for each id: whether its row still exists, its metadata, whether a live
     * grant lists it, and the last failure recorded for it.
     */
    JSObject probe(long[] ids) {
        // One query covers all ids; each entry of ids gets its own item, in the given order,
        // duplicates included.
        Map<Long, Row> found = rows(ids);
        JSArray items = new JSArray();
        for (long id : ids) {
            Row row = found.get(id);
            JSObject item;
            if (row != null) {
                item = describe(row);
            } else {
                item = new JSObject();
                item.put("id", String.valueOf(id));
            }
            item.put("exists", row != null);
            // listed reflects any live grant, not one particular token.
            item.put("listed", grants.isListed(id));
            String failure = failures.get(id);
            if (failure != null) item.put("failure", failure);
            items.put(item);
        }
        JSObject out = new JSObject();
        out.put("items", items);
        return out;
    }

    // ---- serving --------------------------------------------------------------

    /**
     * Answers {@code /_kelvin_media/...} requests on the app's own origin; null for every other
     * request, and while no core exists.
     */
    static WebResourceResponse interceptOrNull(Bridge bridge, WebResourceRequest request) {
        // Reads the static instance without creating it, so requests made before the core exists
        // fall through to the WebView.
        MediaLibraryCore core = instance;
        Uri url = request.getUrl();
        if (core == null || bridge == null || url == null || !MediaRoute.isMediaPath(url.getPath())) {
            return null;
        }
        String origin = bridge.getLocalUrl();
        Uri app = Uri.parse(origin);
        // Scheme and authority must match the bridge's local URL, ignoring case; a media path on
        // any other origin is left to the WebView.
        if (app.getScheme() == null || !app.getScheme().equalsIgnoreCase(url.getScheme())
                || app.getAuthority() == null || !app.getAuthority().equalsIgnoreCase(url.getAuthority())) {
            return null;
        }
        return core.serve(origin, request);
    }

    private WebResourceResponse serve(String origin, WebResourceRequest request) {
        Uri url = request.getUrl();
        MediaRoute route = MediaRoute.parse(url.getPath(), url.getQueryParameter("size"));
        if (route == null) return status(404, "Not Found");
        Map<String, String> headers = request.getRequestHeaders();
        // Requests whose Referer MediaRoute rejects for this origin get 403 before any lookup.
        if (!MediaRoute.refererAcceptable(header(headers, "Referer"), origin, false)) {
            return status(403, "Forbidden");
        }
        // A Range header wins; media elements that can't send one may pass off/last instead.
        String range = header(headers, "Range");
        if (range == null) {
            range = MediaRange.headerFromQuery(
                url.getQueryParameter("off"), url.getQueryParameter("last"));
        }
        try {
            // Export URLs are checked against their export's own grant inside serveExport, so they
            // skip canServe.
            if (route.kind == 'x') return serveExport(route, range);
            if (!grants.canServe(route.token, route.id)) return status(403, "Forbidden");
            // Kind o is the original bytes; every other kind is a rendered JPEG.
            if (route.kind == 'o') return serveOriginal(route.id, range);
            return serveRendered(route);
        } catch (IOException | RuntimeException error) {
            // Missing rows, revoked permission and unreadable files all read as not found.
            return status(404, "Not Found");
        }
    }

    private static String header(Map<String, String> headers, String name) {
        // Header names are compared ignoring case, whatever case the WebView's map uses.
        if (headers == null) return null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    private static WebResourceResponse status(int code, String reason) {
        // An empty body carrying only the status code and reason phrase.
        return new WebResourceResponse("text/plain", "UTF-8", code, reason,
            new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }

    private WebResourceResponse serveOriginal(long id, String range) throws IOException {
        Row row = row(id);
        if (row == null) return status(404, "Not Found");
        // The descriptor is owned by the stream built below; ranged closes it on 416, and
        // otherwise the consumer of the body closes it.
        ParcelFileDescriptor pfd = resolver().openFileDescriptor(row.uri(), "r");
        if (pfd == null) return status(404, "Not Found");
        // getStatSize is -1 when the size is unknown, and the MediaStore size is used instead.
        long total = pfd.getStatSize() >= 0 ? pfd.getStatSize() : row.size;
        return ranged(mimeOr(row.mime), total, range,
            new ParcelFileDescriptor.AutoCloseInputStream(pfd), null);
    }

    /**
     * A 200/206/416 response over {@code source}, which starts at byte 0 and is closed here on
     * 416. With an EXIF plan, its ranges are zeroed as the bytes stream out.
     */
    private static WebResourceResponse ranged(String mime, long total, String rangeHeader,
            InputStream source, MediaExif.Plan redact) throws IOException {
        // A negative total is treated as 0.
        MediaRange range = MediaRange.resolve(rangeHeader, Math.max(0L, total));
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        if (range.contentRange() != null) headers.put("Content-Range", range.contentRange());
        if (range.status == 416) {
            source.close();
            return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers,
                MediaStreams.RangeBody.empty());
        }
        InputStream body = source;
        try {
            // The source starts at byte 0, so it is skipped to the range start: for
            // bytes=1000-1999 it skips 1000 bytes and the body is 1000 bytes long.
            MediaStreams.skipFully(body, range.start);
        } catch (IOException error) {
            // No response will own the stream after a failed skip, so it is closed here.
            body.close();
            throw error;
        }
        // The redactor is given the absolute start offset so it zeroes the right bytes inside a
        // partial range.
        if (redact != null) body = new MediaExif.RedactingInputStream(body, range.start, redact);
        // Caps the body at the range length, since the source continues to the end of the file.
        body = new MediaStreams.BoundedInputStream(body, range.length());
        // The WebView may itself skip to the range start; RangeBody absorbs that skip.
        body = new MediaStreams.RangeBody(body, range.start, range.length());
        headers.put("Content-Length", String.valueOf(range.length()));
        return new WebResourceResponse(mime, null, range.status,
            range.status == 206 ? "Partial Content" : "OK", headers, body);
    }

    private static String mimeOr(String mime) {
        return mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
    }

    /** Thumbnail or preview JPEG, rendered off the WebView thread and cached by id and tier. */
    private WebResourceResponse serveRendered(MediaRoute route) {
        // Kind t is a thumbnail; every other rendered kind is a preview, with its own tiers.
        boolean thumb = route.kind == 't';
        int tier = thumb ? MediaRoute.thumbTier(route.size) : MediaRoute.previewTier(route.size);
        // For example, t:42:3 caches one size of one item, so each tier of each id renders once.
        String key = route.kind + ":" + route.id + ":" + tier;
        byte[] cached = renderCache.get(key);
        InputStream body;
        if (cached != null) {
            body = new ByteArrayInputStream(cached);
        } else {
            long id = route.id;
            // The response is returned before the render ends; its body is a FutureStream over
            // this task.
            FutureTask<byte[]> task = new FutureTask<>(() -> {
                try {
                    byte[] bytes = render(id, thumb, tier);
                    renderCache.put(key, bytes);
                    return bytes;
                } catch (Exception | OutOfMemoryError error) {
                    failures.put(id, route.kind + ":" + error.getClass().getSimpleName());
                    throw error;
                }
            });
            // renders runs the newest request first, so this task goes ahead of older queued ones.
            renders.execute(task);
            body = new MediaThreads.FutureStream(task, renders,
                thumb ? THUMB_WAIT_MS : PREVIEW_WAIT_MS, null,
                reason -> failures.put(id, route.kind + ":" + reason));
        }
        Map<String, String> headers = new HashMap<>();
        // Headers and status 200 are fixed here, before the render's outcome is known.
        headers.put("Cache-Control", RENDER_CACHE_CONTROL);
        return new WebResourceResponse("image/jpeg", null, 200, "OK", headers, body);
    }

    private byte[] render(long id, boolean thumb, int tier) throws IOException {
        Row row = row(id);
        if (row == null) throw new FileNotFoundException("media " + id);
        Bitmap bitmap;
        if (row.video()) {
            bitmap = videoFrame(row.uri());
        } else {
            // Reads only the bounds first, so a sample size can spare large photos a full-size
            // decode.
            int[] raw = bounds(row.uri());
            // The target is sized in displayed orientation and then mapped back for sampling: a
            // 4000x3000 raw image at 90 degrees shows as 3000x4000.
            int[] shown = MediaRoute.orientedSize(raw[0], raw[1], row.orientation);
            int[] want = thumb
                ? MediaRoute.coverSize(shown[0], shown[1], tier)
                : MediaRoute.fitLongEdge(shown[0], shown[1], tier);
            int[] req = MediaRoute.orientedSize(want[0], want[1], row.orientation);
            bitmap = rotate(decode(row.uri(), MediaRoute.sampleSize(raw[0], raw[1], req[0], req[1])),
                row.orientation);
        }
        // Sizes again from the actual bitmap, since sampled decodes and video frames rarely land
        // on the tier exactly; the final scale reaches it.
        int[] out = thumb
            ? MediaRoute.coverSize(bitmap.getWidth(), bitmap.getHeight(), tier)
            : MediaRoute.fitLongEdge(bitmap.getWidth(), bitmap.getHeight(), tier);
        bitmap = scale(bitmap, out[0], out[1]);
        try {
            return compress(bitmap, Bitmap.CompressFormat.JPEG, RENDER_QUALITY);
        } finally {
            // The bitmap is recycled after encoding, on failure as well.
            bitmap.recycle();
        }
    }

    /**
     * Takes the retriever's representative frame; RuntimeExceptions from the source become
     * IOException, so callers handle both the same way.
     */
    private Bitmap videoFrame(Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) throw new IOException("no video frame");
            return frame;
        } catch (RuntimeException error) {
            throw new IOException("video frame failed", error);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing left to free.
            }
        }
    }

    /** Raw (unrotated) pixel size of an encoded image. */
    private int[] bounds(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header: outWidth and outHeight are filled in and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // Sizes of zero or less mean the stream could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("not an image");
        return new int[] {options.outWidth, options.outHeight};
    }

    private Bitmap decode(Uri uri, int sample) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream gives null instead of throwing on data it cannot decode.
        if (bitmap == null) throw new IOException("decode failed");
        return bitmap;
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = resolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException(uri.toString());
        return in;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Multiples of 360, including 0, return the bitmap unchanged.
        if (degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when createBitmap actually made a new bitmap.
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The input is recycled only when a new bitmap was made.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(format, quality, out)) throw new IOException("encode failed");
        return out.toByteArray();
    }

    // ---- exports --------------------------------------------------------------

    /** One export request; its files live under the export's own cache directory. */
    private static final class Export {
        final String id;
        final MediaGrants.Grant grant;
        final long[] ids;
        final String mode;
        final int maxSide;
        final int quality;
        final boolean stripGps;
        final String video;
        final File dir;
        final Item[] items;
        /**
         * Per-id cancels; cancelled(mediaId) checks them together with the whole-export flag and
         * the release flag.
         */
        final Set<Long> cancelledIds = ConcurrentHashMap.newKeySet();
        volatile boolean cancelled;
        /**
         * Set by releaseExport; it stops runExport between items and makes cancelled() true for
         * every id.
         */
        volatile boolean released;

        Export(String id, MediaGrants.Grant grant, long[] ids, String mode, int maxSide,
               int quality, boolean stripGps, String video, File dir) {
            this.id = id;
            this.grant = grant;
            this.ids = ids;
            this.mode = mode;
            this.maxSide = maxSide;
            this.quality = quality;
            this.stripGps = stripGps;
            this.video = video;
            this.dir = dir;
            // One Item per position, so a URL index maps to ids[index] and repeated ids get
            // separate items.
            this.items = new Item[ids.length];
            for (int i = 0; i < ids.length; i++) items[i] = new Item();
        }

        boolean cancelled(long mediaId) {
            return released || cancelled || cancelledIds.contains(mediaId);
        }
    }

    /**
     * What an export URL serves once ready: a written file, or the source itself (with an EXIF
     * plan to redact while streaming, when one applies).
     */
    private static final class Item {
        /**
         * Success sets file or source; these are written on the export thread and read by
         * serveExport on WebView threads, which checks file first.
         */
        volatile File file;
        volatile Uri source;
        volatile MediaExif.Plan redact;
        volatile String mime;
        // The pipeline step that was running, for MediaExportPlan.classify.
        String phase = "open";
    }

    /** Carries an already-named export failure. */
    private static final class NamedFailure extends Exception {
        final MediaExportPlan.Failure failure;

        NamedFailure(MediaExportPlan.Failure failure) {
            super(failure.toString());
            this.failure = failure;
        }
    }

    /**
     * Starts an export and answers at once with {exportId, total}; results arrive as events. Never
     * throws: a failure to start answers {error}.
     */
    JSObject startExport(long[] ids, String mode, int maxSide, int quality, boolean stripGps,
                         String video) {
        JSObject out = new JSObject();
        try {
            String exportId = newId();
            // The grant is created up front so each item's URL can be built as it finishes.
            Export export = new Export(exportId, grants.create("export"), ids, mode, maxSide,
                quality, stripGps, video, new File(exportRoot, exportId));
            exports.put(exportId, export);
            try {
                exporter.execute(() -> runExport(export));
            } catch (RuntimeException error) {
                exports.remove(exportId);
                grants.revoke(export.grant);
                throw error;
            }
            out.put("exportId", exportId);
            out.put("total", ids.length);
        } catch (Throwable error) {
            out = new JSObject();
            out.put("error", error.getClass().getSimpleName());
        }
        return out;
    }

    void cancelExport(String exportId, Long id) {
        Export export = exports.get(exportId);
        if (export == null) return;
        // A null id cancels the whole export; otherwise only that media id, at every position
        // where it appears.
        if (id == null) export.cancelled = true;
        else export.cancelledIds.add(id);
    }

    void releaseExport(String exportId) {
        Export export = exports.remove(exportId);
        if (export == null) return;
        // Marked released before the grant is revoked; removal from the map already makes its URLs
        // answer 403.
        export.released = true;
        grants.revoke(export.grant);
        // A write still running sees the release when it finishes and removes its own file.
        runIo(() -> deleteTree(export.dir));
    }

    private void runExport(Export export) {
        int exported = 0;
        int failed = 0;
        for (int index = 0; index < export.ids.length; index++) {
            // After a release, no further items and no exportDone are emitted.
            if (export.released) return;
            JSObject item = exportOne(export, index);
            if (item.optBoolean("ok")) exported++; else failed++;
            emit("exportItem", item);
        }
        // The files stay reachable for the retention period, or until released.
        grants.retire(export.grant, MediaGrants.RETAIN_MS);
        JSObject done = new JSObject();
        done.put("exportId", export.id);
        done.put("exported", exported);
        done.put("failed", failed);
        // Reflects only a whole-export cancel, not per-id ones.
        done.put("cancelled", export.cancelled);
        emit("exportDone", done);
    }

    private JSObject exportOne(Export export, int index) {
        long id = export.ids[index];
        Item item = export.items[index];
        JSObject out = new JSObject();
        Row row = null;
        try {
            // A cancel that came before the item started skips even the row lookup.
            if (export.cancelled(id)) throw new CancellationException();
            row = row(id);
            if (row == null) throw new NamedFailure(new MediaExportPlan.Failure("gone", "row_missing"));
            JSObject result = row.video() ? exportVideo(export, index, item, row)
                : exportImage(export, index, item, row);
            out = result;
            out.put("ok", true);
            // The URL is mediaBase, x/, the export id and the index; serveExport matches it
            // through the export's own grant token.
            out.put("url", mediaBase(export.grant) + "x/" + export.id + "/" + index);
        } catch (Throwable error) {
            out = new JSObject();
            out.put("ok", false);
            // Any cancel counts as cancelled and is never recorded as a failure. That includes one
            // that arrived while the item was failing and a transcoder stop reported as cancelled.
            if (error instanceof CancellationException || export.cancelled(id)
                    || (error instanceof MediaVideoTranscoder.Failure
                        && "cancelled".equals(((MediaVideoTranscoder.Failure) error).detail))) {
                out.put("reason", "cancelled");
            } else {
                MediaExportPlan.Failure failure = name(error, item, id, row);
                out.put("reason", failure.reason);
                out.put("detail", failure.detail);
                failures.put(id, failure.toString());
            }
        }
        out.put("exportId", export.id);
        out.put("index", index);
        out.put("id", String.valueOf(id));
        return out;
    }

    private MediaExportPlan.Failure name(Throwable error, Item item, long id, Row row) {
        if (error instanceof NamedFailure) return ((NamedFailure) error).failure;
        boolean exists;
        try {
            // The row is looked up again, since it may have vanished after the first lookup.
            exists = row(id) != null;
        } catch (RuntimeException lookup) {
            // Unknown, so the error itself decides (e.g. a revoked permission).
            exists = true;
        }
        // String.valueOf turns a null message into the text null, so the contains check works.
        String message = String.valueOf(error.getMessage());
        // True when the row was added recently enough that its file may still be incomplete.
        boolean ioPending = row != null
            && MediaExportPlan.recentlyWritten(row.added, System.currentTimeMillis());
        MediaExportPlan.Failure failure = MediaExportPlan.classify(
            item.phase, error, exists, message.contains("ENOSPC"), ioPending);
        // A transcoder failure keeps its own code in place of the generic one.
        if (error instanceof MediaVideoTranscoder.Failure && "decode_failed".equals(failure.reason)) {
            return new MediaExportPlan.Failure(failure.reason,
                ((MediaVideoTranscoder.Failure) error).detail);
        }
        return failure;
    }

    private JSObject exportVideo(Export export, int index, Item item, Row row) throws Exception {
        MediaExportPlan plan = MediaExportPlan.videoPlan(row.mime, export.video);
        String name = MediaExportPlan.outName(row.name, row.id, plan.outMime, row.mime);
        JSObject out = new JSObject();
        // A streamed export points at the source with no copy; serveExport serves it through the
        // source path.
        if (plan.action == MediaExportPlan.Action.VIDEO_STREAM) {
            // sourceSize opens the file, so an unreadable source fails here before the item is
            // filled in.
            long size = sourceSize(row);
            item.mime = mimeOr(plan.outMime);
            item.source = row.uri();
            int[] shown = row.oriented();
            out.put("name", name);
            out.put("mime", item.mime);
            out.put("size", size);
            out.put("width", shown[0]);
            out.put("height", shown[1]);
            out.put("durationMs", row.duration);
            return out;
        }
        // Set before transcoding, so a failure from here is classified as decode.
        item.phase = "decode";
        // The output is named by index inside this export's own directory.
        File target = new File(export.dir, index + ".mp4");
        MediaVideoTranscoder.Result result = MediaVideoTranscoder.standard(context, row.uri(), target,
            new MediaVideoTranscoder.Control() {
                @Override
                public boolean cancelled() {
                    // Lets the transcoder see a cancel or release of this export or of this id.
                    return export.cancelled(row.id);
                }

                @Override
                public void progress(double value) {
                    JSObject event = new JSObject();
                    event.put("exportId", export.id);
                    event.put("index", index);
                    event.put("id", String.valueOf(row.id));
                    event.put("progress", value);
                    emit("exportProgress", event);
                }
            });
        item.mime = plan.outMime;
        item.file = target;
        out.put("name", name);
        out.put("mime", plan.outMime);
        out.put("size", target.length());
        out.put("width", result.width);
        out.put("height", result.height);
        out.put("durationMs", result.durationMs);
        return out;
    }

    private JSObject exportImage(Export export, int index, Item item, Row row) throws Exception {
        long size = sourceSize(row);
        boolean ioPending = MediaExportPlan.recentlyWritten(row.added, System.currentTimeMillis());
        // A zero-byte source fails at once, with a failure chosen by whether it may still be being
        // written.
        if (size == 0) throw new NamedFailure(MediaExportPlan.emptyFile(ioPending));
        // The first 32 bytes are sniffed for HEIF and animated WebP, since the mime in MediaStore
        // may be wrong; n is smaller for shorter files.
        byte[] head = new byte[32];
        int n;
        try (InputStream in = open(row.uri())) {
            n = readHead(in, head);
        }
        String mime = row.mime;
        // A mislabelled HEIF still takes the HEIF route.
        if (!MediaExportPlan.isHeif(mime) && MediaExportPlan.looksHeif(head, n)) mime = "image/heic";
        MediaExportPlan plan = MediaExportPlan.plan("image", mime, export.mode, export.maxSide,
            export.quality, row.width, row.height, Build.VERSION.SDK_INT,
            MediaExportPlan.isAnimatedWebp(head, n));
        if (plan.action == MediaExportPlan.Action.PASS_THROUGH) {
            // mayReencode is true, so when the EXIF plan calls for re-encoding, keepOriginal hands
            // over to encode.
            return keepOriginal(export, index, item, row, mime, size, true);
        }
        boolean compare = MediaExportPlan.comparesWithOriginal(
            export.mode, plan, mime, row.width, row.height);
        boolean png = MediaExportPlan.triesPngToo(export.mode, plan, mime, row.width, row.height);
        // With compare, the original size is passed, so an output no smaller than the original
        // gives way to it; 0 turns that comparison off.
        JSObject out = encode(export, index, item, row, mime, plan.maxSide, plan.quality, png,
            compare ? size : 0L);
        // A HEIF conversion never compares with the original, so its output is always the JPEG.
        if (plan.convertedFrom != null) out.put("convertedFrom", plan.convertedFrom);
        return out;
    }

    /**
     * Exports the source file itself. With stripGps its EXIF plan decides: redacted in place while
     * served, served with GPS kept ("other" formats), or re-encoded when {@code mayReencode}.
     */
    private JSObject keepOriginal(Export export, int index, Item item, Row row, String mime,
                                  long size, boolean mayReencode) throws Exception {
        // exifPlan gives null when the file cannot be read; originalRoute decides what a null plan
        // means.
        MediaExif.Plan exif = export.stripGps ? exifPlan(row.uri()) : null;
        String route = MediaExportPlan.originalRoute(export.stripGps, exif);
        if (MediaExportPlan.ROUTE_REENCODE.equals(route)) {
            // null tells encode to write its own output instead of keeping the original.
            if (!mayReencode) return null;
            boolean resized = "resized".equals(export.mode);
            // resized exports keep the requested side and quality; others use the original-size
            // limits.
            return encode(export, index, item, row, mime,
                resized ? export.maxSide : MediaExportPlan.ORIGINAL_MAX_SIDE,
                resized ? export.quality : MediaExportPlan.HEIC_QUALITY, false, 0L);
        }
        // Redaction applies only on the pass route, and only when the plan actually rewrites
        // bytes.
        item.redact = MediaExportPlan.ROUTE_PASS.equals(route) && exif != null && exif.rewrites()
            ? exif : null;
        item.mime = mimeOr(mime);
        item.source = row.uri();
        int[] shown = row.oriented();
        JSObject out = new JSObject();
        out.put("name", MediaExportPlan.keptOriginalName(row.name, row.id, mime));
        out.put("mime", item.mime);
        out.put("size", size);
        out.put("width", shown[0]);
        out.put("height", shown[1]);
        out.put("route", route);
        return out;
    }

    /**
     * Decodes, bounds, rotates and re-encodes as JPEG (or PNG when {@code triesPng} and it comes
     * out smaller), then writes the file. With a positive {@code originalSize}, an output no
     * smaller than the original gives way to the original.
     */
    private JSObject encode(Export export, int index, Item item, Row row, String inMime,
                            int maxSide, int quality, boolean triesPng, long originalSize)
            throws Exception {
        item.phase = "decode";
        Uri uri = row.uri();
        int[] raw = bounds(uri);
        int[] shown = MediaRoute.orientedSize(raw[0], raw[1], row.orientation);
        // A quarter of the maximum heap is the memory budget handed to memoryBoundedSide along
        // with maxSide.
        int side = MediaExportPlan.memoryBoundedSide(
            shown[0], shown[1], maxSide, Runtime.getRuntime().maxMemory() / 4);
        int[] want = MediaRoute.fitLongEdge(shown[0], shown[1], side);
        int[] req = MediaRoute.orientedSize(want[0], want[1], row.orientation);
        int sample = MediaRoute.sampleSize(raw[0], raw[1], req[0], req[1]);
        // Decode, rotate to displayed orientation, then scale to the exact target; each step
        // recycles its input when it makes a new bitmap.
        Bitmap bitmap = scale(rotate(decodeWithRetry(uri, sample, row), row.orientation),
            want[0], want[1]);
        // From here on, a failure is classified as write.
        item.phase = "write";
        byte[] bytes;
        String outMime = "image/jpeg";
        try {
            bytes = compress(bitmap, Bitmap.CompressFormat.JPEG, quality);
            // The PNG, lossless at quality 100, replaces the JPEG only when smallerFormat picks
            // it.
            if (triesPng) {
                byte[] png = compress(bitmap, Bitmap.CompressFormat.PNG, 100);
                if ("png".equals(MediaExportPlan.smallerFormat(png.length, bytes.length))) {
                    bytes = png;
                    outMime = "image/png";
                }
            }
        } finally {
            bitmap.recycle();
        }
        // A 1.2 MB re-encode of a 1.0 MB original gives way to the original; an originalSize of 0
        // turns this off.
        if (MediaExportPlan.preferOriginal(bytes.length, originalSize)) {
            // mayReencode false stops keepOriginal from calling encode again; null means it
            // declined, and the encoded bytes are written.
            JSObject kept = keepOriginal(export, index, item, row, inMime, originalSize, false);
            if (kept != null) return kept;
        }
        // The extension follows the chosen format.
        File target = new File(export.dir, index + ("image/png".equals(outMime) ? ".png" : ".jpg"));
        byte[] written = bytes;
        // Writes only while the export is neither released nor cancelled for this id; false means
        // the write was abandoned.
        boolean kept = MediaStreams.writeUnlessReleased(export.dir, target,
            out -> out.write(written), () -> export.cancelled(row.id));
        if (!kept) throw new CancellationException();
        item.mime = outMime;
        item.file = target;
        JSObject out = new JSObject();
        out.put("name", MediaExportPlan.outName(row.name, row.id, outMime, inMime));
        out.put("mime", outMime);
        out.put("size", target.length());
        out.put("width", want[0]);
        out.put("height", want[1]);
        out.put("resized", MediaExportPlan.wasResized(shown[0], shown[1], want[0], want[1]));
        return out;
    }

    /** A row added moments ago may still be being written, so its decode is retried. */
    private Bitmap decodeWithRetry(Uri uri, int sample, Row row) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return decode(uri, sample);
            } catch (IOException error) {
                // Gives up once every wait has been used or the row is no longer recent; with N
                // waits, that is at most N+1 decode attempts.
                if (attempt >= MediaExportPlan.DECODE_RETRY_WAITS_MS.length
                        || !MediaExportPlan.recentlyWritten(row.added, System.currentTimeMillis())) {
                    throw error;
                }
                // An interrupt while sleeping ends the item with InterruptedException.
                Thread.sleep(MediaExportPlan.DECODE_RETRY_WAITS_MS[attempt]);
            }
        }
    }

    private long sourceSize(Row row) throws IOException {
        try (ParcelFileDescriptor pfd = resolver().openFileDescriptor(row.uri(), "r")) {
            if (pfd == null) throw new FileNotFoundException(row.uri().toString());
            long size = pfd.getStatSize();
            // Falls back to the MediaStore size when the descriptor cannot report one.
            return size >= 0 ? size : row.size;
        }
    }

    private static int readHead(InputStream in, byte[] head) throws IOException {
        int n = 0;
        // read may return fewer bytes than asked, so it loops; end of stream stops it early,
        // leaving n below the buffer size.
        while (n < head.length) {
            int read = in.read(head, n, head.length - n);
            if (read < 0) break;
            n += read;
        }
        return n;
    }

    /** The GPS redaction plan for a source, or null when it can't be read. */
    private MediaExif.Plan exifPlan(Uri uri) {
        try (ParcelFileDescriptor pfd = resolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return null;
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                // Reads by absolute position through the channel, so the plan can jump between
                // offsets without a sequential stream.
                return MediaExif.plan(new MediaExif.Source() {
                    @Override
                    public long length() throws IOException {
                        return channel.size();
                    }

                    @Override
                    public int read(long pos, byte[] out, int off, int len) throws IOException {
                        // The channel gives -1 at or past the end; that is reported as 0 bytes
                        // read.
                        return Math.max(0, channel.read(ByteBuffer.wrap(out, off, len), pos));
                    }
                });
            }
        } catch (IOException | RuntimeException error) {
            // Any failure while planning means no plan.
            return null;
        }
    }

    private WebResourceResponse serveExport(MediaRoute route, String range) throws IOException {
        Export export = exports.get(route.exportId);
        // The token must be this export's own live grant.
        if (export == null || grants.get(route.token) != export.grant) {
            return status(403, "Forbidden");
        }
        // An index beyond the export's items is 404.
        if (route.index >= export.items.length) return status(404, "Not Found");
        Item item = export.items[route.index];
        // Read once into locals, since the export thread may set them concurrently.
        File file = item.file;
        Uri source = item.source;
        if (file != null) {
            return ranged(item.mime, file.length(), range, new FileInputStream(file), null);
        }
        if (source != null) {
            ParcelFileDescriptor pfd = resolver().openFileDescriptor(source, "r");
            if (pfd == null) return status(404, "Not Found");
            return ranged(item.mime, pfd.getStatSize(), range,
                new ParcelFileDescriptor.AutoCloseInputStream(pfd), item.redact);
        }
        // An item that is still running, failed or was cancelled has neither field set and reads
        // as not found.
        return status(404, "Not Found");
    }

    /**
     * Depth-first delete. On a missing path, listFiles gives null and delete returns false, so
     * nothing happens.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
