/*
 * Checks AttendanceNoticeGate, which decides whether an attendance notice is posted. The test
 * backs the gate with a HashMap Store and a poster lambda that records tags. entries returns a
 * copy, so the gate cannot change the test map through it. The test covers one post per tag, a
 * retry after a failed post, and validation of kind, route and day.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class AttendanceNoticeGateTest {
  final Map<String, Long> seen = new HashMap<>();
  final AttendanceNoticeGate gate = new AttendanceNoticeGate(new AttendanceNoticeGate.Store() {
    @Override public Map<String, Long> entries() { return new HashMap<>(seen); }
    @Override public boolean contains(String id) { return seen.containsKey(id); }
    // put always reports success, so in these tests only the poster can fail.
    @Override public boolean put(String id, long at) { seen.put(id, at); return true; }
    @Override public boolean remove(String id) { return seen.remove(id) != null; }
  });
  final List<String> posted = new ArrayList<>();
  static final long AT = 1_700_000_000_000L; // 2023-11-14 UTC
  static final String DAY = "2023-11-14";
  static final String ROUTE = "oa-att:o%201:" + DAY;

  /**
   * Every call uses the same user, organisation and clock. Because of the short-circuit, the
   * poster records the tag and returns true only when accept is true, so false simulates a failed
   * post.
   */
  boolean receive(String kind, String day, String route, boolean known, boolean accept) {
    return gate.receive("alice", "o 1", day, kind, "T", "B", route, known, AT,
        (title, body, tag, r) -> accept && posted.add(tag));
  }

  @Test public void aValidNoticePostsOnceRetriesAFailedPostAndStaysQuietInTheForeground() {
    // The route escapes the space in the organisation as %20.
    assertEquals(ROUTE, AttendanceNoticeGate.route("o 1", DAY));
    // After the failed post the next identical call still posts, so the failure marked nothing;
    // once posted, a repeat is refused. The two pre_in calls are refused whether known is true or
    // false.
    assertFalse(receive("missed", DAY, ROUTE, false, false));
    assertTrue(receive("missed", DAY, ROUTE, false, true));
    assertFalse(receive("missed", DAY, ROUTE, false, true));
    assertFalse(receive("pre_in", DAY, ROUTE, true, true));
    assertFalse(receive("pre_in", DAY, ROUTE, false, true));
    assertEquals(List.of(AttendanceNoticeGate.tag("alice", "o 1", DAY, "missed")), posted);
    // Unknown kinds, foreign routes and impossible or out-of-range days are refused.
    assertFalse(receive("late", DAY, ROUTE, false, true));
    // A route without escaping counts as foreign. The next three days are an impossible date, a
    // day far before the clock's day, and one two days after it.
    assertFalse(receive("missed", DAY, "oa-att:o 1:" + DAY, false, true));
    assertFalse(receive("missed", "2023-02-30", "oa-att:o%201:2023-02-30", false, true));
    assertFalse(receive("missed", "2023-01-01", "oa-att:o%201:2023-01-01", false, true));
    assertFalse(receive("missed", "2023-11-16", "oa-att:o%201:2023-11-16", false, true));
    assertEquals(1, posted.size());
    // The store ends with two ids though only one notice posted, so it records more than posted
    // tags.
    assertEquals(2, seen.size());
  }
}
