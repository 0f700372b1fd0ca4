/*
 * Checks MiniAppOrientationTransition's timing: after begin at 1000, reason is null while the
 * orientation matches, orientation-changing up to 3499 and orientation-system-managed from 3500,
 * so the settle time is 2500 ms.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniAppOrientationTransitionTest {
  @Test
  public void aMismatchIsChangingUntilTheSettleTimeThenSystemManaged() {
    MiniAppOrientationTransition t = new MiniAppOrientationTransition();
    assertNull(t.reason("portrait", 0));
    long token = t.begin("landscape", 1000);
    assertTrue(t.isCurrent(token));
    assertNull(t.reason("landscape", 1000));
    assertEquals("orientation-changing", t.reason("portrait", 3499));
    assertEquals("orientation-system-managed", t.reason("portrait", 3500));
    // A new begin invalidates the old token, and with auto no orientation counts as a mismatch.
    long next = t.begin("auto", 4000);
    assertFalse(t.isCurrent(token));
    assertNull(t.reason("portrait", 4000));
    // cancel leaves no token current, and reason stays null for any orientation.
    t.cancel();
    assertFalse(t.isCurrent(next));
    assertNull(t.reason("landscape", 5000));
  }
}
