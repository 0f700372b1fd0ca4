package com.ralsatix.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection and observable-URI construction for MediaStore file queries.
 * Results are ordered newest-first by {@code date_added}; rows with a zero
 * size are excluded.
 */
final class MediaQuery {

    /**
     * _id DESC breaks ties between rows with the same date_added, so the order is total and pages
     * neither repeat nor skip rows.
     */
    static final String ORDER = "date_added DESC, _id DESC";

    final String selection;
    final String[] args;
    final boolean empty;

    private MediaQuery(String selection, String[] args, boolean empty) {
        this.selection = selection;
        this.args = args;
        this.empty = empty;
    }

    /** Table URIs to observe for new/changed rows. */
    static String[] observedUris(int sdk) {
        if (sdk >= android.os.Build.VERSION_CODES.Q) {
            return new String[] {"content://media/external/file"};
        }
        // Older releases: watch each collection separately.
        return new String[] {
            "content://media/external/file",
            "content://media/external/images/media",
            "content://media/external/video/media",
        };
    }

    static String kindsClause(String kinds) {
        // 1 and 3 are the MediaStore media_type values for images and video.
        if ("image".equals(kinds)) return "media_type=1";
        if ("video".equals(kinds)) return "media_type=3";
        return "media_type IN (1,3)";
    }

    static boolean validKinds(String kinds) {
        return "image".equals(kinds) || "video".equals(kinds) || "mixed".equals(kinds);
    }

    /**
     * @param hasFavorites true where the is_favorite column can be queried.
     * {@code empty=true} means nothing can match (e.g. favorites without
     * the column, or a kinds/album mismatch).
     */
    static MediaQuery forAlbum(String kinds, String albumId, boolean hasFavorites) {
        StringBuilder selection = new StringBuilder(kindsClause(kinds));
        // Excludes zero-size rows from every album, including the "all" album.
        selection.append(" AND _size>0");
        List<String> args = new ArrayList<>();
        boolean empty = false;
        if (albumId == null || albumId.isEmpty() || "all".equals(albumId)) {
            // All media: no album filter.
        } else if ("images".equals(albumId)) {
            selection.append(" AND media_type=1");
            // The selection is still built, but an images album requested as video matches
            // nothing.
            empty = "video".equals(kinds);
        } else if ("videos".equals(albumId)) {
            selection.append(" AND media_type=3");
            empty = "image".equals(kinds);
        } else if ("fav".equals(albumId)) {
            if (!hasFavorites) {
                empty = true;
            } else {
                selection.append(" AND is_favorite=1");
            }
        } else {
            long[] buckets = MediaAlbums.parseBucketAlbum(albumId);
            if (buckets == null) {
                throw new IllegalArgumentException("unknown album id");
            }
            // Each bucket is bound as its own argument. For example, two buckets give "bucket_id
            // IN (?,?)" with two args.
            selection.append(" AND bucket_id IN (");
            for (int i = 0; i < buckets.length; i++) {
                if (i > 0) selection.append(',');
                selection.append('?');
                args.add(String.valueOf(buckets[i]));
            }
            selection.append(')');
        }
        return new MediaQuery(selection.toString(), args.toArray(new String[0]), empty);
    }

    /** Returns a copy with one more clause and its argument. */
    MediaQuery and(String extraClause, String extraArg) {
        String[] newArgs = new String[args.length + 1];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        newArgs[args.length] = extraArg;
        // The new argument is appended last, matching the position of its placeholder. The empty
        // flag carries over.
        return new MediaQuery(selection + " AND " + extraClause, newArgs, empty);
    }

    /** Selection for the ids in {@code ids[from, to)}. */
    static MediaQuery byIds(long[] ids, int from, int to) {
        StringBuilder selection = new StringBuilder("_id IN (");
        String[] args = new String[Math.max(0, to - from)];
        for (int i = from; i < to; i++) {
            if (i > from) selection.append(',');
            selection.append('?');
            args[i - from] = String.valueOf(ids[i]);
        }
        selection.append(')');
        // empty is set for an empty range, so callers can skip the query.
        return new MediaQuery(selection.toString(), args, to <= from);
    }
}
