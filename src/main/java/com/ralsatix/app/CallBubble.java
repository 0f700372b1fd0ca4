/*
 * Shows a draggable overlay bubble with the caller's first character and a running call timer over
 * other apps. show() sets up the window context and WindowManager. build() lays out the view and
 * places it from the side and height fraction saved in shared preferences, and bind() fills in the
 * name and elapsed time. Touches go to Drag: a tap opens MainActivity, and a drag moves the
 * window, then snaps it to the nearer edge and saves the spot. hide() cancels any snap and removes
 * the window.
 */
package com.ralsatix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CallBubble {
  /**
   * All keys share one private preferences file. KEY_RIGHT holds the snapped side, and KEY_Y holds
   * a 0–1 fraction of the usable height rather than pixels, so the spot carries over between
   * screen sizes.
   */
  private static final String PREFS = "ralsatix";
  private static final String KEY_RIGHT = "call_bubble_right";
  private static final String KEY_Y = "call_bubble_y";

  private final Context context;
  private String name;
  private long startedAt;
  /**
   * On Android 11 and later this is a window context for the overlay type, otherwise the given
   * context; hide() keeps it for the next show().
   */
  private Context uiContext;
  private WindowManager windowManager;
  private LinearLayout view;
  private TextView initialView;
  private Chronometer timer;
  private WindowManager.LayoutParams params;
  /**
   * The running snap animation, if any; it is cancelled on hide() and on every touch-down so it
   * can't fight a new drag.
   */
  private ValueAnimator snapping;
  /**
   * Becomes true only after the view really attaches, so lost() can tell a removed window from one
   * still waiting to attach.
   */
  private boolean attachedOnce;

  CallBubble(Context context, String name, long startedAt) {
    this.context = context;
    this.name = name;
    this.startedAt = startedAt;
  }

  /**
   * Below API 23 there is no runtime overlay check, so this returns true.
   */
  static boolean permitted(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
  }

  /**
   * A view that has not attached yet returns false; only a bubble that was attached and then
   * detached counts as lost.
   */
  boolean lost() {
    return view != null && attachedOnce && !view.isAttachedToWindow();
  }

  /**
   * New values are stored even while hidden, so the next show() binds them; while shown, the text
   * and timer update in place.
   */
  void update(String name, long startedAt) {
    this.name = name;
    this.startedAt = startedAt;
    if (view != null) bind();
  }

  /**
   * Returns null on success or when already shown, otherwise a short reason code or the thrown
   * exception's simple name.
   */
  String show() {
    if (view != null) return null;
    if (!permitted(context)) return "no-permission";
    if (uiContext == null) {
      uiContext = windowContext(context);
      windowManager = (WindowManager) uiContext.getSystemService(Context.WINDOW_SERVICE);
    }
    if (windowManager == null) return "no-window-manager";
    try {
      // Reset before attaching so a flag left from an earlier view can't make the new one look
      // lost.
      attachedOnce = false;
      build();
      view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View attached) {
          // Compared with the current field, so only the view now held by the bubble sets the
          // flag.
          if (attached == view) attachedOnce = true;
        }

        @Override
        public void onViewDetachedFromWindow(View detached) {
        }
      });
      windowManager.addView(view, params);
      return null;
    } catch (Throwable ex) {
      // Clearing all three makes the next show() build the context and manager again instead of
      // reusing the ones that failed.
      view = null;
      uiContext = null;
      windowManager = null;
      return ex.getClass().getSimpleName();
    }
  }

  void hide() {
    if (snapping != null) snapping.cancel();
    snapping = null;
    if (view == null) return;
    // view is cleared even if removal throws, so isShown() and show() treat the bubble as gone.
    try {
      timer.stop();
      windowManager.removeViewImmediate(view);
    } catch (Throwable ignored) {
    }
    view = null;
  }

  private static Context windowContext(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return context;
    try {
      DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
      Display display = manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
      if (display == null) throw new IllegalStateException("no-display");
      // The window context is made from a display context for the default display; any failure is
      // logged by exception name and falls back to the plain context.
      Context display_context = context.createDisplayContext(display);
      return display_context.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    } catch (Throwable ex) {
      Log.i("RalsaTixCall",
          CallTraceLog.nativeLine("bubble.context", "window", "0", "code", ex.getClass().getSimpleName()));
      return context;
    }
  }

  /**
   * For example, 68 dp at density 3.0 gives 204 px; uiContext must already be set.
   */
  private int dp(float value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, uiContext.getResources().getDisplayMetrics()));
  }

  private boolean night() {
    return (uiContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Returns {width, height} in pixels: the current window bounds on Android 11+, else the real
   * display size.
   */
  private int[] screen() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
      return new int[]{bounds.width(), bounds.height()};
    }
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getRealMetrics(metrics);
    return new int[]{metrics.widthPixels, metrics.heightPixels};
  }

  /**
   * Size and movement limits in dp: 8 margin from the sides, at least 48 below the top and 96
   * above the bottom.
   */
  private int width() {
    return dp(68);
  }

  private int height() {
    return dp(84);
  }

  private int margin() {
    return dp(8);
  }

  private int top() {
    return dp(48);
  }

  private int bottom() {
    return dp(96);
  }

  /**
   * Needs uiContext and windowManager; it creates a fresh view, params and touch listener, so
   * show() calls it only when view is null.
   */
  private void build() {
    boolean night = night();
    view = new LinearLayout(uiContext);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(6), dp(8), dp(6), dp(8));
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(16));
    background.setColor(night ? Color.parseColor("#2A2B2F") : Color.WHITE);
    // The stroke is half a dp but never under one pixel, so it stays visible at low density.
    background.setStroke(Math.max(1, dp(0.5f)), Color.parseColor(night ? "#3A3B40" : "#E3E4E8"));
    view.setBackground(background);
    view.setElevation(dp(6));

    initialView = new TextView(uiContext);
    initialView.setGravity(Gravity.CENTER);
    initialView.setTextColor(Color.WHITE);
    initialView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    GradientDrawable avatar = new GradientDrawable();
    avatar.setShape(GradientDrawable.OVAL);
    avatar.setColor(Color.parseColor("#2F9E62"));
    initialView.setBackground(avatar);
    view.addView(initialView, new LinearLayout.LayoutParams(dp(40), dp(40)));

    timer = new Chronometer(uiContext);
    timer.setGravity(Gravity.CENTER);
    timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    timer.setTextColor(night ? Color.parseColor("#E8E8EA") : Color.parseColor("#2F9E62"));
    LinearLayout.LayoutParams time_params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    time_params.topMargin = dp(4);
    view.addView(timer, time_params);
    bind();

    // Android 8.0 and later require TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    params = new WindowManager.LayoutParams(width(), height(), type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT);
    // With TOP|START gravity, x and y are offsets from the top-left corner, which all the geometry
    // here assumes.
    params.gravity = Gravity.TOP | Gravity.START;
    int[] size = screen();
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The first show defaults to the right edge, 30% down the usable height.
    boolean right = prefs.getBoolean(KEY_RIGHT, true);
    float fraction = prefs.getFloat(KEY_Y, 0.30f);
    // For example, on a 1080 px wide screen at density 3, right gives 1080 - 204 - 24 = 852 and
    // left gives 24.
    params.x = right ? CallBubbleGeometry.rightX(width(), size[0], margin()) : margin();
    params.y = CallBubbleGeometry.yFromFraction(fraction, height(), size[1], top(), bottom());
    view.setOnTouchListener(new Drag());
  }

  private void bind() {
    // A null or blank name gets a phone symbol and a generic label; otherwise the first code point
    // is taken, so a character outside the BMP isn't split.
    String display = name == null ? "" : name.trim();
    initialView.setText(display.isEmpty() ? "☎" : new String(Character.toChars(display.codePointAt(0))));
    view.setContentDescription("返回与 " + (display.isEmpty() ? "对方" : display) + " 的通话");
    // startedAt is wall-clock time, but Chronometer counts from elapsedRealtime, so the elapsed
    // span is moved onto that base. If the call began 90 s ago, the base is 90000 ms before now
    // and the timer reads 01:30; a future startedAt counts as zero.
    long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt);
    timer.setBase(SystemClock.elapsedRealtime() - elapsed);
    timer.start();
  }

  private void openApp() {
    try {
      Intent launch = new Intent(context, MainActivity.class);
      // NEW_TASK is needed because context may not be an activity, and SINGLE_TOP reuses a
      // MainActivity already on top.
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(launch);
      Log.i("RalsaTixCall", CallTraceLog.nativeLine("bubble.tap", "opened", "1"));
    } catch (Throwable ex) {
      Log.i("RalsaTixCall",
          CallTraceLog.nativeLine("bubble.tap", "opened", "0", "code", ex.getClass().getSimpleName()));
    }
  }

  /**
   * y is saved as a fraction of the usable range so the height survives rotation or a different
   * screen size.
   */
  private void remember(boolean right, int y) {
    int[] size = screen();
    float fraction = CallBubbleGeometry.yFraction(y, height(), size[1], top(), bottom());
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_RIGHT, right)
        .putFloat(KEY_Y, fraction)
        .apply();
  }

  /**
   * Errors are ignored because a move or animation frame can arrive after the window is gone.
   */
  private void relayout() {
    try {
      windowManager.updateViewLayout(view, params);
    } catch (Throwable ignored) {
    }
  }

  boolean isShown() {
    return view != null;
  }

  /**
   * Uses raw screen coordinates because the window moves under the finger, and the system touch
   * slop to tell taps from drags.
   */
  private final class Drag implements View.OnTouchListener {
    private final int slop;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragging;

    Drag() {
      slop = ViewConfiguration.get(uiContext).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View touch, MotionEvent event) {
      if (view == null || params == null) return false;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          if (snapping != null) snapping.cancel();
          downX = event.getRawX();
          downY = event.getRawY();
          startX = params.x;
          startY = params.y;
          dragging = false;
          return true;
        case MotionEvent.ACTION_MOVE: {
          float dx = event.getRawX() - downX;
          float dy = event.getRawY() - downY;
          // Once outside the slop circle, the gesture stays a drag even if the finger returns.
          // With slop 24 px, a move of (20, 15) is 25 px away and starts dragging.
          if (!dragging && !CallBubbleGeometry.isTap(dx, dy, slop)) dragging = true;
          if (dragging) {
            int[] size = screen();
            // During a drag, x is kept on screen with no margin; only the snap applies margins.
            params.x = Math.max(0, Math.min(startX + Math.round(dx), size[0] - width()));
            params.y = CallBubbleGeometry.clampY(startY + Math.round(dy), height(), size[1], top(), bottom());
            relayout();
          }
          return true;
        }
        case MotionEvent.ACTION_UP:
          // A gesture that never left the slop is a tap; performClick keeps accessibility click
          // handling before the app opens.
          if (!dragging) {
            touch.performClick();
            openApp();
          } else {
            settle();
          }
          return true;
        case MotionEvent.ACTION_CANCEL:
          // A cancelled drag still snaps and saves, so the bubble isn't left mid-screen; a
          // cancelled tap does nothing.
          if (dragging) settle();
          return true;
        default:
          return false;
      }
    }

    /**
     * Side and clamped height are saved right away, before the animation ends. y jumps to its
     * clamped value, and only x animates over 180 ms.
     */
    private void settle() {
      int[] size = screen();
      boolean right = CallBubbleGeometry.snapRight(params.x, width(), size[0]);
      int destination = CallBubbleGeometry.snapX(params.x, width(), size[0], margin());
      int target_y = CallBubbleGeometry.clampY(params.y, height(), size[1], top(), bottom());
      remember(right, target_y);
      int source = params.x;
      params.y = target_y;
      snapping = ValueAnimator.ofInt(source, destination);
      snapping.setDuration(180L);
      snapping.addUpdateListener(animation -> {
        // Frames that arrive after hide() are skipped.
        if (view == null) return;
        params.x = (Integer) animation.getAnimatedValue();
        relayout();
      });
      snapping.start();
    }
  }
}
