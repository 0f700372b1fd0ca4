/*
 * Checks CallBubbleGeometry's pure pixel arithmetic for the floating call bubble: horizontal
 * snapping by centre, vertical clamping between top and bottom bands, storage of the height as a
 * fraction of that range, and tap detection.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallBubbleGeometryTest {
  @Test
  public void snapsToTheSideOfItsCentre() {
    // Centre 600+34=634 is past half of 1080, so x snaps right to 1080−68−8=1004. Centre 504 snaps
    // left to the margin 8. snapRight shows that a centre exactly at 540 goes right.
    assertEquals(1004, CallBubbleGeometry.snapX(600, 68, 1080, 8));
    assertEquals(8, CallBubbleGeometry.snapX(470, 68, 1080, 8));
    assertTrue(CallBubbleGeometry.snapRight(506, 68, 1080));
    // Too narrow for both margins: the right side falls back to the margin.
    assertEquals(8, CallBubbleGeometry.snapX(40, 68, 70, 8));
  }

  @Test
  public void heightIsKeptOutOfTheBandsAndStoredAsAFraction() {
    // The range here runs from 144 to 1340−96−100=1144, so 0 and 5000 clamp to its ends and 500
    // stays. When 300 leaves no room, the top 144 wins.
    assertEquals(144, CallBubbleGeometry.clampY(0, 100, 1340, 144, 96));
    assertEquals(1144, CallBubbleGeometry.clampY(5000, 100, 1340, 144, 96));
    assertEquals(500, CallBubbleGeometry.clampY(500, 100, 1340, 144, 96));
    assertEquals(144, CallBubbleGeometry.clampY(500, 100, 300, 144, 96));
    // The fraction is (444−144)/(1144−144)=0.3 and maps back to 444. Out-of-range fractions clamp,
    // NaN gives the top, and a range with no room stores 0.
    assertEquals(0.3f, CallBubbleGeometry.yFraction(444, 100, 1340, 144, 96), 1e-6f);
    assertEquals(444, CallBubbleGeometry.yFromFraction(0.3f, 100, 1340, 144, 96));
    assertEquals(1144, CallBubbleGeometry.yFromFraction(7f, 100, 1340, 144, 96));
    assertEquals(144, CallBubbleGeometry.yFromFraction(Float.NaN, 100, 1340, 144, 96));
    assertEquals(0f, CallBubbleGeometry.yFraction(500, 100, 300, 144, 96), 0f);
  }

  @Test
  public void movesWithinTheSlopAreTaps() {
    // A 3-4 move has length exactly 5 and still counts as a tap; a 4-4 move, about 5.66, does not.
    assertTrue(CallBubbleGeometry.isTap(3, 4, 5));
    assertFalse(CallBubbleGeometry.isTap(4, 4, 5));
  }
}
