/*
 * Applies the user's speaker or private choice to Android call audio and keeps it applied for the
 * rest of the call. On Android S and later, apply snapshots the communication devices, records the
 * intent, selects the chosen device, and registers two watchers: one for devices added or removed,
 * one for communication-device changes. Each event re-reads the devices, asks the intent for a
 * step, and reselects the target when it is not already selected. The epoch and verifyRound
 * counters stamp the delayed settle and verify callbacks so that stale ones do nothing. Listener
 * reports go through Reports so that each change is sent once. Below S, only the speakerphone flag
 * is toggled.
 */
package com.ralsatix.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Thin Android layer (CallAudioRouter) — the decisions live in CallAudioRoute.
 *
 * The user's intent is retained and the route is re-checked when Android
 * changes devices or the communication device, after a short settle window,
 * and again at a longer verify deadline. Reports go to the RouteListener.
 */
final class CallAudioRouter {

    private CallAudioRouter() {}

    /**
     * Receives what is playing, the reason ("added", "removed", "changed", "settle" or "verify"),
     * the intent's speaker flag, and the route still wanted, or null when nothing is outstanding.
     */
    interface RouteListener {
        void onRoute(String route, String reason, boolean speakerOn, String expectedRoute);
    }

    /**
     * Returned to apply's caller. When applied is false, error holds a short code or an
     * exception's simple class name.
     */
    static final class Result {
        final boolean applied;
        /** What the audio is believed to play through. */
        final String route;
        /** The route being asked for, or null. */
        final String want;
        final String error;

        Result(boolean applied, String route, String want, String error) {
            this.applied = applied;
            this.route = route;
            this.want = want;
            this.error = error;
        }
    }

    /**
     * Delay before the settle re-check after apply. It is much shorter than VERIFY_MS, so a route
     * that drifts right after apply is corrected before verification runs.
     */
    private static final long SETTLE_MS = 500L;
    /** Deadline after a route request to check what actually took effect. */
    private static final long VERIFY_MS = 4000L;

    /** What the user has most recently asked for, and whether they asked. */
    private static final CallAudioRoute.Intent intent = new CallAudioRoute.Intent();
    /** Spend on re-asserting against Android, bounded. See ReassertGuard. */
    private static final CallAudioRoute.ReassertGuard guard = new CallAudioRoute.ReassertGuard();
    /**
     * Bumped by every apply and by release. Settle and verify compare their captured stamp against
     * it, so any callback scheduled before a newer apply or release does nothing.
     */
    private static int epoch;
    /**
     * Incremented by each scheduleVerify and by release, so only the most recently scheduled
     * verify runs.
     */
    private static int verifyRound;

    /**
     * These two watchers are registered once per engagement and cleared only by release. While
     * either is non-null, release treats the router as active.
     */
    private static AudioDeviceCallback callback;
    private static Object deviceListener;
    /**
     * Written by setListener from any thread. report reads it once into a local so that a
     * concurrent change cannot null it mid-call.
     */
    private static volatile RouteListener listener;
    /**
     * Set on the first apply. Until then, syncProximity does nothing.
     */
    private static Context appContext;
    /** The last route published. See {@link CallAudioRoute.Reports}. */
    private static final CallAudioRoute.Reports reports = new CallAudioRoute.Reports();

    static Result apply(Context ctx, boolean speakerOn) {
        // With no explicit decision, the request counts as explicit only when a call is already
        // engaged.
        return apply(ctx, speakerOn, null);
    }

    /**
     * Apply the outcome for the running call.
     *
     * @param speakerOn  whether the call should play through the speaker.
     * @param speaker    the caller's explicit decision, or null when there is
     *     none, in which case an already engaged intent counts as explicit.
     */
    static synchronized Result apply(Context ctx, boolean speakerOn, Boolean speaker) {
        AudioManager am = (AudioManager) ctx.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return new Result(false, CallAudioRoute.NONE, null, "no-audio-manager");
        // Feeds Intent.apply, where preferBluetooth = !decided || !speakerOn. Take a first
        // apply(ctx, true) with nothing engaged: decided is false, so preferBluetooth is true and
        // a present bluetooth device wins over the speaker.
        boolean decided = CallAudioRoute.explicit(speaker, intent.engaged());
        appContext = ctx.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The snapshot is taken before intent.apply, so the bluetooth devices present now
                // become the baseline. Later looks then report only the ones that join or leave
                // afterwards.
                Devices devices = Devices.read(am);
                intent.apply(speakerOn, decided, devices.ids, devices.types);
                watchDevices(ctx, am);
                // The guard is reset after this first selection, so the new instruction gets a
                // full re-assert budget for the events it causes.
                Result result = applyModern(am, devices);
                // A fresh instruction resets the refusal budget.
                guard.reset();
                // Marks the applied result as already said, so a later event reporting the same
                // route and want does not echo it to the listener. Because the Said constructor
                // drops a want that equals the route, a successful apply is keyed by its route
                // alone.
                reports.answered(new CallAudioRoute.Said(result.route, result.want));
                // Settle runs only if no newer apply or release has changed the epoch within
                // SETTLE_MS.
                final int stamp = ++epoch;
                new Handler(Looper.getMainLooper()).postDelayed(() -> settle(am, stamp), SETTLE_MS);
                // Verification is scheduled only when Android accepted the request.
                if (result.applied) scheduleVerify(am);
                syncProximity(am);
                return result;
            }
            // Record the intent so release() knows there is something to undo.
            intent.apply(speakerOn, decided, new int[0], new int[0]);
            am.setSpeakerphoneOn(speakerOn);
            boolean on = am.isSpeakerphoneOn();
            String route = currentRoute(am);
            syncProximity(am);
            // Success is judged by reading the speakerphone flag back. The wanted route and the
            // error are filled in only when the flag did not change.
            boolean applied = on == speakerOn;
            return new Result(applied, route, applied ? null
                    : (speakerOn ? CallAudioRoute.SPEAKER : CallAudioRoute.EARPIECE),
                    applied ? null : "speakerphone-unchanged");
        } catch (Throwable t) {
            // Any failure reports route none, with the exception's simple class name as the error.
            return new Result(false, CallAudioRoute.NONE, null, t.getClass().getSimpleName());
        }
    }

    /**
     * End all call-audio ownership. Safe when no call is active.
     */
    static synchronized void release(Context ctx) {
        // The proximity lock is dropped first, whether or not anything else is active.
        CallProximity.sync(ctx, CallAudioRoute.NONE, false);
        // This is computed before intent.release, because release clears what engaged() reads.
        boolean active = intent.engaged() || callback != null || deviceListener != null;
        intent.release();
        reports.clear();
        // Bumping both counters invalidates every pending settle and verify callback.
        epoch++;
        verifyRound++;
        guard.reset();
        AudioManager am = (AudioManager) ctx.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // When nothing was active, Android audio state is left untouched, so calling release while
        // idle only resets local state.
        if (am == null || !active) return;
        // Each teardown step has its own try, so a failure in one still lets the references be
        // nulled and the remaining steps run.
        try {
            if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.unregisterAudioDeviceCallback(callback);
        } catch (Throwable ignored) {}
        callback = null;
        try {
            if (deviceListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                am.removeOnCommunicationDeviceChangedListener(
                        (AudioManager.OnCommunicationDeviceChangedListener) deviceListener);
        } catch (Throwable ignored) {}
        deviceListener = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
            else am.setSpeakerphoneOn(false);
        } catch (Throwable ignored) {}
        Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.release"));
    }

    /**
     * Uses intent.target rather than look, so joined and left tracking is not consumed here.
     * target.index is valid in devices.list because the types came from that same list.
     */
    private static Result applyModern(AudioManager am, Devices devices) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return new Result(false, CallAudioRoute.NONE, null, "api");
        CallAudioRoute.Intent intent = CallAudioRouter.intent;
        CallAudioRoute.Choice target = intent.target(devices.types);
        boolean speaker = Boolean.TRUE.equals(intent.speaker());
        // When no device fits, the route reported is the current one. The route the intent asks
        // for is reported as wanted.
        if (target == null) {
            return new Result(false, routeOf(devices.current),
                    speaker ? CallAudioRoute.SPEAKER : CallAudioRoute.EARPIECE,
                    speaker ? "no-speaker" : "no-private-device");
        }
        // When Android accepts the request, the target is reported as both route and want.
        boolean requested = am.setCommunicationDevice(devices.list.get(target.index));
        return requested
                ? new Result(true, target.route, target.route, null)
                : new Result(false, routeOf(devices.current), target.route, "rejected");
    }

    private static void watchDevices(Context ctx, AudioManager am) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // This is attempted on every apply, even when the device callback already exists. It
        // returns early itself once its listener is registered.
        watchCommunicationDevice(ctx, am);
        if (callback != null) return;
        callback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                reapply(am, "added");
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                reapply(am, "removed");
            }
        };
        // Device callbacks run on the main looper, the same thread as the settle and verify
        // handlers.
        am.registerAudioDeviceCallback(callback, new Handler(Looper.getMainLooper()));
    }

    /** Enforce the intent whenever Android changes the communication device. */
    private static void watchCommunicationDevice(Context ctx, AudioManager am) {
        if (deviceListener != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            AudioManager.OnCommunicationDeviceChangedListener listener = device -> {
                enforce(am, "changed");
                syncProximity(am);
            };
            am.addOnCommunicationDeviceChangedListener(ctx.getApplicationContext().getMainExecutor(),
                    listener);
            // Stored only after registration succeeds. After a failure it stays null, so the next
            // apply tries again.
            deviceListener = listener;
        } catch (Throwable t) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.watch", "applied", "0",
                    "code", t.getClass().getSimpleName()));
        }
    }

    /**
     * Once Android's route has had time to settle, re-establish the selected
     * route if it has settled away from it. A newer apply changes the epoch,
     * so a stale settle does nothing.
     */
    private static synchronized void settle(AudioManager am, int stamp) {
        // Returns without acting when a newer apply or a release has happened, when nothing is
        // engaged, or below S.
        if (stamp != epoch || !intent.engaged() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            enforce(am, "settle");
            syncProximity(am);
        } catch (Throwable t) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reassert",
                    "why", "settle", "applied", "0", "code", t.getClass().getSimpleName()));
        }
    }

    /**
     * Put the user's chosen route back after Android has claimed routing.
     *
     * Reassertion is bounded by the guard; the first refusal is logged once.
     */
    private static synchronized void enforce(AudioManager am, String why) {
        CallAudioRoute.Intent intent = CallAudioRouter.intent;
        if (!intent.engaged() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            Devices devices = Devices.read(am);
            // look updates the remembered bluetooth ids and turns on the bluetooth preference when
            // a device has joined, so it is called once per event.
            CallAudioRoute.Step step = intent.look(devices.ids, devices.types,
                    devices.currentId());
            noteBluetooth(step, why);
            // Nothing is reported when no device fits the intent.
            if (step.target == null) return; // no private device and speaker not chosen
            String from = routeOf(devices.current);
            if (!step.move) {
                // When no move is needed, truth reports the target's route with nothing wanted.
                report(CallAudioRoute.truth(step, from), why);
                return;
            }

            // Empty when no communication device is selected.
            String fromType = devices.current == null ? ""
                    : String.valueOf(devices.current.getType());
            // Within a 2000 ms window the first three re-asserts are allowed. For example, with
            // events at 0, 100 and 200 ms all applied, the one at 300 ms logs loop-guard once, and
            // one at 400 ms is silent. The budget refreshes at 2000 ms.
            switch (guard.allow(SystemClock.elapsedRealtime())) {
                case CallAudioRoute.ReassertGuard.REFUSED:
                    // Already logged once; only report.
                    report(CallAudioRoute.truth(step, from), why);
                    return;
                case CallAudioRoute.ReassertGuard.REFUSED_FIRST:
                    Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reassert", "why", why,
                            "from", from, "type", fromType, "to", step.target.route,
                            "applied", "0", "code", "loop-guard"));
                    report(CallAudioRoute.truth(step, from), why);
                    return;
                // ALLOW continues to the device request below.
                default:
            }
            boolean applied = am.setCommunicationDevice(devices.list.get(step.target.index));
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reassert", "why", why,
                    "from", from, "type", fromType, "to", step.target.route,
                    "applied", applied ? "1" : "0", "code", applied ? "" : "rejected"));
            // An accepted move is not reported here. Verify, or a later event that sees no move
            // due, reports what took effect.
            if (applied) {
                scheduleVerify(am);
            } else {
                // Rejected: report the current route, with the target still wanted.
                report(CallAudioRoute.truth(step, from), why);
            }
        } catch (Throwable t) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reassert",
                    "why", why, "applied", "0", "code", t.getClass().getSimpleName()));
        }
    }

    /**
     * Handles device additions and removals. Unlike enforce, it is not bounded by the guard.
     */
    private static synchronized void reapply(AudioManager am, String why) {
        CallAudioRoute.Intent intent = CallAudioRouter.intent;
        if (!intent.engaged() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            Devices devices = Devices.read(am);
            CallAudioRoute.Step step = intent.look(devices.ids, devices.types,
                    devices.currentId());
            noteBluetooth(step, why);
            boolean speaker = Boolean.TRUE.equals(intent.speaker());

            // When no device fits, the case is logged and proximity is synced, but no report is
            // sent.
            if (step.target == null) {
                Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reapply",
                        "why", why, "on", speaker ? "1" : "0", "route", CallAudioRoute.NONE,
                        "applied", "0",
                        "code", speaker ? "no-speaker" : "no-private-device"));
                syncProximity(am);
                return;
            }
            // The device list moved but the target is already selected.
            if (!step.move) {
                syncProximity(am);
                report(CallAudioRoute.truth(step, routeOf(devices.current)), why);
                return;
            }

            boolean applied = am.setCommunicationDevice(devices.list.get(step.target.index));
            syncProximity(am);
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reapply",
                    "why", why,
                    "on", speaker ? "1" : "0",
                    "bt", intent.prefersBluetooth() ? "1" : "0",
                    "route", step.target.route,
                    "applied", applied ? "1" : "0",
                    "code", applied ? "" : "rejected"));
            // The target is reported as the route only when the OS accepted it.
            if (applied) {
                // Reports the accepted target with nothing outstanding.
                report(new CallAudioRoute.Said(step.target.route, null), why);
                scheduleVerify(am);
            } else {
                // On rejection, the current route is re-read from Android rather than taken from
                // the snapshot read before the request.
                report(CallAudioRoute.truth(step, currentRoute(am)), why);
            }
        } catch (Throwable t) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.reapply",
                    "why", why, "applied", "0", "code", t.getClass().getSimpleName()));
        }
    }

    /** Logs bluetooth arrivals and departures; an arrival resets the refusal budget. */
    private static void noteBluetooth(CallAudioRoute.Step step, String why) {
        // A newly joined bluetooth device gets a full re-assert budget when it claims the call.
        if (step.joined) {
            guard.reset();
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.bluetooth",
                    "event", "connected", "why", why));
        }
        if (step.left) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.bluetooth",
                    "event", "gone", "why", why));
        }
    }

    private static void scheduleVerify(AudioManager am) {
        // The current epoch is captured but not bumped, so a pending settle stays valid. The new
        // round supersedes any verify already pending.
        final int stamp = epoch;
        final int round = ++verifyRound;
        new Handler(Looper.getMainLooper()).postDelayed(() -> verify(am, stamp, round),
                VERIFY_MS);
    }

    private static synchronized void verify(AudioManager am, int stamp, int round) {
        if (stamp != epoch || round != verifyRound) return;
        CallAudioRoute.Intent intent = CallAudioRouter.intent;
        if (!intent.engaged() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            Devices devices = Devices.read(am);
            // peek leaves the remembered bluetooth ids and the preference untouched, so a join is
            // not consumed by verification. truth fills in want only when a move is still due.
            CallAudioRoute.Said said = CallAudioRoute.truth(
                    intent.peek(devices.ids, devices.types, devices.currentId()),
                    routeOf(devices.current));
            if (said.want != null) {
                Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.verify",
                        "want", said.want, "route", said.route,
                        "applied", "0", "code", "not-current"));
            }
            // Sent even when a move is still due, because the report carries the wanted route.
            // Reports suppresses it if nothing changed.
            report(said, "verify");
            syncProximity(am);
        } catch (Throwable t) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.verify",
                    "applied", "0", "code", t.getClass().getSimpleName()));
        }
    }

    /**
     * Report a route at most once per change of route or wanted route. A
     * failure in the listener is logged, never thrown.
     */
    private static void report(CallAudioRoute.Said said, String why) {
        // take records the key before the listener check, so a change seen with no listener set
        // still counts as reported.
        if (!reports.take(said)) return;
        RouteListener l = listener;
        if (l == null) return;
        try {
            // speakerOn is the intent's speaker flag, not the route actually playing.
            l.onRoute(said.route, why, Boolean.TRUE.equals(intent.speaker()), said.want);
        } catch (Throwable t) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("route.notify",
                    "applied", "0", "code", t.getClass().getSimpleName()));
        }
    }

    /**
     * A missing communication device maps to none.
     */
    private static String routeOf(AudioDeviceInfo d) {
        return d == null ? CallAudioRoute.NONE : CallAudioRoute.routeOf(d.getType());
    }

    /** The route in use, headset included. */
    private static String currentRoute(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo d = am.getCommunicationDevice();
                return d == null ? CallAudioRoute.NONE : CallAudioRoute.routeOf(d.getType());
            }
            // Below S, the speakerphone flag is checked first, then bluetooth SCO, then a wired
            // headset. The earpiece is the fallback, and any failure yields none.
            if (am.isSpeakerphoneOn()) return CallAudioRoute.SPEAKER;
            if (am.isBluetoothScoOn()) return CallAudioRoute.BLUETOOTH;
            if (am.isWiredHeadsetOn()) return CallAudioRoute.HEADSET;
            return CallAudioRoute.EARPIECE;
        } catch (Throwable ignored) {
            return CallAudioRoute.NONE;
        }
    }

    private static void syncProximity(AudioManager am) {
        Context ctx = appContext;
        if (ctx == null) return;
        // Passes the route Android reports now, so the lock follows what is actually playing
        // rather than what is wanted.
        CallProximity.sync(ctx, currentRoute(am), intent.engaged());
    }

    static void setListener(RouteListener l) {
        listener = l;
    }

    /** One consistent snapshot: the list from which a device's id was taken
     * must be the list it is found in. */
    private static final class Devices {
        /**
         * ids and types run parallel to list, so a Choice index taken from types selects the same
         * device in list.
         */
        final List<AudioDeviceInfo> list;
        final int[] ids;
        final int[] types;
        final AudioDeviceInfo current;

        private Devices(List<AudioDeviceInfo> list, AudioDeviceInfo current) {
            this.list = list;
            ids = new int[list.size()];
            types = new int[list.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = list.get(i).getId();
                types[i] = list.get(i).getType();
            }
            this.current = current;
        }

        /**
         * The available devices and the selected device are read in two separate calls.
         */
        static Devices read(AudioManager am) {
            return new Devices(am.getAvailableCommunicationDevices(),
                    am.getCommunicationDevice());
        }

        int currentId() {
            // NO_DEVICE marks "none selected", so Intent.step treats any target as needing a move.
            return current == null ? CallAudioRoute.Intent.NO_DEVICE : current.getId();
        }
    }
}
