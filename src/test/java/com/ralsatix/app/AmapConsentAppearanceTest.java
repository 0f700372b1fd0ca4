/*
 * Checks the static helpers of AmapConsentAppearance that read page-supplied values into colours,
 * corner radii and card sizes, and checks that parse falls back to a given theme one key at a
 * time. Every helper takes a raw value and a fallback, and returns the fallback whenever the raw
 * value is not accepted.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AmapConsentAppearanceTest {
  /**
   * Each slot holds a distinct value, so an assertion shows which fallback was used: surface is 1,
   * border is 7 and the radius is 8f.
   */
  private static final AmapConsentAppearance THEME = new AmapConsentAppearance(1, 2, 3, 4, 5, 6, 7, 8f);

  @Test
  public void colorsAreTakenOnlyAsHashAarrggbb() {
    // -16777216 is 0xFF000000 as a signed int. Only a string of the form # plus eight hex digits
    // is read. A six-digit form, a missing hash, a non-hex digit and even a numeric colour all
    // return the fallback 9.
    assertEquals(-16777216, AmapConsentAppearance.color("#FF000000", 9));
    assertEquals(0x80aBcDeF, AmapConsentAppearance.color("#80aBcDeF", 9));
    assertEquals(9, AmapConsentAppearance.color("#000000", 9));
    assertEquals(9, AmapConsentAppearance.color("FF000000", 9));
    assertEquals(9, AmapConsentAppearance.color("#FF00000G", 9));
    assertEquals(9, AmapConsentAppearance.color(0xFF000000, 9));
  }

  @Test
  public void radiusIsTakenFromZeroToThirtyTwo() {
    // Both ends, 0 and 32, are accepted. Values outside that range, NaN and numeric strings such
    // as "12" all return the fallback 5f.
    assertEquals(0f, AmapConsentAppearance.radius(0, 5f), 0);
    assertEquals(32f, AmapConsentAppearance.radius(32.0, 5f), 0);
    assertEquals(5f, AmapConsentAppearance.radius(-0.5, 5f), 0);
    assertEquals(5f, AmapConsentAppearance.radius(32.5, 5f), 0);
    assertEquals(5f, AmapConsentAppearance.radius(Double.NaN, 5f), 0);
    assertEquals(5f, AmapConsentAppearance.radius("12", 5f), 0);
  }

  @Test
  public void eachKeyFallsBackToTheThemeOnItsOwn() {
    assertSame(THEME, AmapConsentAppearance.parse(null, THEME));
    Map<String, Object> page = new HashMap<>();
    page.put("accent", "#FF00FF00");
    page.put("border", "blue");
    page.put("radius", 12);
    // parse reads through a lookup function. Here "blue" is not a hex colour, so border keeps the
    // theme's 7. Surface is absent and stays 1. The integer 12 is accepted as a radius of 12f.
    AmapConsentAppearance parsed = AmapConsentAppearance.parse(page::get, THEME);
    assertEquals(0xFF00FF00, parsed.accent);
    assertEquals(7, parsed.border);
    assertEquals(1, parsed.surface);
    assertEquals(12f, parsed.radiusDp, 0);
  }

  @Test
  public void cardLeavesMarginsAndIsCappedAt360dp() {
    // At density 2 the width is capped at 360 dp, which is 720 px. Below the cap, 64 px is left as
    // margin, so 600 gives 536. A result that would be zero or less is raised to 1, as with widths
    // of 40 and heights of 64.
    assertEquals(720, AmapConsentAppearance.cardWidthPx(1080, 2f));
    assertEquals(536, AmapConsentAppearance.cardWidthPx(600, 2f));
    assertEquals(1, AmapConsentAppearance.cardWidthPx(40, 2f));
    assertEquals(936, AmapConsentAppearance.cardHeightPx(1000, 2f));
    assertEquals(1, AmapConsentAppearance.cardHeightPx(64, 2f));
  }
}
