/*
 * Tracks catch-up work per key until a covered count reaches a server-reported target. request
 * records the counts and starts an Attempt through the Worker; the Worker reports back through
 * complete, which removes the key, starts the next page or schedules a retry through the
 * Scheduler. A key counts as pending, and blocks live delivery, until it is removed or reset.
 */
package com.ralsatix.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ImNotificationRecovery {
    static final int PAGE_BURST = 10;
    static final int MAX_RETRIES = 6;
    static final long MAX_RETRY_MS = 30_000L;

    private final Map<String, State> states = new HashMap<>();
    private final Scheduler scheduler; private final Worker worker;

    ImNotificationRecovery(Scheduler scheduler, Worker worker) {
        this.scheduler = scheduler; this.worker = worker;
    }

    void request(String key, int current, int server) {
        State state = states.get(key);
        if (state == null) { state = new State(); states.put(key, state); }
        state.covered = Math.max(state.covered, current);
        state.target = Math.max(state.target, server);
        // A server count of 0 during a running attempt asks for one more pass even if that attempt
        // reaches the target.
        if (server == 0 && state.flight != null) state.again = true;
        // While a retry timer is pending, new counts wait for that timer instead of starting at
        // once.
        if (state.flight == null && state.timer == null) { state.failures = 0; start(key, state); }
    }

    boolean pending(String key) { return states.containsKey(key); }

    boolean current(Attempt attempt) {
        // Attempts replaced by a newer one, or whose key was removed or reset, fail this check, so
        // their late results are ignored.
        return states.get(attempt.key) == attempt.state && attempt.state.flight == attempt;
    }

    boolean canDeliverLive(String key, int current, int incoming) {
        // Compared in long so current at Integer.MAX_VALUE cannot wrap; e.g. current 5 and
        // incoming 6 pass only when nothing is pending.
        return incoming > 0 && incoming == current + 1L && !pending(key);
    }

    private void start(String key, State state) {
        if (states.get(key) != state || state.flight != null) return;
        state.timer = null;
        state.flight = new Attempt(key, state);
        worker.start(state.flight);
    }

    void complete(Attempt attempt, boolean success, int covered) {
        if (!current(attempt)) return;
        State state = attempt.state;
        state.flight = null;
        if (success) state.covered = Math.max(state.covered, covered);
        // A successful attempt that made no progress towards the target is retried like a failure.
        if (success && (state.target <= state.covered || state.covered > attempt.after)) {
            state.failures = 0;
            if (state.target <= state.covered && !state.again) { states.remove(attempt.key); return; }
            state.again = false; state.pages++;
            // Up to ten pages run back to back; the tenth successful page resets the count and
            // waits 1 s before the next.
            if (state.pages < PAGE_BURST) { start(attempt.key, state); return; }
            state.pages = 0; later(attempt.key, state, 1_000); return;
        }
        // After six scheduled retries the key stays pending with no timer until request, wake or
        // reset acts on it.
        if (state.failures >= MAX_RETRIES) return;
        // Backoff doubles from 1 s: 1, 2, 4, 8, 16 s, then 32 s capped to 30 s.
        long delay = Math.min(MAX_RETRY_MS, 1_000L << state.failures);
        state.failures++; later(attempt.key, state, delay);
    }

    private void later(String key, State state, long delay) {
        // The timer only starts an attempt if the same State is still registered for the key.
        state.timer = scheduler.later(() -> { if (states.get(key) == state) start(key, state); }, delay);
    }

    void wake() {
        for (Map.Entry<String, State> entry : new ArrayList<>(states.entrySet())) {
            State state = entry.getValue();
            if (state.flight != null) continue;
            if (state.timer != null) scheduler.cancel(state.timer);
            state.timer = null; state.failures = 0; start(entry.getKey(), state);
        }
    }

    void reset() {
        for (State state : states.values()) if (state.timer != null) scheduler.cancel(state.timer);
        states.clear();
    }

    static final class Attempt {
        final String key; private final State state;
        final int after; final int target;
        Attempt(String key, State state) {
            this.key = key; this.state = state; after = state.covered; target = state.target;
        }
    }
    private static final class State {
        int covered; int target; int failures; int pages; boolean again;
        Attempt flight; Runnable timer;
    }
    interface Worker { void start(Attempt attempt); }
    interface Scheduler { Runnable later(Runnable task, long ms); void cancel(Runnable task); }
}
