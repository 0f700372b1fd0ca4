/*
 * Pixel math for the call bubble: edge snapping, clamping y into a band, and converting y to and
 * from a 0–1 fraction.
 */
package com.ralsatix.app;

final class CallBubbleGeometry {
  private CallBubbleGeometry() {
  }

  static int snapX(int x, int width, int screenWidth, int margin) {
    return snapRight(x, width, screenWidth) ? rightX(width, screenWidth, margin) : margin;
  }

  /**
   * Compares centres. With width 204 on a 1080 px screen, x 400 gives 502 < 540, so left; x 500
   * gives 602, so right.
   */
  static boolean snapRight(int x, int width, int screenWidth) {
    return x + (width / 2) >= screenWidth / 2;
  }

  static int rightX(int width, int screenWidth, int margin) {
    return Math.max(margin, screenWidth - width - margin);
  }

  static int clampY(int y, int height, int screenHeight, int top, int bottom) {
    // A screen too short for the band pins y to top, e.g. 2400 - 252 - 288 = 1860 allows y from
    // 144 to 1860.
    int max = screenHeight - height - bottom;
    if (max < top) return top;
    return Math.min(Math.max(y, top), max);
  }

  static float yFraction(int y, int height, int screenHeight, int top, int bottom) {
    int range = screenHeight - height - bottom - top;
    if (range <= 0) return 0f;
    return Math.min(1f, Math.max(0f, (float) (clampY(y, height, screenHeight, top, bottom) - top) / range));
  }

  static int yFromFraction(float fraction, int height, int screenHeight, int top, int bottom) {
    float clamped = Float.isNaN(fraction) ? 0f : Math.min(1f, Math.max(0f, fraction));
    int range = Math.max(0, screenHeight - height - bottom - top);
    return clampY(top + Math.round(range * clamped), height, screenHeight, top, bottom);
  }

  static boolean isTap(float dx, float dy, int slop) {
    return dx * dx + dy * dy <= (float) slop * slop;
  }
}
