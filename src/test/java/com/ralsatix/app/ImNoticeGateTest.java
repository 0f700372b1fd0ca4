/*
 * Checks ImNoticeGate's pure notify decisions for friend requests, for friend requests recovered
 * from a page, and for messages.
 */
package com.ralsatix.app;

import static com.ralsatix.app.ImNoticeGate.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class ImNoticeGateTest {
  @Test public void friendRequestsNoticeOnlyPendingOnesFromASenderInTheBackground() {
    // Only the first case notifies: a pending request with a non-empty sender and the last flag
    // false. Changing any one of these suppresses it.
    assertTrue(shouldNotifyFriendRequest("friend", true, "dave", false));
    assertFalse(shouldNotifyFriendRequest("friend", false, "dave", false));
    assertFalse(shouldNotifyFriendRequest("friend", true, "", false));
    assertFalse(shouldNotifyFriendRequest("friend", true, "dave", true));
    // A recovered request notifies when its sender is absent from the map or the given value is
    // newer than the stored one. An equal value, or a null map, never notifies.
    assertFalse(shouldNotifyRecoveredFriendRequest(Map.of("dave", 5L), "dave", 5));
    assertTrue(shouldNotifyRecoveredFriendRequest(Map.of("dave", 5L), "dave", 6));
    assertTrue(shouldNotifyRecoveredFriendRequest(Map.of(), "erin", 1));
    assertFalse(shouldNotifyRecoveredFriendRequest(null, "erin", 1));
  }

  /** As the relay asks: system, blocked, sender, self, mentioned, muted conversation. */
  @Test public void messagesSkipSystemBlockedOwnAndMutedUnlessMentioned() {
    assertTrue(shouldNotify(false, false, "bob", "me", false, false));
    assertFalse(shouldNotify(true, false, "bob", "me", false, false));
    assertFalse(shouldNotify(false, true, "bob", "me", false, false));
    // A mention does not make one's own message notify, yet it does override a muted conversation.
    assertFalse(shouldNotify(false, false, "me", "me", true, false));
    assertFalse(shouldNotify(false, false, "bob", "me", false, true));
    assertTrue(shouldNotify(false, false, "bob", "me", true, true));
  }
}
