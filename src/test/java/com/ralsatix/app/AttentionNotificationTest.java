/*
 * Checks the pure helpers in AttentionNotification on JSON items built by item(): metadata
 * validation and routing, and whether an incoming item may replace the one shown.
 */
package com.ralsatix.app;

import static com.ralsatix.app.AttentionNotification.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttentionNotificationTest {
  /**
   * A valid base item; each test varies only the id, state, revision or world.
   */
  static JSONObject item(String id, String state, long revision) throws Exception {
    return new JSONObject().put("v", 1).put("id", id).put("host", "h/1").put("sessionId", "s")
        .put("runId", "r").put("world", "code").put("kind", "question").put("state", state)
        .put("revision", revision).put("at", 1);
  }

  @Test public void metadataRefusesBadIdsStatesAndRevisions() throws Exception {
    // The route escapes the host's slash as %2F and the id's space as %20. A leading space in the
    // id, the state "done", revision 0 and world "web" each make metadata null.
    assertEquals("attention:h%2F1:q%201", route(metadata(item("q 1", "pending", 1))));
    assertNull(metadata(item(" q", "pending", 1)));
    assertNull(metadata(item("q", "done", 1)));
    assertNull(metadata(item("q", "pending", 0)));
    assertNull(metadata(item("q", "pending", 1).put("world", "web")));
  }

  @Test public void aNewerRevisionReplacesButNeverReopensAClosedItem() throws Exception {
    // Replacement needs the same id and a strictly higher revision, and a resolved item cannot go
    // back to pending.
    assertTrue(canReplace(item("q", "pending", 1), item("q", "resolved", 2)));
    assertFalse(canReplace(item("q", "resolved", 2), item("q", "pending", 3)));
    assertFalse(canReplace(item("q", "pending", 2), item("q", "pending", 2)));
    assertFalse(canReplace(item("q", "pending", 1), item("p", "resolved", 2)));
  }
}
