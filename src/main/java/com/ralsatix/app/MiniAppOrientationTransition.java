package com.ralsatix.app;

/**
 * Tracks one requested miniapp orientation and how long it may take to settle.
 */
final class MiniAppOrientationTransition {
    static final long SETTLE_MS = 2500L;

    private String requested;
    private long generation;
    private long deadline;

    // Returns why the current orientation differs from the requested one, or null when it matches.
    String reason(final String preference, final long now) {
        if (requested == null || "auto".equals(requested)) return null;
        if (requested.equals(preference)) return null;
        // Mismatches within SETTLE_MS of begin count as in progress. For example, begin at 1000
        // gives a deadline of 3500.
        return now < deadline ? "orientation-changing" : "orientation-system-managed";
    }

    long begin(final String preference, final long now) {
        requested = preference;
        deadline = now + SETTLE_MS;
        // The returned token stays current until the next begin or cancel.
        return ++generation;
    }

    void cancel() {
        requested = null;
        // Bumping the generation invalidates tokens from earlier begin calls.
        generation += 1;
    }

    boolean isCurrent(final long token) {
        return requested != null && generation == token;
    }
}
