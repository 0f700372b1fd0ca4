/*
 * Gates location fixes for one pending request: the constructor sets a deadline from a clamped
 * timeout, accepts checks each fix against that deadline, the start time and sane ranges, and
 * finish settles the request once.
 */
package com.ralsatix.app;

final class FreshLocationRequest {
    static final long MAX_TIMEOUT_MS = 25_000L;

    private static final long NANOS_PER_MS = 1_000_000L;
    private static final float MAX_ACCURACY_M = 1_000F;
    private final long startedAtNanos;
    private final long deadlineNanos;
    private final Runnable cleanup;
    private boolean settled;

    FreshLocationRequest(long startedAtNanos, long timeoutMs, Runnable cleanup) {
        this.startedAtNanos = startedAtNanos;
        // For example a 3,000 ms timeout puts the deadline 3,000,000,000 ns after the start.
        deadlineNanos = startedAtNanos + boundedTimeout(timeoutMs) * NANOS_PER_MS;
        this.cleanup = cleanup;
    }

    static long boundedTimeout(long timeoutMs) {
        return Math.max(1, Math.min(MAX_TIMEOUT_MS, timeoutMs));
    }

    /**
     * Null, non-numbers, NaN and infinities mean the 25 s maximum; fractions round up, so 0.2
     * gives 1 ms, and negatives clamp to 1.
     */
    static long requestedTimeout(Object timeout) {
        if (!(timeout instanceof Number)) return MAX_TIMEOUT_MS;
        double value = ((Number) timeout).doubleValue();
        return Double.isNaN(value) || Double.isInfinite(value) ? MAX_TIMEOUT_MS
            : boundedTimeout((long) Math.ceil(value));
    }

    boolean accepts(
        double latitude,
        double longitude,
        float accuracyM,
        long elapsedRealtimeNanos,
        long nowNanos
    ) {
        // Fixes stamped before the request started or after now are refused.
        return !settled
            && !timedOut(nowNanos)
            && elapsedRealtimeNanos >= startedAtNanos
            && elapsedRealtimeNanos <= nowNanos
            && !Double.isNaN(latitude)
            && !Double.isInfinite(latitude)
            && Math.abs(latitude) <= 90
            && !Double.isNaN(longitude)
            && !Double.isInfinite(longitude)
            && Math.abs(longitude) <= 180
            && !Float.isNaN(accuracyM)
            && !Float.isInfinite(accuracyM)
            && accuracyM >= 0
            && accuracyM <= MAX_ACCURACY_M;
    }

    static long ageMs(long elapsedRealtimeNanos, long nowNanos) {
        // Rounds down to whole milliseconds; a stamp ahead of now gives 0.
        return Math.max(0, (nowNanos - elapsedRealtimeNanos) / NANOS_PER_MS);
    }

    boolean finish() {
        // Later calls return false and never rerun the cleanup.
        if (settled) return false;
        settled = true;
        cleanup.run();
        return true;
    }

    boolean timedOut(long nowNanos) {
        return nowNanos >= deadlineNanos;
    }
}
