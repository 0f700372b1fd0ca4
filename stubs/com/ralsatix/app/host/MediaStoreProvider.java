/*
 * No method here checks the caller, so every caller can see, edit, delete and open every row
 * whatever its permissions. On the device, reading other apps' media needs a media-read
 * permission, and changing or deleting another app's item needs write access or the user's
 * consent.
 */
package com.ralsatix.app.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's MediaStore provider (authority {@code media}), which Robolectric
 * lacks. It keeps its rows in an in-memory SQLite table shaped like MediaStore's files table and
 * their bytes in files of its own, and answers the MediaStore URIs the app uses:
 * {@code <volume>/file}, {@code <volume>/images/media}, {@code <volume>/video/media},
 * {@code <volume>/downloads}, each with an optional trailing id. Queries honour projection,
 * selection with arguments, sort order, LIMIT/OFFSET (in the sort order or as Bundle query args)
 * and the pending/trashed match args; pending rows show only to their owner unless asked for.
 * Register it in a test with {@code Robolectric.setupContentProvider(MediaStoreProvider.class,
 * "media")}; {@link #add} plays another app (or the camera) adding a file.
 */
public class MediaStoreProvider extends ContentProvider {

  private static final String TABLE = "files";
  private SQLiteDatabase db;
  private File root;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
        + " _display_name TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0,"
        + " _size INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
        + " width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0,"
        + " duration INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
        + " relative_path TEXT, volume_name TEXT, is_pending INTEGER DEFAULT 0,"
        + " is_trashed INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0,"
        + " is_download INTEGER DEFAULT 0, owner_package_name TEXT)");
    root = new File(getContext().getFilesDir(), "media-store");
    return true;
  }

  /**
   * Adds a row as another app would, with {@code bytes} as its file, and notifies observers.
   * Missing columns are derived: media_type from mime_type, relative_path and buckets per type,
   * date_added now, _size from the bytes.
   */
  public long add(ContentValues row, byte[] bytes) {
    ContentValues values = new ContentValues(row);
    if (!values.containsKey("_size")) values.put("_size", bytes.length);
    long id = insertRow(MediaStore.VOLUME_EXTERNAL, null, values, null);
    write(id, bytes);
    notifyItem(Uri.parse("content://media/external/file/" + id));
    return id;
  }

  /** Replaces a row's file bytes, as an editor saving over it would (no notification). */
  public void write(long id, byte[] bytes) {
    try (FileOutputStream out = new FileOutputStream(file(id))) {
      out.write(bytes);
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
  }

  private File file(long id) {
    root.mkdirs();
    return new File(root, String.valueOf(id));
  }

  /** What a URI names: the collection's clause (or null for all files) and the item id, or -1. */
  private static final class Target {
    String volume;
    String collection;
    String clause;
    long id = -1;
  }

  private static Target target(Uri uri) {
    List<String> s = uri.getPathSegments();
    Target t = new Target();
    if (s.isEmpty()) throw new IllegalArgumentException("unknown URI " + uri);
    t.volume = s.get(0);
    int next;
    if (s.size() >= 2 && "file".equals(s.get(1))) {
      t.collection = "file";
      next = 2;
    } else if (s.size() >= 3 && "images".equals(s.get(1)) && "media".equals(s.get(2))) {
      t.collection = "images";
      t.clause = "media_type=1";
      next = 3;
    } else if (s.size() >= 3 && "video".equals(s.get(1)) && "media".equals(s.get(2))) {
      t.collection = "video";
      t.clause = "media_type=3";
      next = 3;
    } else if (s.size() >= 2 && "downloads".equals(s.get(1))) {
      t.collection = "downloads";
      t.clause = "is_download=1";
      next = 2;
    } else {
      // URIs for audio and the device's other collections are refused here with
      // IllegalArgumentException, though the device's MediaStore serves them.
      throw new IllegalArgumentException("unknown URI " + uri);
    }
    if (s.size() == next + 1) t.id = Long.parseLong(s.get(next));
    else if (s.size() != next) throw new IllegalArgumentException("unknown URI " + uri);
    return t;
  }

  private static final class Where {
    final StringBuilder sql = new StringBuilder();
    final List<String> args = new ArrayList<>();

    void and(String clause, String... values) {
      if (clause == null || clause.isEmpty()) return;
      if (sql.length() > 0) sql.append(" AND ");
      sql.append('(').append(clause).append(')');
      if (values != null) args.addAll(Arrays.asList(values));
    }

    String[] args() {
      return args.toArray(new String[0]);
    }
  }

  private Where where(Target t, String selection, String[] selectionArgs) {
    Where where = new Where();
    where.and(t.clause);
    if (t.id >= 0) where.and("_id=?", String.valueOf(t.id));
    where.and(selection, selectionArgs);
    return where;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Bundle args = new Bundle();
    if (selection != null) args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
    if (selectionArgs != null) {
      args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
    }
    if (sortOrder != null) args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
    return query(uri, projection, args, null);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
    Bundle q = queryArgs == null ? new Bundle() : queryArgs;
    Target t = target(uri);
    Where where = where(t, q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
        q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS));
    int pending = q.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT);
    if ("1".equals(uri.getQueryParameter("includePending"))) pending = MediaStore.MATCH_INCLUDE;
    if (pending == MediaStore.MATCH_ONLY) {
      where.and("is_pending=1");
    } else if (pending != MediaStore.MATCH_INCLUDE) {
      // As on the device: pending rows show only to the app that inserted them.
      where.and("is_pending=0 OR owner_package_name=?", getContext().getPackageName());
    }
    int trashed = q.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT);
    if (trashed == MediaStore.MATCH_ONLY) where.and("is_trashed=1");
    else if (trashed != MediaStore.MATCH_INCLUDE) where.and("is_trashed=0");
    int favorite = q.getInt(MediaStore.QUERY_ARG_MATCH_FAVORITE, MediaStore.MATCH_DEFAULT);
    if (favorite == MediaStore.MATCH_ONLY) where.and("is_favorite=1");
    else if (favorite == MediaStore.MATCH_EXCLUDE) where.and("is_favorite=0");
    String order = q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
    String[] sortColumns = q.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
    if (order == null && sortColumns != null) {
      String direction = q.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, -1)
          == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " DESC" : " ASC";
      order = String.join(direction + ", ", sortColumns) + direction;
    }
    String limit = q.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
    if (limit == null && q.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
      limit = q.getInt(ContentResolver.QUERY_ARG_LIMIT) + " OFFSET "
          + q.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
    } else if (limit == null && q.containsKey(ContentResolver.QUERY_ARG_OFFSET)) {
      limit = "-1 OFFSET " + q.getInt(ContentResolver.QUERY_ARG_OFFSET);
    }
    Cursor cursor = db.query(TABLE, projection, where.sql.length() == 0 ? null : where.sql.toString(),
        where.args(), null, null, order, limit);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    Target t = target(uri);
    if (t.id < 0) return null;
    try (Cursor c = db.query(TABLE, new String[] {"mime_type"}, "_id=?",
        new String[] {String.valueOf(t.id)}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues given) {
    Target t = target(uri);
    if (t.id >= 0) throw new IllegalArgumentException("insert into an item URI " + uri);
    long id = insertRow(t.volume, t.collection, new ContentValues(given),
        getContext().getPackageName());
    Uri item = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    notifyItem(item);
    return item;
  }

  private long insertRow(String volume, String collection, ContentValues values, String owner) {
    String mime = values.getAsString("mime_type");
    if ("images".equals(collection)) values.put("media_type", 1);
    else if ("video".equals(collection)) values.put("media_type", 3);
    else if (!values.containsKey("media_type")) {
      // Only image and video MIME types get a media_type here, so an audio type stays 0, while the
      // device marks it as audio (2).
      values.put("media_type", mime == null ? 0
          : mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0);
    }
    if ("downloads".equals(collection)) values.put("is_download", 1);
    int type = values.getAsInteger("media_type");
    // Any relative_path is accepted here, while the device refuses one outside the top-level
    // folders allowed for the item's type.
    String path = values.getAsString("relative_path");
    if (path == null || path.isEmpty()) {
      path = "downloads".equals(collection) ? "Download"
          : type == 3 ? "Movies" : type == 1 ? "Pictures" : "Download";
    }
    if (!path.endsWith("/")) path += "/";
    values.put("relative_path", path);
    String[] parts = path.split("/");
    if (!values.containsKey("bucket_display_name")) {
      values.put("bucket_display_name", parts[parts.length - 1]);
    }
    if (!values.containsKey("bucket_id")) {
      // bucket_id hashes the lowercased relative path without its slash, "pictures" for
      // "Pictures/". Its values differ from a device's, which hashes the folder's full lowercased
      // path.
      values.put("bucket_id", path.substring(0, path.length() - 1).toLowerCase(Locale.ROOT).hashCode());
    }
    long now = System.currentTimeMillis();
    if (!values.containsKey("date_added")) values.put("date_added", now / 1000);
    if (!values.containsKey("date_modified")) values.put("date_modified", now / 1000);
    if (!values.containsKey("volume_name")) values.put("volume_name", volume);
    if (owner != null) values.put("owner_package_name", owner);
    long id = db.insertOrThrow(TABLE, null, values);
    ContentValues data = new ContentValues();
    // _data names a file in this app's private files directory, whereas on a device it is a path
    // in shared storage.
    data.put("_data", file(id).getAbsolutePath());
    db.update(TABLE, data, "_id=?", new String[] {String.valueOf(id)});
    return id;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Target t = target(uri);
    Where where = where(t, selection, selectionArgs);
    List<Long> ids = ids(where);
    if (ids.isEmpty()) return 0;
    for (long id : ids) {
      ContentValues row = new ContentValues(values);
      // Publishing a pending item is when the device scans it: its size comes from the file.
      if (values.containsKey("is_pending")) row.put("_size", file(id).length());
      db.update(TABLE, row, "_id=?", new String[] {String.valueOf(id)});
      notifyItem(Uri.parse("content://media/" + t.volume + "/file/" + id));
    }
    return ids.size();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Target t = target(uri);
    Where where = where(t, selection, selectionArgs);
    List<Long> ids = ids(where);
    for (long id : ids) {
      db.delete(TABLE, "_id=?", new String[] {String.valueOf(id)});
      file(id).delete();
      notifyItem(Uri.parse("content://media/" + t.volume + "/file/" + id));
    }
    return ids.size();
  }

  private List<Long> ids(Where where) {
    List<Long> ids = new ArrayList<>();
    try (Cursor c = db.query(TABLE, new String[] {"_id"},
        where.sql.length() == 0 ? null : where.sql.toString(), where.args(), null, null, null)) {
      while (c.moveToNext()) ids.add(c.getLong(0));
    }
    return ids;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    Target t = target(uri);
    if (t.id < 0 || ids(where(t, null, null)).isEmpty()) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(t.id), ParcelFileDescriptor.parseMode(mode));
  }

  /** The device notifies the item's URI and the volume's files table; both reach observers. */
  private void notifyItem(Uri item) {
    ContentResolver resolver = getContext().getContentResolver();
    resolver.notifyChange(item, null);
    long id = ContentUris.parseId(item);
    Uri files = Uri.parse("content://media/external/file/" + id);
    if (!files.equals(item)) resolver.notifyChange(files, null);
  }
}
