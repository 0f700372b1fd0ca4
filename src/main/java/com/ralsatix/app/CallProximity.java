/*
 * Keeps one static proximity wake lock shared across calls, switched by
 * CallAudioRoute.holdsProximity from the route and call state. sync() is synchronized, so hold and
 * drop can't race on the shared fields. Each outcome is written to the log.
 */
package com.ralsatix.app;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Holds a proximity screen-off wake lock while the call audio route asks for it,
 * always with a timeout.
 */
final class CallProximity {
  /**
   * Four hours (14,400,000 ms); the lock frees itself after that even if drop never runs.
   */
  private static final long MAX_HOLD_MS = 4L * 60L * 60L * 1000L;
  private static PowerManager.WakeLock lock;
  private static boolean reportedUnsupported;

  private CallProximity() {
  }

  static synchronized void sync(Context context, String route, boolean engaged) {
    if (CallAudioRoute.holdsProximity(route, engaged)) hold(context);
    else drop(route, engaged);
  }

  private static void hold(Context context) {
    // A lock that is already held is left alone, so repeated syncs don't restart the timeout; it
    // counts from the first acquire.
    if (lock != null && lock.isHeld()) return;
    try {
      Context application = context.getApplicationContext();
      PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
      if (power == null || !power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        // "Unsupported" is logged once, until drop() runs with engaged false.
        if (!reportedUnsupported) {
          reportedUnsupported = true;
          Log.i("RalsaTixCall", CallTraceLog.nativeLine("proximity.hold", "applied", "0", "code", "unsupported"));
        }
        return;
      }
      if (lock == null) {
        lock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "RalsaTix:callProximity");
        // Not reference counted, so one release frees the lock however many acquires came before
        // it.
        lock.setReferenceCounted(false);
      }
      lock.acquire(MAX_HOLD_MS);
      Log.i("RalsaTixCall", CallTraceLog.nativeLine("proximity.hold", "applied", "1"));
    } catch (Throwable ex) {
      Log.i("RalsaTixCall", CallTraceLog.nativeLine("proximity.hold", "applied", "0",
          "code", ex.getClass().getSimpleName()));
    }
  }

  private static void drop(String route, boolean engaged) {
    if (!engaged) reportedUnsupported = false;
    if (lock == null || !lock.isHeld()) return;
    try {
      // With this flag the screen stays off until nothing is near the sensor, instead of lighting
      // up while the phone is still at the ear.
      lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
      Log.i("RalsaTixCall", CallTraceLog.nativeLine("proximity.release",
          "route", route, "call", engaged ? "1" : "0"));
    } catch (Throwable ex) {
      Log.i("RalsaTixCall", CallTraceLog.nativeLine("proximity.release", "applied", "0",
          "code", ex.getClass().getSimpleName()));
    }
  }
}
