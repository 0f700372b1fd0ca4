/*
 * Drives CallService under Robolectric to check how its static start tickets, stop requests and
 * start commands combine. Each test takes a ticket from beginStart and then delivers a start
 * intent carrying that ticket, the way the system would run a started service. Listener answers
 * are kept as strings in answers, so the tests can compare both their content and how many there
 * were. After each test, reset destroys the service and leaves the static start state with no
 * pending ticket.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** CallService's start and stop ordering. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each entry reads "who started mic code", appended by the listener built for that caller.
   */
  private final List<String> answers = new ArrayList<>();
  private ServiceController<CallService> service;

  @After
  public void reset() {
    if (service != null) service.destroy();
    // Beginning a throwaway start supersedes any ticket a test left waiting, and cancelling it
    // voids that start too, so no pending start carries into the next test.
    CallService.cancelStart(CallService.beginStart(null).ticket);
  }

  private CallService.StartListener listener(String who) {
    return (started, mic, code) -> answers.add(who + " " + started + " " + mic + " " + code);
  }

  private void deliver(String name, long ticket, int startId) {
    android.content.Intent intent = CallService.startIntent(app, name, 0, ticket);
    // The first delivery builds and creates the service. Later deliveries only swap the intent, so
    // one instance sees several start commands.
    if (service == null) service = Robolectric.buildService(CallService.class, intent).create();
    else service.withIntent(intent);
    // The start id is passed on so tests can check which id the service hands to stopSelf.
    service.startCommand(0, startId);
  }

  @Test
  public void aStopWhileStartingEndsTheCallOnceItHasStarted() {
    CallService.Begun begun = CallService.beginStart(listener("a"));
    // The stop is accepted while the start is still pending. It is applied only after the start
    // has answered: the listener hears started, then the service leaves the foreground and stops
    // itself with start id 1.
    assertTrue(CallService.requestStop(app, "page"));
    deliver("Lin", begun.ticket, 1);
    assertEquals("[a true true null]", answers.toString());
    assertFalse(CallService.isRunning());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertEquals(1, shadowOf(service.get()).getStopSelfId());
  }

  @Test
  public void aNewStartClearsAnEarlierStopRequest() {
    CallService.beginStart(listener("a"));
    CallService.requestStop(app, "page");
    // The newer start supersedes the first and drops its stop request, so delivering the newer
    // ticket leaves the call running.
    CallService.Begun begun = CallService.beginStart(listener("b"));
    deliver("Lin", begun.ticket, 1);
    assertTrue(CallService.isRunning());
  }

  @Test
  public void staleTicketsNeitherCancelNorReplaceTheCurrentCall() {
    CallService.Begun first = CallService.beginStart(listener("a"));
    CallService.Begun second = CallService.beginStart(listener("b"));
    // Cancelling the superseded first ticket leaves the second pending. The stale delivery between
    // the two deliveries of the second ticket changes nothing. The repeated second ticket answers
    // only once, and the notification still names the second caller.
    CallService.cancelStart(first.ticket);
    deliver("Mei", second.ticket, 2);
    deliver("Lin", first.ticket, 1);
    deliver("Mei", second.ticket, 3);
    assertEquals("[b true true null]", answers.toString());
    assertTrue(CallService.isRunning());
    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("与 Mei 通话中", n.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void aRefusedForegroundAnswersNotStartedWithBothCodes() {
    CallService.Begun begun = CallService.beginStart(listener("a"));
    android.content.Intent intent = CallService.startIntent(app, "Lin", 0, begun.ticket);
    service = Robolectric.buildService(CallService.class, intent).create();
    // Making startForeground throw gives an answer of not started, no mic, and a code holding the
    // exception's simple class name twice, joined by a slash.
    shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException());
    service.startCommand(0, 1);
    assertEquals("[a false false IllegalStateException/IllegalStateException]", answers.toString());
    assertFalse(CallService.isRunning());
    assertEquals(1, shadowOf(service.get()).getStopSelfId());
  }
}
