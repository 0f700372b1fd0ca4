/*
 * Checks CallStartGate's ticket rules on a fresh gate. Ticket 0 is never admitted, and tickets
 * from begin are positive and increasing. accept admits only the newest ticket, and only once.
 * Cancelling a superseded ticket is refused and leaves the newer start waiting. cancelAll voids
 * whatever start is pending.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallStartGateTest {
  @Test
  public void onlyTheNewestTicketIsAdmittedAndOnlyOnce() {
    CallStartGate gate = new CallStartGate();
    assertFalse(gate.accept(0));
    long first = gate.begin();
    long second = gate.begin();
    assertTrue(first > 0 && second > first);
    assertFalse(gate.accept(first));
    assertTrue(gate.accept(second));
    assertFalse(gate.accept(second));
    assertFalse(gate.waiting());
  }

  @Test
  public void aStaleCancelLeavesTheNewerStartAndCancelAllVoidsIt() {
    CallStartGate gate = new CallStartGate();
    long first = gate.begin();
    long second = gate.begin();
    assertFalse(gate.cancel(first));
    assertTrue(gate.waiting());
    assertTrue(gate.cancel(second));
    long third = gate.begin();
    gate.cancelAll();
    assertFalse(gate.accept(third));
  }
}
