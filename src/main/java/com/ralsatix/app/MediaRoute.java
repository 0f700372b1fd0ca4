package com.ralsatix.app;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Pure, Android-free helpers for the localhost media/export routes
 * ({@code /_kelvin_media/<token>/...}).
 *
 * <p>URL shapes:
 * <ul>
 *   <li>{@code .../<token>/t/<mediaId>} - thumbnail</li>
 *   <li>{@code .../<token>/p/<mediaId>} - preview</li>
 *   <li>{@code .../<token>/o/<mediaId>} - original</li>
 *   <li>{@code .../<token>/x/<exportId>/<index>} - export asset</li>
 * </ul>
 */
final class MediaRoute {
    static final String PREFIX = "/_kelvin_media/";

    final String token;
    final char kind; // t / p / o / x
    final long id;   // media id (t/p/o)
    final String exportId; // export id (x)
    final int index;       // asset index (x)
    final int size;        // requested size, 0 = default

    private MediaRoute(String token, char kind, long id, String exportId, int index, int size) {
        this.token = token;
        this.kind = kind;
        this.id = id;
        this.exportId = exportId;
        this.index = index;
        this.size = size;
    }

    static boolean isMediaPath(String path) {
        return path != null && path.startsWith(PREFIX);
    }

    static boolean isToken(String value) {
        return value != null && value.length() == 32 && isHex(value);
    }

    static boolean isExportId(String value) {
        return value != null && value.length() >= 16 && value.length() <= 32 && isHex(value);
    }

    private static boolean isHex(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Only lowercase hex passes, so an uppercase token or export id makes the route
            // unparsable.
            boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f');
            if (!hex) return false;
        }
        return true;
    }

    private static boolean isDigits(String value, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength) return false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        }
        return true;
    }

    /** Parses `/_kelvin_media/<token>/<kind>/...`, or null for any malformed/unknown shape. */
    static MediaRoute parse(String path, String sizeParam) {
        if (!isMediaPath(path)) return null;
        // The -1 limit keeps trailing empty segments, so a trailing slash adds an empty part and
        // fails the exact part-count checks below. For example, ".../t/5/" splits into 4 parts and
        // is rejected.
        String[] parts = path.substring(PREFIX.length()).split("/", -1);
        if (parts.length < 3) return null;
        String token = parts[0];
        if (!isToken(token)) return null;
        if (parts[1].length() != 1) return null;
        char kind = parts[1].charAt(0);
        int size = 0;
        // Capping the size at 5 digits (at most 99999) keeps parseInt from overflowing. A size
        // that is not all digits falls back to 0, the default, instead of failing the route.
        if (sizeParam != null && isDigits(sizeParam, 5)) size = Integer.parseInt(sizeParam);
        if (kind == 't' || kind == 'p' || kind == 'o') {
            // At most 18 digits always fits in a long, whose maximum has 19 digits, so parseLong
            // cannot throw here.
            if (parts.length != 3 || !isDigits(parts[2], 18)) return null;
            long id = Long.parseLong(parts[2]);
            // All-zero ids such as "000" pass the digit check and are only rejected here.
            if (id <= 0) return null;
            return new MediaRoute(token, kind, id, null, -1, size);
        }
        if (kind == 'x') {
            // The 4-digit cap keeps the index in 0-9999. Index 0 is accepted.
            if (parts.length != 4 || !isExportId(parts[2]) || !isDigits(parts[3], 4)) {
                return null;
            }
            return new MediaRoute(token, kind, -1L, parts[2], Integer.parseInt(parts[3]), size);
        }
        return null;
    }

    /**
     * True when the Referer is the app origin (same scheme/host/port). A
     * missing or unparsable Referer is not the app origin; see
     * {@link #refererAcceptable} for how a missing Referer is treated.
     */
    static boolean refererIsApp(String referer, String origin) {
        if (referer == null || referer.isEmpty() || origin == null) return false;
        try {
            URI r = new URI(referer);
            URI o = new URI(origin);
            if (r.getScheme() == null || r.getHost() == null
                    || o.getScheme() == null || o.getHost() == null) return false;
            if (!r.getScheme().equalsIgnoreCase(o.getScheme())) return false;
            if (!r.getHost().equalsIgnoreCase(o.getHost())) return false;
            return port(r) == port(o);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    static boolean refererAcceptable(String referer, String origin, boolean requireReferer) {
        // A Referer that is only whitespace counts as missing. Otherwise it is trimmed before
        // parsing.
        if (referer == null || referer.trim().isEmpty()) return !requireReferer;
        return refererIsApp(referer.trim(), origin);
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        // Schemes other than http and https with no explicit port map to -1, so two such URIs with
        // the same scheme and host still match.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443
                : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    /** Snaps a requested thumbnail edge to a 64 px step tier (64-384 px). */
    static int thumbTier(int requested) {
        if (requested <= 0) return 256;
        // Rounds up to the next multiple of 64. For example, 100 becomes 128, and 400 becomes 448,
        // which is then clamped to 384.
        int tier = ((requested + 63) / 64) * 64;
        return Math.max(64, Math.min(384, tier));
    }

    /** Preview tier (256-2048 px, 256 steps). */
    static int previewTier(int requested) {
        if (requested <= 0) return 1536;
        // Rounds up to the next multiple of 256. For example, 1000 becomes 1024.
        int tier = ((requested + 255) / 256) * 256;
        return Math.max(256, Math.min(2048, tier));
    }

    /** Output size for a cover fill: aspect preserved, long edge
     * <= 3x the short edge, floor 1px. */
    static int[] coverSize(int width, int height, int shortEdge) {
        if (width <= 0 || height <= 0) {
            // Non-positive dimensions are returned unscaled, only raised to 1.
            return new int[] {Math.max(1, width), Math.max(1, height)};
        }
        double scale = Math.min(width, height) > shortEdge
                ? (double) shortEdge / Math.min(width, height) : 1.0;
        double longEdge = Math.max(width, height) * scale;
        double maxLong = (double) shortEdge * 3;
        // The 3x cap overrides the cover scale. For example, 4000x1000 with shortEdge 256 first
        // scales to 1024x256, which exceeds 768, so it rescales to 768x192.
        if (longEdge > maxLong) scale = maxLong / Math.max(width, height);
        return new int[] {
                Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)),
        };
    }

    /** Output size fitting {@code maxEdge} on the long side, aspect kept.
     * Never upscales (image smaller than target comes back as-is); floor 1px. */
    static int[] fitLongEdge(int width, int height, int maxEdge) {
        if (width <= 0 || height <= 0) {
            return new int[] {Math.max(1, width), Math.max(1, height)};
        }
        int longEdge = Math.max(width, height);
        if (longEdge <= maxEdge) return new int[] {width, height};
        double scale = (double) maxEdge / longEdge;
        return new int[] {
                Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)),
        };
    }

    /** Largest power-of-two sample size where both edges stay >= the request. */
    static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) return 1;
        int sample = 1;
        while (true) {
            int next = sample * 2;
            // Doubles while both halved edges still meet the request. For example, 4000x3000 with
            // a 500x500 request stops at 4 because 8 would give 375 < 500. An image already
            // smaller than the request gets 1.
            if (width / next < reqWidth || height / next < reqHeight) break;
            sample = next;
        }
        return sample;
    }

    /** Swaps dims for 90/270 degree orientations; other angles keep them. */
    static int[] orientedSize(int width, int height, int degrees) {
        // Negative angles wrap around, so -90 becomes 270 and swaps the dimensions.
        int normalized = ((degrees % 360) + 360) % 360;
        if (normalized == 90 || normalized == 270) return new int[] {height, width};
        return new int[] {width, height};
    }
}
