/*
 * Unit checks of FreshLocationRequest's bounds and timing rules. Times are elapsed-realtime
 * nanoseconds: START is the request's start, and MS turns milliseconds into nanoseconds.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class FreshLocationRequestTest {
  private static final long START = 5_000_000_000L;
  private static final long MS = 1_000_000L;

  @Test
  public void pageTimeoutIsRoundedUpAndBoundedTo1To25000ms() {
    // Input that is not a number (null, a string, NaN) and values over the cap all give 25000 ms.
    // Values at or below zero, or under 1, give 1. Fractions round up, so 1500.1 becomes 1501.
    assertEquals(25_000, FreshLocationRequest.requestedTimeout(null));
    assertEquals(25_000, FreshLocationRequest.requestedTimeout("3000"));
    assertEquals(25_000, FreshLocationRequest.requestedTimeout(Double.NaN));
    assertEquals(25_000, FreshLocationRequest.requestedTimeout(99_999));
    assertEquals(1, FreshLocationRequest.requestedTimeout(0.2));
    assertEquals(1, FreshLocationRequest.requestedTimeout(-40));
    assertEquals(1_501, FreshLocationRequest.requestedTimeout(1_500.1));
  }

  @Test
  public void onlyAFixTakenSinceTheStartWithinRangesIsAccepted() {
    // With a 3000 ms timeout, the deadline is START + 3000 ms.
    FreshLocationRequest r = new FreshLocationRequest(START, 3_000, () -> {});
    long now = START + 1_000 * MS;
    // Edge values are accepted: latitude 90, longitude -180, accuracy 1000 and 0, and a fix
    // stamped exactly at START or at now.
    assertTrue(r.accepts(90, -180, 1000, START, now));
    assertTrue(r.accepts(0, 0, 0, now, now));
    // Rejected cases: a fix one nanosecond before the start or after now, latitude above 90, a NaN
    // longitude, accuracy above 1000 or negative, and any fix checked at the deadline itself.
    assertFalse(r.accepts(0, 0, 5, START - 1, now));
    assertFalse(r.accepts(0, 0, 5, now + 1, now));
    assertFalse(r.accepts(90.5, 0, 5, now, now));
    assertFalse(r.accepts(0, Double.NaN, 5, now, now));
    assertFalse(r.accepts(0, 0, 1000.5f, now, now));
    assertFalse(r.accepts(0, 0, -1, now, now));
    assertFalse(r.accepts(0, 0, 5, now, START + 3_000 * MS));
  }

  @Test
  public void deadlineIsTheBoundedTimeoutAfterTheStart() {
    // A 60000 ms request is bounded to 25000 ms, so it times out exactly at START + 25000 ms and
    // not one nanosecond before.
    FreshLocationRequest r = new FreshLocationRequest(START, 60_000, () -> {});
    assertFalse(r.timedOut(START + 25_000 * MS - 1));
    assertTrue(r.timedOut(START + 25_000 * MS));
    assertEquals(1_500, FreshLocationRequest.ageMs(START, START + 1_500 * MS));
    // A fix time after the current time gives an age of 0 rather than a negative age.
    assertEquals(0, FreshLocationRequest.ageMs(START + MS, START));
  }

  @Test
  public void aRequestSettlesOnceAndThenTakesNoFix() {
    AtomicInteger cleanups = new AtomicInteger();
    FreshLocationRequest r = new FreshLocationRequest(START, 3_000, cleanups::incrementAndGet);
    // Only the first finish reports true and runs the cleanup. After that the request accepts no
    // fix, even a valid one.
    assertTrue(r.finish());
    assertFalse(r.finish());
    assertEquals(1, cleanups.get());
    assertFalse(r.accepts(0, 0, 5, START, START + MS));
  }
}
