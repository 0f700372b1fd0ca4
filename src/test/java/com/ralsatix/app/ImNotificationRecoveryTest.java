/*
 * Drives ImNotificationRecovery with a fake Scheduler and collects every attempt it makes. The
 * Scheduler records each delay and queues the task in timers instead of running it, so the test
 * fires retries by hand and reads the backoff directly.
 */
package com.ralsatix.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ImNotificationRecoveryTest {
  final List<ImNotificationRecovery.Attempt> attempts = new ArrayList<>();
  final List<Long> delays = new ArrayList<>();
  final List<Runnable> timers = new ArrayList<>();
  final ImNotificationRecovery recovery = new ImNotificationRecovery(new ImNotificationRecovery.Scheduler() {
    @Override public Runnable later(Runnable task, long ms) { delays.add(ms); timers.add(task); return task; }
    @Override public void cancel(Runnable task) { timers.remove(task); }
  }, attempts::add);

  ImNotificationRecovery.Attempt last() { return attempts.get(attempts.size() - 1); }

  @Test public void failuresBackOffToThirtySecondsAndStopAfterSixUntilWoken() {
    // A recovery for the conversation is requested from 3 toward 5, and while it is pending, live
    // delivery of a later message is held back.
    recovery.request("conv:c", 3, 5);
    assertFalse(recovery.canDeliverLive("conv:c", 3, 4));
    // Each failed completion schedules a retry, and running the queued timer makes the next
    // attempt. The delays double from 1 s and are capped at 30 s. After the seventh failure no
    // timer is queued, so there are six delays and seven attempts.
    for (int i = 0; i < 7; i++) {
      recovery.complete(last(), false, 3);
      if (i < 6) timers.remove(0).run();
    }
    assertEquals(List.of(1000L, 2000L, 4000L, 8000L, 16000L, 30000L), delays);
    assertEquals(7, attempts.size());
    // wake starts an attempt at once even after retries have stopped.
    recovery.wake();
    assertEquals(8, attempts.size());
    recovery.complete(last(), true, 4); // progress, short of the target: the next page at once
    assertEquals(9, attempts.size());
    // Reaching the target ends the recovery, and live delivery resumes past it.
    recovery.complete(last(), true, 5);
    assertFalse(recovery.pending("conv:c"));
    assertTrue(recovery.canDeliverLive("conv:c", 5, 6));
  }
}
