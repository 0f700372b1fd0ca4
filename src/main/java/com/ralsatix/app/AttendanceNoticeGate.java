/*
 * Decides whether an incoming attendance notice should be shown: it validates the fields, rejects
 * duplicates and posts through a Poster. Seen notices live in a Store as tag-to-timestamp entries.
 * Once per UTC day, receive prunes entries older than the retention window and recounts the rest
 * into count, which then caps how many are kept. A notice is recorded before it is posted and
 * removed again if posting fails, so retries can succeed while duplicates stay blocked. All state
 * changes happen under one lock on the gate.
 */
package com.ralsatix.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Validates and deduplicates attendance notices per user before posting them. */
final class AttendanceNoticeGate {
    interface Store {
        Map<String, Long> entries();
        boolean contains(String id);
        boolean put(String id, long at);
        boolean remove(String id);
    }

    interface Poster {
        boolean post(String title, String body, String tag, String route);
    }

    /**
     * 60 days in milliseconds, which is 5,184,000,000.
     */
    static final long RETENTION_MS = 60L * 24 * 60 * 60 * 1000;
    static final int MAX_SEEN = 4096;
    /**
     * In-memory count of Store entries. It is rebuilt during each daily pruning and kept in step
     * by receive.
     */
    private int count;
    /**
     * Long.MIN_VALUE matches no real day number, so the first receive always prunes and counts.
     */
    private long cleanedDay = Long.MIN_VALUE;

    private final Store store;

    AttendanceNoticeGate(Store store) {
        this.store = store;
    }

    /** Percent-encodes the user id into the notice route. */
    static String route(String userId, String day) {
        StringBuilder out = new StringBuilder();
        // Every byte outside letters, digits and -_.!~*'() is written as %XX of its UTF-8 byte.
        // User "a b" becomes "oa-att:a%20b:" followed by the day, and a multibyte character
        // expands to one escape per byte.
        for (byte value : userId.getBytes(StandardCharsets.UTF_8)) {
            int b = value & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || "-_.!~*'()".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%')
                    .append("0123456789ABCDEF".charAt(b >> 4))
                    .append("0123456789ABCDEF".charAt(b & 0x0F));
            }
        }
        return "oa-att:" + out + ":" + day;
    }

    /** Tag is scoped per receiving user. */
    static String tag(String idempotencyKey, String userId, String attendanceDate, String kind) {
        try {
            // NUL separators keep fields from running together, so user "ab" with key "c" hashes
            // differently from user "a" with key "bc". The result is "oa-att-" plus 64 lowercase
            // hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("att\0" + userId + "\0" + idempotencyKey + "\0" + attendanceDate + "\0" + kind)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("oa-att-");
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return out.toString();
        } catch (NoSuchAlgorithmException fatal) {
            throw new IllegalStateException(fatal);
        }
    }

    /**
     * Length is measured in UTF-16 units. Control characters and unpaired surrogates fail, and a
     * valid surrogate pair is stepped over as one character.
     */
    private static boolean text(String value, int maximum) {
        if (value == null || value.trim().isEmpty() || value.length() > maximum) return false;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (Character.isISOControl(ch)) return false;
            if (Character.isHighSurrogate(ch)) {
                index++;
                if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) return false;
            } else if (Character.isLowSurrogate(ch)) return false;
        }
        return true;
    }

    /**
     * Records a valid, unseen notice and posts it only when knownUser is false.
     * A failed post removes the record again so a later retry can post it.
     */
    boolean receive(String idempotencyKey, String userId, String attendanceDate, String kind,
                    String title, String body, String route, boolean knownUser, long at, Poster poster) {
        synchronized (this) {
            if (!text(idempotencyKey, 1024) || !text(userId, 256) || !text(title, 200) || !text(body, 2_000)) return false;
            if (!"pre_in".equals(kind) && !"post_out".equals(kind) && !"flex_done".equals(kind)
                && !"missed".equals(kind) && !"digest".equals(kind)) return false;
            // The regex fixes the shape and excludes year 0000. The strict parser then rejects
            // impossible dates such as month 13 or February 30.
            if (attendanceDate == null || !attendanceDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || attendanceDate.startsWith("0000")) {
                return false;
            }
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = parser.parse(attendanceDate, new ParsePosition(0));
            if (parsed == null) return false;
            long parsedAt = parsed.getTime();
            // The date's UTC midnight must lie between 60 days before at and one day after it, so
            // stale and far-future notices are refused.
            if (parsedAt < at - RETENTION_MS || parsedAt > at + 86_400_000L) return false;
            // The route must be exactly the one derived from userId and the date, so a notice
            // cannot point at another user's route.
            if (!route(userId, attendanceDate).equals(route)) return false;
            long today = at / 86_400_000L;
            if (cleanedDay != today) {
                long earliest = at - RETENTION_MS;
                count = 0;
                for (Map.Entry<String, Long> entry : store.entries().entrySet()) {
                    if (entry.getValue() < earliest) {
                        // If a removal fails, the method gives up without updating cleanedDay, so
                        // the next call repeats the scan.
                        if (!store.remove(entry.getKey())) return false;
                    } else count++;
                }
                cleanedDay = today;
            }
            String id = tag(idempotencyKey, userId, attendanceDate, kind);
            // A duplicate is refused before the cap is checked, and count only grows after the
            // Store has accepted the entry.
            if (store.contains(id) || count >= MAX_SEEN || !store.put(id, at)) return false;
            count++;
            // A known user's notice stays recorded without being posted, so later copies are
            // treated as duplicates.
            if (knownUser) return false;
            boolean posted = false;
            try {
                posted = poster.post(title, body, id, route);
            } finally {
                // This runs even if post throws, and count drops only when the record was actually
                // removed.
                if (!posted && store.remove(id)) count--;
            }
            return posted;
        }
    }
}
