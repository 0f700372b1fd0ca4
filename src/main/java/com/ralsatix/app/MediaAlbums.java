package com.ralsatix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Groups MediaStore rows into the albums the picker shows. Free of android.* types: the
 * platform-facing reader just feeds it rows.
 *
 * Known folders get a Chinese title and an ASCII key, while each album keeps the real folder
 * names and bucket ids it was built from.
 */
final class MediaAlbums {

    /**
     * Same codes as the MediaStore media-type column uses for images and videos; add drops rows of
     * any other type.
     */
    static final int TYPE_IMAGE = 1;
    static final int TYPE_VIDEO = 3;

    /**
     * One album card. {@code folders} is every real folder the album spans; {@code sub} is the
     * muted line under the title, or null when there is nothing to add.
     *
     * {@code newestAdded} is the added-at of the album's newest item, used to sort the cards.
     */
    static final class Album {
        /**
         * For folder cards this is "b:" plus the merged bucket ids, the form parseBucketAlbum
         * reads back.
         */
        final String id;
        final String title;
        final String sub;
        final String kind;
        final int count;
        final long coverId;
        final String key;
        final List<String> folders;
        final long newestAdded;

        Album(String id, String title, String sub, String kind, int count, long coverId, String key,
              List<String> folders, long newestAdded) {
            this.id = id;
            this.title = title;
            this.sub = sub;
            this.kind = kind;
            this.count = count;
            this.coverId = coverId;
            this.key = key;
            this.folders = folders;
            this.newestAdded = newestAdded;
        }

        /** Does not include {@link #newestAdded}. */
        @Override
        public String toString() {
            return id + "|" + title + "|" + sub + "|" + kind + "|" + count + "|" + coverId;
        }
    }

    /**
     * One MediaStore bucket: its id, its unaltered folder name, and counts plus newest items.
     */
    static final class Bucket {
        final long id;
        final String displayName;
        String relativePath; // first non-null wins
        int images;
        int videos;
        /**
         * Long.MIN_VALUE means no item yet, so the first real row replaces it through newer.
         */
        long newestAdded = Long.MIN_VALUE;
        long newestId = Long.MIN_VALUE;
        // Per-lane maxima so the cover can follow the selected tab (图片/视频).
        long newestImageAdded = Long.MIN_VALUE;
        long newestImageId = Long.MIN_VALUE;
        long newestVideoAdded = Long.MIN_VALUE;
        long newestVideoId = Long.MIN_VALUE;

        Bucket(long id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    static final class Named {
        final String title;
        final String key;
        /** Whether the title differs from the folder's real name (known folder or storage root). */
        final boolean translated;
        /** Extra line explaining a card's contents, or null. */
        final String note;

        Named(String title, String key, boolean translated, String note) {
            this.title = title;
            this.key = key;
            this.translated = translated;
            this.note = note;
        }
    }

    /**
     * Insertion order decides which bucket's Named a merged group takes, since groups are built by
     * walking this map.
     */
    private final Map<Long, Bucket> buckets = new LinkedHashMap<>();
    // newest (added, id) pairs: images and videos, images only, videos only
    private final long[] newest = {
            Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE
    };
    private int allImages;
    private int allVideos;
    private int favImages;
    private int favVideos;
    private long favCoverAdded = Long.MIN_VALUE;
    /**
     * With the minimum added-at as its pair, any favorite row takes over as cover.
     */
    private long favCoverId = -1L;
    // lane-matched covers for 收藏 under 图片/视频, like the newest pairs above
    private long favImageCoverAdded = Long.MIN_VALUE;
    private long favImageCoverId = -1L;
    private long favVideoCoverAdded = Long.MIN_VALUE;
    private long favVideoCoverId = -1L;

    /** Lowercased folder name -> {title, key}. */
    private static final Map<String, String[]> NAMES = new HashMap<>();

    /**
     * Every needle is stored lowercased to match the lookup in nameOf; a later call with the same
     * needle overwrites the earlier one.
     */
    private static void name(String key, String title, String... needles) {
        for (String n : needles) {
            NAMES.put(n.toLowerCase(Locale.ROOT), new String[]{title, key});
        }
    }

    static {
        // Several needles share one title, so "DCIM" and "Camera" buckets land in one 相机 card,
        // because albums groups by title.
        name("camera", "相机", "camera", "dcim", "100andro", "100media", "opencamera");
        name("screenshots", "截屏", "screenshots", "screenshot", "screencapture", "screen_capture",
                "截屏", "截图", "屏幕截图");
        name("screenrecords", "录屏", "screenrecorder", "screenrecord", "screenrecords", "screenrecording",
                "screenrecordings", "screen recordings", "屏幕录制", "录屏");
        name("wechat", "微信", "weixin", "wechat", "微信");
        name("downloads", "下载", "download", "downloads");
        name("pictures", "图片", "pictures");
        name("movies", "影片", "movies");
        name("douyin", "抖音", "douyin", "aweme");
        name("jianying", "剪映", "jianying");
        name("dianping", "大众点评", "dianping");
        name("xiaohongshu", "小红书", "xhs", "xiaohongshu");
        name("dingtalk", "钉钉", "dingtalk");
        name("qq", "QQ", "qq", "qq_images", "qqimages", "qq_videos", "qq_video");
        name("tencent", "腾讯", "tencent");
        name("alipay", "支付宝", "alipay");
        name("taobao", "淘宝", "taobao");
        name("weibo", "微博", "weibo", "sina");
        name("bluetooth", "蓝牙", "bluetooth");
    }

    /**
     * Title and search key for a folder, from its display name or, when blank, the last segment
     * of its relative path.
     */
    static Named nameOf(String displayName, String relativePath) {
        // A blank display name falls back to the path's last segment; if that is blank too, the
        // bucket counts as the storage root.
        String dn = displayName == null ? "" : displayName.trim();
        if (dn.isEmpty()) {
            dn = lastSegment(relativePath);
            if (dn.isEmpty()) {
                return new Named("手机根目录", "root", true, "直接放在手机存储根目录的文件");
            }
        }
        // "0" or "emulated" as a bucket name, unless it is really the folder's own path segment,
        // means files sitting directly in the device storage root.
        if (dn.equals("0") || dn.equalsIgnoreCase("emulated")) {
            // Example: "0" with relativePath "DCIM/" is the root, while "0" with "Download/0/" is
            // a real folder named 0 and falls through.
            if (!lastSegment(relativePath).equals(dn)) {
                return new Named("手机根目录", "root", true, "直接放在手机存储根目录的文件");
            }
        }
        // Example: "1A2B-3C4D" gives the SD-card root card, with the volume id kept in the note.
        if (dn.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}")) {
            // Looks like the id of a mounted SD card volume.
            return new Named("存储卡根目录", "sdroot", true,
                    "直接放在存储卡根目录的文件(" + dn + ")");
        }
        String[] hit = NAMES.get(dn.toLowerCase(Locale.ROOT));
        if (hit != null) {
            // translated is false when the name is already the title, e.g. "截屏", so the subtitle
            // does not repeat it; "qq" becomes "QQ" and counts as translated.
            return new Named(hit[0], hit[1], !hit[0].equals(dn), null);
        }
        // Unknown folder: keep its real name as the title, with no key.
        return new Named(dn, null, false, null);
    }

    private static String lastSegment(String relativePath) {
        if (relativePath == null) return "";
        // Empty segments are skipped, so "DCIM/Camera/" gives "Camera", and "/" or null gives "".
        String[] parts = relativePath.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            String s = parts[i].trim();
            if (!s.isEmpty()) return s;
        }
        return "";
    }

    /** Feed one MediaStore row. type must be TYPE_IMAGE or TYPE_VIDEO; anything else is ignored. */
    void add(long bucketId, String displayName, String relativePath, int type, long added,
             long id, boolean favorite) {
        // Checked before any counter moves, so ignored rows leave every total and cover untouched.
        if (type != TYPE_IMAGE && type != TYPE_VIDEO) return;
        boolean image = type == TYPE_IMAGE;
        if (image) allImages++; else allVideos++;
        if (newer(added, id, newest[0], newest[1])) {
            newest[0] = added;
            newest[1] = id;
        }
        if (image && newer(added, id, newest[2], newest[3])) {
            newest[2] = added;
            newest[3] = id;
        }
        if (!image && newer(added, id, newest[4], newest[5])) {
            newest[4] = added;
            newest[5] = id;
        }
        if (favorite) {
            if (image) favImages++; else favVideos++;
            if (newer(added, id, favCoverAdded, favCoverId)) {
                favCoverAdded = added;
                favCoverId = id;
            }
            if (image && newer(added, id, favImageCoverAdded, favImageCoverId)) {
                favImageCoverAdded = added;
                favImageCoverId = id;
            }
            if (!image && newer(added, id, favVideoCoverAdded, favVideoCoverId)) {
                favVideoCoverAdded = added;
                favVideoCoverId = id;
            }
        }
        // A bucket's display name is fixed by its first row; later rows only fill a missing
        // relativePath.
        Bucket b = buckets.get(bucketId);
        if (b == null) {
            b = new Bucket(bucketId, displayName);
            buckets.put(bucketId, b);
        }
        if (b.relativePath == null && relativePath != null) b.relativePath = relativePath;
        if (image) b.images++; else b.videos++;
        if (newer(added, id, b.newestAdded, b.newestId)) {
            b.newestAdded = added;
            b.newestId = id;
        }
        if (image && newer(added, id, b.newestImageAdded, b.newestImageId)) {
            b.newestImageAdded = added;
            b.newestImageId = id;
        }
        if (!image && newer(added, id, b.newestVideoAdded, b.newestVideoId)) {
            b.newestVideoAdded = added;
            b.newestVideoId = id;
        }
    }

    /**
     * @param mediaType "image", "video", or anything else for both — albums for the active lane.
     */
    List<Album> albums(String mediaType, boolean favSynced) {
        // null or any other value sets both flags; "image" clears only wantVideo and "video"
        // clears only wantImage.
        boolean wantImage = !"video".equals(mediaType);
        boolean wantVideo = !"image".equals(mediaType);
        List<Album> out = new ArrayList<>();

        int total = (wantImage ? allImages : 0) + (wantVideo ? allVideos : 0);
        // Cover and recency follow the selected lane.
        long allCover = (wantImage && wantVideo) ? newest[1] : (wantImage ? newest[3] : newest[5]);
        long allRecent = (wantImage && wantVideo) ? newest[0] : (wantImage ? newest[2] : newest[4]);
        // Video mode shows only 所有视频, image mode only 所有图片, and the combined mode shows both 图片和视频
        // and 所有视频.
        if ("video".equals(mediaType)) {
            if (allVideos > 0) {
                out.add(new Album("videos", "所有视频", null, "videos", allVideos,
                        newest[5], "videos", Collections.<String>emptyList(), newest[4]));
            }
        } else if ("image".equals(mediaType)) {
            if (allImages > 0) {
                out.add(new Album("all", "所有图片", null, "all", allImages,
                        newest[3], "images", Collections.<String>emptyList(), newest[2]));
            }
        } else {
            if (total > 0) {
                out.add(new Album("all", "图片和视频", null, "all", total, allCover, "all",
                        Collections.<String>emptyList(), allRecent));
            }
            if (allVideos > 0) {
                out.add(new Album("videos", "所有视频", null, "videos", allVideos,
                        newest[5], "videos", Collections.<String>emptyList(), newest[4]));
            }
        }
        if (favSynced) {
            int fav = (wantImage ? favImages : 0) + (wantVideo ? favVideos : 0);
            long favCover = (wantImage && wantVideo) ? favCoverId
                    : (wantImage ? favImageCoverId : favVideoCoverId);
            // favorites carry no recency
            if (fav > 0) {
                out.add(new Album("fav", "收藏", null, "favorites", fav,
                        favCover, "favorites", Collections.<String>emptyList(),
                        Long.MIN_VALUE));
            }
        }

        // One card per title: buckets whose titles match (case-insensitively) are merged.
        LinkedHashMap<String, List<Bucket>> groups = new LinkedHashMap<>();
        LinkedHashMap<String, Named> nameByKey = new LinkedHashMap<>();
        for (Bucket b : buckets.values()) {
            int n = (wantImage ? b.images : 0) + (wantVideo ? b.videos : 0);
            // Buckets with nothing in the active lane are skipped, so every card has n > 0 and a
            // cover from that lane.
            if (n <= 0) continue;
            Named named = nameOf(b.displayName, b.relativePath);
            // Lowercasing the title merges "Photos" and "photos", and any folders sharing a known
            // title.
            String gk = named.title.toLowerCase(Locale.ROOT);
            List<Bucket> group = groups.get(gk);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(gk, group);
                nameByKey.put(gk, named);
            }
            group.add(b);
        }
        List<Album> folderAlbums = new ArrayList<>();
        for (Map.Entry<String, List<Bucket>> e : groups.entrySet()) {
            List<Bucket> group = e.getValue();
            Named named = nameByKey.get(e.getKey());
            // cover = the merged album's newest item on the selected lane
            int n = 0;
            long cover = -1;
            long recent = Long.MIN_VALUE;
            for (Bucket b : group) {
                n += (wantImage ? b.images : 0) + (wantVideo ? b.videos : 0);
                long ga, gi;
                if (wantImage && wantVideo) { ga = b.newestAdded; gi = b.newestId; }
                else if (wantImage) { ga = b.newestImageAdded; gi = b.newestImageId; }
                else { ga = b.newestVideoAdded; gi = b.newestVideoId; }
                // Starting from -1 and Long.MIN_VALUE, the first bucket's lane maximum always
                // takes over.
                if (newer(ga, gi, recent, cover)) {
                    recent = ga;
                    cover = gi;
                }
            }
            List<Bucket> ordered = new ArrayList<>(group);
            Collections.sort(ordered, (x, y) -> {
                // newest content first, id breaking exact ties
                long ax = wantImage && wantVideo ? x.newestAdded
                        : wantImage ? x.newestImageAdded : x.newestVideoAdded;
                long ay = wantImage && wantVideo ? y.newestAdded
                        : wantImage ? y.newestImageAdded : y.newestVideoAdded;
                // Compared rather than subtracted, because Long.MIN_VALUE sentinels would overflow
                // a difference.
                if (ax != ay) return ax > ay ? -1 : 1;
                return Long.compare(x.id, y.id);
            });
            // Example: buckets 34 (newest) and 12 give "b:34,12"; the order follows the sort
            // above.
            StringBuilder keyIds = new StringBuilder("b:");
            List<String> folderNames = new ArrayList<>();
            for (int i = 0; i < ordered.size(); i++) {
                if (i > 0) keyIds.append(',');
                keyIds.append(ordered.get(i).id);
                folderNames.add(originalName(ordered.get(i)));
            }
            // A merged group keeps the shared translated title; an untranslated group takes the
            // title of its newest folder.
            String title = ordered.size() == 1
                    ? nameOf(ordered.get(0).displayName, ordered.get(0).relativePath).title
                    : named.title;
            // Example: "Photos" and "photos" merge, and the card takes the spelling of whichever
            // folder has the newer content.
            if (!named.translated && ordered.size() > 1) {
                title = nameOf(ordered.get(0).displayName, ordered.get(0).relativePath).title;
            }
            String sub = subtitle(named, ordered, title);
            folderAlbums.add(new Album(keyIds.toString(), title, sub, "bucket", n, cover, named.key,
                    folderNames, recent));
        }
        // newest content first, then cover id, then title
        Collections.sort(folderAlbums, (x, y) -> {
            // Equal recency falls back to the larger cover id, then to String.compareTo on the
            // title, which orders by UTF-16 code units rather than by locale.
            if (x.newestAdded != y.newestAdded) return x.newestAdded > y.newestAdded ? -1 : 1;
            if (x.coverId != y.coverId) return x.coverId > y.coverId ? -1 : 1;
            return x.title.compareTo(y.title);
        });
        out.addAll(folderAlbums);
        return out;
    }

    /** The folder's real name, or its title when it has none. */
    private static String labelOf(Bucket b) {
        String dn = originalName(b);
        if (dn.isEmpty()) return nameOf(b.displayName, b.relativePath).title;
        return dn;
    }

    private static String originalName(Bucket b) {
        String dn = b.displayName == null ? "" : b.displayName.trim();
        return dn.isEmpty() ? lastSegment(b.relativePath) : dn;
    }

    /**
     * Example: "DCIM/Camera/" becomes "DCIM/Camera".
     */
    private static String trimSlash(String s) {
        if (s == null) return "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * The muted line under a card. For a single folder: its note, else its real name when the
     * title is a translation differing from it, else null. For several: up to three folder
     * labels, the folder count, and the group's note.
     */
    static String subtitle(Named named, List<Bucket> buckets, String title) {
        if (buckets.size() == 1) {
            Bucket b = buckets.get(0);
            Named own = nameOf(b.displayName, b.relativePath);
            if (own.note != null) return own.note;
            String original = originalName(b);
            if (own.translated && !original.isEmpty() && !original.equals(title)) return original;
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (Bucket b : buckets) names.add(labelOf(b));
        // When real names collide, show the relative paths instead.
        List<String> labels = new ArrayList<>();
        // Real names collide when two buckets are both "Camera" under different parents; the set
        // then holds fewer names than there are buckets.
        if (names.size() == buckets.size()) {
            labels.addAll(names);
        } else {
            for (Bucket b : buckets) {
                String relativePath = trimSlash(b.relativePath);
                labels.add(relativePath.isEmpty() ? labelOf(b) : relativePath);
            }
        }
        StringBuilder sub = new StringBuilder();
        // At most three labels are shown, and " …" marks that more exist.
        int shown = Math.min(labels.size(), 3);
        for (int i = 0; i < shown; i++) {
            if (i > 0) sub.append(" · ");
            sub.append(labels.get(i));
        }
        if (labels.size() > shown) sub.append(" …");
        // Exactly two folders read "两个文件夹"; any other count reads as "N 个文件夹".
        sub.append(' ').append(buckets.size() == 2 ? "两个文件夹" : (buckets.size() + " 个文件夹"));
        if (named.note != null) sub.append(" · ").append(named.note);
        return sub.toString();
    }

    /**
     * Decode a bucket album id ("b:12,34" or "b:12") back into its bucket ids. null = malformed.
     */
    static long[] parseBucketAlbum(String id) {
        if (id == null || !id.startsWith("b:")) return null;
        // split drops trailing empty strings, so "b:1," parses as [1] and "b:," yields no parts
        // and is rejected.
        String[] parts = id.substring(2).split(",");
        // any malformed token, or more than the cap, rejects the whole id
        if (parts.length == 0 || parts.length > GALLERY_BUCKETS_CAP) return null;
        long[] ids = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Nineteen digits can still exceed the long range, e.g. "9999999999999999999", which
            // parseLong rejects and the catch turns into null.
            if (!parts[i].matches("-?[0-9]{1,19}")) return null;
            try {
                ids[i] = Long.parseLong(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return ids;
    }

    /**
     * An id with more than this many bucket ids is rejected by parseBucketAlbum. albums() merges
     * any number of same-titled folders into one id, so the cap is SQLite's smallest limit on the
     * bound arguments that the album's "bucket_id IN (?,...)" selection takes.
     */
    private static final int GALLERY_BUCKETS_CAP = 999;

    /**
     * Later added-at wins, and on equal added-at the larger id wins, so the pick does not depend
     * on row order.
     */
    private static boolean newer(long added, long id, long refAdded, long refId) {
        return added > refAdded || (added == refAdded && id > refId);
    }
}
