package com.ralsatix.app;

/**
 * Resolves an HTTP {@code Range} header against a known content length.
 *
 * Supports exactly one byte range per request; anything else yields the full
 * body (200). Open-ended ranges ({@code N-}) return at most
 * {@link #OPEN_ENDED_CAP} bytes.
 */
final class MediaRange {

    /** Cap for open-ended (`N-`) ranges. */
    static final long OPEN_ENDED_CAP = 4L * 1024 * 1024;

    final int status; // 200, 206, or 416
    /** Inclusive byte span of the response (meaningless when {@link #status} is 416). */
    final long start;
    final long end;
    final long total;

    private MediaRange(int status, long start, long end, long total) {
        this.status = status;
        this.start = start;
        this.end = end;
        this.total = total;
    }

    long length() {
        // full(0) has end -1, so the max keeps the length at 0.
        return status == 416 ? 0 : Math.max(0, end - start + 1);
    }

    /** Content-Range header value, null when there is no 206/416 semantics. */
    String contentRange() {
        if (status == 206) return "bytes " + start + "-" + end + "/" + total;
        if (status == 416) return "bytes */" + total;
        return null;
    }

    static MediaRange full(long total) {
        return new MediaRange(200, 0, total - 1, total);
    }

    /**
     * @param header the Range header value, or null when absent
     * @param total known content length, >= 0 (0 = empty body)
     */
    static MediaRange resolve(String header, long total) {
        if (total < 0) throw new IllegalArgumentException("total unknown");
        if (header == null) return full(total);
        String h = header.trim();
        // The unit is matched case-insensitively. Any other unit gets the full body.
        if (!h.regionMatches(true, 0, "bytes=", 0, 6)) return full(total);
        String spec = h.substring(6).trim();
        if (spec.isEmpty() || spec.indexOf(',') >= 0) return full(total); // multipart unsupported
        int dash = spec.indexOf('-');
        if (dash < 0) return full(total);
        String a = spec.substring(0, dash).trim();
        String b = spec.substring(dash + 1).trim();
        long start;
        long end;
        if (a.isEmpty()) {
            // suffix: last N bytes
            Long n = parse(b);
            if (n == null) return full(total);
            // A zero-length suffix, or any suffix on an empty body, cannot be satisfied.
            if (n == 0 || total == 0) return new MediaRange(416, 0, -1, total);
            // With total 1000, "-300" gives 700-999, and "-5000" is clamped to 0-999.
            start = Math.max(0, total - n);
            end = total - 1;
            return new MediaRange(206, start, end, total);
        }
        Long s = parse(a);
        if (s == null) return full(total);
        if (b.isEmpty()) {
            if (s >= total) return new MediaRange(416, 0, -1, total);
            start = s;
            // For example, "bytes=0-" on a 10 MiB body gives 0-4194303 with status 206. The client
            // must request the rest.
            end = Math.min(total - 1, s + OPEN_ENDED_CAP - 1);
            return new MediaRange(206, start, end, total);
        }
        Long e = parse(b);
        // An end before the start yields the full body, not a 416.
        if (e == null || e < s) return full(total);
        if (s >= total) return new MediaRange(416, 0, -1, total);
        start = s;
        // The end is clamped to the body. With total 1000, "900-2000" gives 900-999.
        end = Math.min(e, total - 1);
        return new MediaRange(206, start, end, total);
    }

    /**
     * Builds a single-span Range header value from a start and an optional
     * inclusive end given as query values; null for anything that isn't one
     * well-formed non-negative span.
     */
    static String headerFromQuery(String off, String last) {
        if (off == null) return null;
        Long start = parse(off.trim());
        if (start == null) return null;
        // An open end still goes through the open-ended cap in resolve.
        if (last == null || last.trim().isEmpty()) return "bytes=" + start + "-";
        Long end = parse(last.trim());
        if (end == null || end < start) return null;
        return "bytes=" + start + "-" + end;
    }

    private static Long parse(String s) {
        // At most 18 digits, so Long.parseLong cannot overflow.
        if (s.isEmpty() || s.length() > 18) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        return Long.parseLong(s);
    }
}
