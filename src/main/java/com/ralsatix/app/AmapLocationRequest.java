/*
 * Holds the timing and lifecycle of one AMap location request: a deadline measured on the
 * monotonic clock from the receive time, a flag set when location begins, and a settled flag.
 * finish is the single exit; it runs cleanup at most once and tells the caller whether it was
 * first.
 */
package com.ralsatix.app;

import com.amap.api.location.AMapLocation;

final class AmapLocationRequest {
    private final long startedAtNanos;
    private final long startedAtWallMs;
    private final long timeoutMs;
    private final Runnable cleanup;
    private boolean locating;
    private boolean settled;

    AmapLocationRequest(
        long startedAtNanos,
        long startedAtWallMs,
        long timeoutMs,
        Runnable cleanup
    ) {
        this.startedAtNanos = startedAtNanos;
        this.startedAtWallMs = startedAtWallMs;
        this.timeoutMs = FreshLocationRequest.boundedTimeout(timeoutMs);
        this.cleanup = cleanup;
    }

    long remainingMs(long nowNanos) {
        // Negative elapsed time is clamped to zero and truncated to whole milliseconds. For
        // example, a timeout of 10000 with 2,500,400,000 ns elapsed gives 2500 ms elapsed and 7500
        // remaining, and the result never drops below zero.
        long elapsedMs = Math.max(0, nowNanos - startedAtNanos) / 1_000_000L;
        return Math.max(0, timeoutMs - elapsedMs);
    }

    boolean isActive(long nowNanos) {
        return !settled && remainingMs(nowNanos) > 0;
    }

    boolean beginLocation(boolean consentGranted, long nowNanos) {
        // Succeeds at most once per request; a second call returns false even while the request is
        // still active.
        if (!consentGranted || locating || !isActive(nowNanos)) return false;
        locating = true;
        return true;
    }

    boolean accepts(
        int type,
        boolean mocked,
        double latitude,
        double longitude,
        float accuracy,
        long timestampMs,
        long receivedWallMs,
        long receivedElapsedNanos
    ) {
        // Only Wi-Fi or cell fixes that are not mocked, with accuracy from 0 to 1000 are accepted.
        // The fix time must fall between 3 s before the start and the receive time, and be at most
        // 30 s old. For example, a start at 1,000,000 ms, a fix at 998,500 and a receive at
        // 1,005,000 give an age of 6,500, which passes.
        return locating && isActive(receivedElapsedNanos) &&
            (type == AMapLocation.LOCATION_TYPE_WIFI ||
                type == AMapLocation.LOCATION_TYPE_CELL) &&
            !mocked &&
            AmapCoordinates.valid(latitude, longitude) &&
            !Float.isNaN(accuracy) &&
            !Float.isInfinite(accuracy) &&
            accuracy >= 0 &&
            accuracy <= 1000 &&
            timestampMs > 0 &&
            timestampMs >= startedAtWallMs - 3_000 &&
            timestampMs <= receivedWallMs &&
            receivedWallMs - timestampMs <= 30_000;
    }

    boolean finish() {
        // The settled flag makes this one-shot, so only the first caller runs cleanup and gets
        // true.
        if (settled) return false;
        settled = true;
        cleanup.run();
        return true;
    }
}
