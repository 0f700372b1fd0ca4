/*
 * Checks CallAudioRoute's pure routing logic over arrays of Android device type codes. choose
 * picks a device, and the stateful Intent tracks a speaker request across device changes. truth
 * names what plays against what is wanted, ReassertGuard limits reasserts per time window, and
 * Reports removes duplicate reports. All are plain objects fed arrays and times, so no audio
 * system is involved.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallAudioRouteTest {
  // Device types: 1 earpiece, 2 speaker, 3 wired headset, 7 bluetooth SCO, 26 BLE headset.

  @Test
  public void choiceFollowsTheToggleAndThePrivateOrder() {
    // choose returns an index into the array plus a route. With the toggle off, bluetooth at index
    // 2 wins over the earpiece; with it on, the speaker at index 1 is picked.
    CallAudioRoute.Choice choice = CallAudioRoute.choose(new int[] {1, 2, 7}, false);
    assertEquals(2, choice.index);
    assertEquals(CallAudioRoute.BLUETOOTH, choice.route);
    assertEquals(1, CallAudioRoute.choose(new int[] {1, 2, 7}, true).index);
    // With a third argument true, a BLE headset is chosen over the speaker even with the toggle
    // on; a wired headset beats the earpiece with the toggle off.
    assertEquals(CallAudioRoute.BLUETOOTH, CallAudioRoute.choose(new int[] {2, 26}, true, true).route);
    assertEquals(CallAudioRoute.HEADSET, CallAudioRoute.choose(new int[] {1, 2, 3}, false).route);
    // The result is null when nothing fits: earpiece and bluetooth with the speaker wanted, or
    // only a speaker when it is not wanted.
    assertNull(CallAudioRoute.choose(new int[] {1, 7}, true));
    assertNull(CallAudioRoute.choose(new int[] {2}, false));
    // The proximity hold applies only to the earpiece with the flag set.
    assertTrue(CallAudioRoute.holdsProximity(CallAudioRoute.EARPIECE, true));
    assertFalse(CallAudioRoute.holdsProximity(CallAudioRoute.EARPIECE, false));
    assertFalse(CallAudioRoute.holdsProximity(CallAudioRoute.SPEAKER, true));
  }

  @Test
  public void anExplicitSpeakerHoldsUntilABluetoothDeviceJoins() {
    CallAudioRoute.Intent intent = new CallAudioRoute.Intent();
    int[] ids = {11, 12, 17};
    int[] types = {1, 2, 7};
    // ids and types are parallel arrays; the intent records the speaker request made while speaker
    // 12 is current.
    intent.apply(true, true, ids, types);
    // The third argument is the id in use. Speaker 12 already plays, so the step targets the
    // speaker without moving.
    CallAudioRoute.Step step = intent.look(ids, types, 12);
    assertEquals(CallAudioRoute.SPEAKER, step.target.route);
    assertFalse(step.move || step.joined);
    // A mismatched list is ignored and does not eat the arrival below.
    assertNull(intent.look(new int[] {11}, types, 12).target);
    int[] joinedIds = {11, 12, 18};
    // Id 17 is gone and 18 arrived with the bluetooth type, so the step reports a join and a leave
    // and moves there. Once 18 is current, peek sees no move.
    step = intent.look(joinedIds, types, 12);
    assertTrue(step.joined && step.left && step.move);
    assertEquals(CallAudioRoute.BLUETOOTH, step.target.route);
    assertFalse(intent.peek(joinedIds, types, 18).move);
    // After release the intent no longer targets anything, even on a list that just produced a
    // target.
    intent.release();
    assertFalse(intent.engaged());
    assertNull(intent.look(joinedIds, types, 12).target);
  }

  @Test
  public void anImplicitSpeakerPrefersBluetooth() {
    CallAudioRoute.Intent intent = new CallAudioRoute.Intent();
    intent.apply(true, false, new int[] {12, 17}, new int[] {2, 7});
    assertEquals(CallAudioRoute.BLUETOOTH, intent.target(new int[] {2, 7}).route);
  }

  @Test
  public void truthNamesThePlayingRouteAndTheOneStillWanted() {
    CallAudioRoute.Choice speaker = new CallAudioRoute.Choice(1, CallAudioRoute.SPEAKER);
    // While a move is pending, route is what plays (the earpiece) and want is the target. Once
    // there, want is null, and with no step and no current route the route is NONE.
    CallAudioRoute.Said moving = CallAudioRoute.truth(new CallAudioRoute.Step(speaker, true, false, false), CallAudioRoute.EARPIECE);
    assertEquals(CallAudioRoute.EARPIECE, moving.route);
    assertEquals(CallAudioRoute.SPEAKER, moving.want);
    CallAudioRoute.Said there = CallAudioRoute.truth(new CallAudioRoute.Step(speaker, false, false, false), null);
    assertEquals(CallAudioRoute.SPEAKER, there.route);
    assertNull(there.want);
    assertEquals(CallAudioRoute.NONE, CallAudioRoute.truth(null, null).route);
  }

  @Test
  public void reassertingIsBoundedPerWindowAndRefusedAloudOnce() {
    CallAudioRoute.ReassertGuard guard = new CallAudioRoute.ReassertGuard();
    // Three reasserts fit in a window. The fourth, at 300, returns REFUSED_FIRST so it can be
    // reported once, and later ones are plain REFUSED. By 2000 a new window allows again, and
    // reset clears the count mid-window.
    assertEquals(CallAudioRoute.ReassertGuard.ALLOW, guard.allow(0));
    assertEquals(CallAudioRoute.ReassertGuard.ALLOW, guard.allow(100));
    assertEquals(CallAudioRoute.ReassertGuard.ALLOW, guard.allow(200));
    assertEquals(CallAudioRoute.ReassertGuard.REFUSED_FIRST, guard.allow(300));
    assertEquals(CallAudioRoute.ReassertGuard.REFUSED, guard.allow(500));
    assertEquals(CallAudioRoute.ReassertGuard.ALLOW, guard.allow(2000));
    guard.allow(2001);
    guard.allow(2002);
    guard.reset();
    assertEquals(CallAudioRoute.ReassertGuard.ALLOW, guard.allow(2003));
  }

  @Test
  public void reportsAreMadeOncePerChangeAndNotForAnAnsweredRoute() {
    CallAudioRoute.Reports reports = new CallAudioRoute.Reports();
    // A route already given in an answer is not reported again, and each change in the route and
    // want pair reports once. A want cleared after being reached is not reported, nor is a null
    // route. clear forgets the last report.
    reports.answered(new CallAudioRoute.Said(CallAudioRoute.SPEAKER, null));
    assertFalse(reports.take(new CallAudioRoute.Said(CallAudioRoute.SPEAKER, null)));
    assertTrue(reports.take(new CallAudioRoute.Said(CallAudioRoute.SPEAKER, CallAudioRoute.BLUETOOTH)));
    assertTrue(reports.take(new CallAudioRoute.Said(CallAudioRoute.BLUETOOTH, CallAudioRoute.BLUETOOTH)));
    assertFalse(reports.take(new CallAudioRoute.Said(CallAudioRoute.BLUETOOTH, null)));
    assertFalse(reports.take(new CallAudioRoute.Said(null, null)));
    reports.clear();
    assertTrue(reports.take(new CallAudioRoute.Said(CallAudioRoute.BLUETOOTH, null)));
  }
}
