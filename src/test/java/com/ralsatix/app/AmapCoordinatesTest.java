/*
 * Checks coordinate validation and conversion to WGS84. valid accepts latitudes in [-90, 90] and
 * longitudes in [-180, 180] and rejects non-finite values. toWgs84 returns the point unchanged for
 * WGS84, shifts GCJ-02 points only inside the covered regions, and returns null for anything it
 * cannot convert.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AmapCoordinatesTest {
  @Test
  public void rangesIncludeTheirEdgesAndRefuseNaNAndInfinity() {
    // The range edges themselves are valid, but one millionth of a degree past them is not.
    assertTrue(AmapCoordinates.valid(90, -180));
    assertTrue(AmapCoordinates.valid(-90, 180));
    assertFalse(AmapCoordinates.valid(90.000001, 0));
    assertFalse(AmapCoordinates.valid(0, -180.000001));
    assertFalse(AmapCoordinates.valid(Double.NaN, 0));
    assertFalse(AmapCoordinates.valid(0, Double.POSITIVE_INFINITY));
  }

  @Test
  public void onlyWgs84AndGcj02AreConverted() {
    // A WGS84 input comes back exactly equal, with a tolerance of 0.
    assertArrayEquals(new double[] {39.9, 116.4}, AmapCoordinates.toWgs84(39.9, 116.4, "WGS84"), 0);
    // A null or unsupported coordinate system gives null rather than an unconverted point.
    assertNull(AmapCoordinates.toWgs84(39.9, 116.4, null));
    assertNull(AmapCoordinates.toWgs84(39.9, 116.4, "BD09"));
    // A latitude of 91 fails validation, so even a supported system gives null.
    assertNull(AmapCoordinates.toWgs84(91, 116.4, "WGS84"));
  }

  @Test
  public void gcj02IsShiftedBackInsideChinaOnly() {
    // Beijing and Shanghai move by the known GCJ-02 offsets, a few hundred metres.
    assertArrayEquals(new double[] {39.898596, 116.393757}, AmapCoordinates.toWgs84(39.9, 116.4, "GCJ02"), 1e-6);
    assertArrayEquals(new double[] {31.231933, 121.465465}, AmapCoordinates.toWgs84(31.23, 121.47, "GCJ02"), 1e-6);
    // Taipei lies in an excluded rectangle inside a China one; Paris lies outside all.
    assertArrayEquals(new double[] {25.03, 121.56}, AmapCoordinates.toWgs84(25.03, 121.56, "GCJ02"), 0);
    assertArrayEquals(new double[] {48.85, 2.35}, AmapCoordinates.toWgs84(48.85, 2.35, "GCJ02"), 0);
  }
}
