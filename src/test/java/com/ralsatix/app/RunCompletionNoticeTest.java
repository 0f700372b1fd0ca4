/*
 * Checks RunCompletionNotice's two static gates without an Android runtime. invalidReason gives
 * null for a usable notice, or a short reason naming the first bad field. pageFetchAllowed
 * compares a time with a not-before time.
 */
package com.ralsatix.app;

import static com.ralsatix.app.RunCompletionNotice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunCompletionNoticeTest {
  /**
   * Only the field under test differs from a valid call. Empty and null strings both count as
   * missing, and "workspace" with "aborted" pass like "code" with "success".
   */
  @Test public void onlyAVersionOneRunWithHostSessionKnownWorldAndOutcomeIsUsable() {
    assertNull(invalidReason(true, 1, "run", "h", "s", "workspace", "aborted"));
    assertEquals("no completion object", invalidReason(false, 1, "run", "h", "s", "code", "success"));
    assertEquals("unsupported version v=2", invalidReason(true, 2, "run", "h", "s", "code", "success"));
    assertEquals("kind=im-agent", invalidReason(true, 1, "im-agent", "h", "s", "code", "success"));
    assertEquals("missing host", invalidReason(true, 1, "run", "", "s", "code", "success"));
    assertEquals("missing sessionId", invalidReason(true, 1, "run", "h", null, "code", "success"));
    assertEquals("unknown world=web", invalidReason(true, 1, "run", "h", "s", "web", "success"));
    assertEquals("unknown outcome=done", invalidReason(true, 1, "run", "h", "s", "code", "done"));
  }

  @Test public void aPageFetchWaitsForItsNotBeforeTime() {
    assertTrue(pageFetchAllowed(10, 0));
    // One below the not-before time is refused and equal is allowed, while a not-before of 0 lets
    // any time through.
    assertFalse(pageFetchAllowed(4_999, 5_000));
    assertTrue(pageFetchAllowed(5_000, 5_000));
  }
}
