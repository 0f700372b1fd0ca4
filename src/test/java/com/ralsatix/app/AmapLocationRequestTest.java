/*
 * Checks AmapLocationRequest, a one-shot location request built from a monotonic start in
 * nanoseconds, a wall-clock start in milliseconds, a timeout and a cleanup callback. Every test
 * passes explicit clock values instead of reading real time. remainingMs reports the budget left,
 * beginLocation gates the start on consent and time, accepts filters incoming readings, and finish
 * settles the request. The shared counter records how often cleanup runs, so a second settlement
 * would show up.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.location.AMapLocation;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AmapLocationRequestTest {
  /**
   * Two independent clocks: START_NS is the monotonic reading at receipt and START_MS the
   * wall-clock time at receipt, while S is one second in nanoseconds.
   */
  private static final long START_NS = 1_000_000_000_000L;
  private static final long START_MS = 1_700_000_000_000L;
  private static final long S = 1_000_000_000L;
  /**
   * JUnit builds a new instance per test, so this count starts at zero in each one.
   */
  private final AtomicInteger cleanups = new AtomicInteger();

  private AmapLocationRequest request(long timeoutMs) {
    return new AmapLocationRequest(START_NS, START_MS, timeoutMs, cleanups::incrementAndGet);
  }

  /**
   * Keeps the coordinates and receipt times fixed, so calls differ only in type, mocked flag,
   * accuracy and timestamp.
   */
  private static boolean fix(AmapLocationRequest r, int type, boolean mocked, float accuracy, long timestampMs) {
    // Received 5 s after the start.
    return r.accepts(type, mocked, 39.9, 116.4, accuracy, timestampMs, START_MS + 5_000, START_NS + 5 * S);
  }

  @Test
  public void budgetRunsFromReceiptAndIsBoundedTo25s() {
    // Budget counts from START_NS. For example, 10 000 ms minus 2.5 s elapsed leaves 7 500. A time
    // before the start still gives the full 10 000 and a time past the end gives 0. A 60 s timeout
    // is capped at 25 000, and a zero timeout still reports 1.
    assertEquals(7_500, request(10_000).remainingMs(START_NS + 2_500_000_000L));
    assertEquals(10_000, request(10_000).remainingMs(START_NS - S));
    assertEquals(0, request(10_000).remainingMs(START_NS + 11 * S));
    assertEquals(25_000, request(60_000).remainingMs(START_NS));
    assertEquals(1, request(0).remainingMs(START_NS));
  }

  @Test
  public void locationBeginsOnceWithConsentAndInTime() {
    AmapLocationRequest r = request(10_000);
    // Without consent it refuses, and a second consented call on the same request returns false. A
    // fresh request asked at 10 s, when its 10 s budget is spent, also refuses.
    assertFalse(r.beginLocation(false, START_NS));
    assertTrue(r.beginLocation(true, START_NS));
    assertFalse(r.beginLocation(true, START_NS));
    assertFalse(request(10_000).beginLocation(true, START_NS + 10 * S));
  }

  @Test
  public void onlyFreshRealWifiOrCellFixesWithBoundedAccuracyAreAccepted() {
    AmapLocationRequest r = request(10_000);
    // Before beginLocation succeeds, any reading is refused.
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, 30, START_MS + 1_000));
    r.beginLocation(true, START_NS);
    // Accepted edges: an accuracy of exactly 1000 and a timestamp 3 s before the start. A cell
    // reading with zero accuracy, stamped exactly at receipt, also passes.
    assertTrue(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, 1000, START_MS - 3_000));
    assertTrue(fix(r, AMapLocation.LOCATION_TYPE_CELL, false, 0, START_MS + 5_000));
    // Refused cases: GPS and cached types, mocked readings, accuracy just over 1000 or NaN, and a
    // timestamp 3 001 ms before the start or 1 ms after receipt.
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_GPS, false, 30, START_MS + 1_000));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_FIX_CACHE, false, 30, START_MS + 1_000));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, true, 30, START_MS + 1_000));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, 1000.5f, START_MS + 1_000));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, Float.NaN, START_MS + 1_000));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, 30, START_MS - 3_001));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, 30, START_MS + 5_001));
    // Received at 10 s on the monotonic clock, past the 10 s budget, a reading is refused even
    // with good values. Latitude 91 is out of range.
    assertFalse(r.accepts(AMapLocation.LOCATION_TYPE_WIFI, false, 39.9, 116.4, 30, START_MS + 1_000, START_MS + 1_000, START_NS + 10 * S));
    assertFalse(r.accepts(AMapLocation.LOCATION_TYPE_WIFI, false, 91, 116.4, 30, START_MS + 1_000, START_MS + 5_000, START_NS + 5 * S));
  }

  @Test
  public void aFixOlderThan30sIsRefused() {
    // The wall-clock start here is 40 s in. A reading stamped at +37 000 is 3 s before the start,
    // and received at +67 000 it is exactly 30 s old and accepted; one more millisecond refuses
    // it.
    AmapLocationRequest r = new AmapLocationRequest(START_NS, START_MS + 40_000, 25_000, () -> {});
    r.beginLocation(true, START_NS);
    assertTrue(r.accepts(AMapLocation.LOCATION_TYPE_CELL, false, 0, 0, 5, START_MS + 37_000, START_MS + 67_000, START_NS + S));
    assertFalse(r.accepts(AMapLocation.LOCATION_TYPE_CELL, false, 0, 0, 5, START_MS + 37_000, START_MS + 67_001, START_NS + S));
  }

  @Test
  public void aRequestSettlesOnceAndCleansUpOnce() {
    AmapLocationRequest r = request(10_000);
    r.beginLocation(true, START_NS);
    // finish returns true only the first time. Cleanup runs once, the request is no longer active,
    // and later readings are refused.
    assertTrue(r.finish());
    assertFalse(r.finish());
    assertEquals(1, cleanups.get());
    assertFalse(r.isActive(START_NS));
    assertFalse(fix(r, AMapLocation.LOCATION_TYPE_WIFI, false, 30, START_MS + 1_000));
  }
}
