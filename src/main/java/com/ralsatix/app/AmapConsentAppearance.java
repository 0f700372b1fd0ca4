/*
 * Holds the colours and corner radius of the location consent card. It builds them from a loose
 * key-value source, keeping the fallback's value for each key whose entry is missing or malformed.
 * It also sizes the card from the window: width capped at 360 dp with 16 dp margins on each side,
 * and height limited to the window minus 32 dp.
 */
package com.ralsatix.app;

final class AmapConsentAppearance {

  final int surface;
  final int text;
  final int muted;
  final int accent;
  final int onAccent;
  final int accentSoft;
  final int border;
  final float radiusDp;

  AmapConsentAppearance(
    int surface,
    int text,
    int muted,
    int accent,
    int onAccent,
    int accentSoft,
    int border,
    float radiusDp
  ) {
    this.surface = surface;
    this.text = text;
    this.muted = muted;
    this.accent = accent;
    this.onAccent = onAccent;
    this.accentSoft = accentSoft;
    this.border = border;
    this.radiusDp = radiusDp;
  }

  static AmapConsentAppearance parse(Values values, AmapConsentAppearance fallback) {
    if (values == null) return fallback;
    return new AmapConsentAppearance(
      color(values.get("surface"), fallback.surface),
      color(values.get("text"), fallback.text),
      color(values.get("muted"), fallback.muted),
      color(values.get("accent"), fallback.accent),
      color(values.get("onAccent"), fallback.onAccent),
      color(values.get("accentSoft"), fallback.accentSoft),
      color(values.get("border"), fallback.border),
      radius(values.get("radius"), fallback.radiusDp)
    );
  }

  /**
   * Accepts only "#" followed by exactly eight hex digits in AARRGGBB order; six-digit colours
   * fall back. Parsing as a long and then casting keeps the alpha bits, so "#FF000000" gives
   * 4278190080, which becomes the int -16777216.
   */
  static int color(Object value, int fallback) {
    if (!(value instanceof String)) return fallback;
    String color = (String) value;
    if (!color.matches("#[0-9a-fA-F]{8}")) return fallback;
    return (int) Long.parseLong(color.substring(1), 16);
  }

  /**
   * Radius, in dp, must be a finite number from 0 to 32 inclusive; anything else returns the
   * fallback.
   */
  static float radius(Object value, float fallback) {
    if (!(value instanceof Number)) return fallback;
    double radius = ((Number) value).doubleValue();
    return Double.isNaN(radius) || Double.isInfinite(radius) || radius < 0 || radius > 32
      ? fallback
      : (float) radius;
  }

  /**
   * Example at density 2: margins are 64 and the maximum is 720. A 1000 px window gives 720, a 600
   * px window gives 536, and a tiny window still gives 1.
   */
  static int cardWidthPx(int windowWidth, float density) {
    int margins = Math.round(32 * density);
    int maximum = Math.round(360 * density);
    return Math.max(1, Math.min(maximum, windowWidth - margins));
  }

  static int cardHeightPx(int windowHeight, float density) {
    return Math.max(1, windowHeight - Math.round(32 * density));
  }

  /**
   * Lookup by key; values of the wrong type are treated like missing ones.
   */
  interface Values {
    Object get(String key);
  }
}
