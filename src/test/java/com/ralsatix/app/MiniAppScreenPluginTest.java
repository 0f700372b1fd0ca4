/*
 * Exercises the MiniAppScreen plugin on a Robolectric activity. Header chrome sets the status bar
 * colour and getState reports the screen. A lease taken with acquire, kept with ping and ended
 * with release or a watchdog takes over orientation, cutout mode and bar behaviour, then restores
 * them. Time is advanced with the main looper's idleFor, so the settle timer and the watchdog fire
 * without real waiting. The test listens on screenChanged before acquire so that it captures every
 * event the lease emits.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniAppScreenPluginTest {
  /** Runs the main looper for a while, then checks that the call has not been rejected. */
  static TestPage.Reply settled(TestPage.Reply reply, long ms) {
    // idleFor runs main-looper tasks due within ms, so posted timers fire; with 0 it runs only
    // what is already due. The error serves as the assertion message, so a rejection shows its
    // contents.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    assertNull(String.valueOf(reply.error), reply.error);
    return reply;
  }

  @Test
  public void headerChromeSetsTheBarsAndStateReportsTheScreen() {
    TestPage page = TestPage.start();
    Window window = page.activity.getWindow();
    settled(page.call("MiniAppScreen", "setHeaderChrome", TestPage.json("color", "#123456")), 0);
    assertEquals(Color.parseColor("#123456"), window.getStatusBarColor());
    settled(page.call("MiniAppScreen", "setHeaderChrome", TestPage.json("color", "#123456", "glass", true)), 0);
    // With glass set, the bar is transparent whatever colour is given.
    assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
    // An unparseable colour is rejected and leaves the transparent bar from the previous call in
    // place.
    TestPage.Reply bad = page.call("MiniAppScreen", "setHeaderChrome", TestPage.json("color", "not-a-colour")).await();
    assertEquals("Invalid header color", bad.error.getString("message"));
    assertEquals(Color.TRANSPARENT, window.getStatusBarColor());

    JSObject state = page.call("MiniAppScreen", "getState", null).ok();
    assertTrue(state.getBool("supported"));
    assertTrue(state.getBool("framesIsolated"));
    assertEquals("portrait", state.getString("orientation"));
    assertEquals(0, state.getJSObject("insets").getInteger("top").intValue());
    assertFalse(state.has("runId"));
  }

  @Test
  public void aLeaseHoldsTheScreenWhilePingedAndEndsOnReleaseOrWatchdog() {
    TestPage page = TestPage.start();
    Window window = page.activity.getWindow();
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
    // The starting orientation and cutout mode are kept so the test can check that they are
    // restored when each lease ends.
    int orientation = page.activity.getRequestedOrientation();
    int cutout = window.getAttributes().layoutInDisplayCutoutMode;
    TestPage.Reply events = page.listen("MiniAppScreen", "screenChanged");

    JSObject lease = page.call("MiniAppScreen", "acquire", TestPage.json("runId", "run1", "orientation", "landscape")).ok();
    assertEquals("run1", lease.getString("runId"));
    assertTrue(lease.has("insets"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    // The first event comes right after acquire because landscape does not match the portrait
    // screen; after 15 s the settle time has passed and the reason changes.
    assertEquals("orientation-changing", events.await(1).last().getString("reason"));
    settled(events, 15_000);
    assertEquals("orientation-system-managed", events.last().getString("reason"));

    // A ping resets the watchdog: 15 s later there is no new event, but 25 s without a ping ends
    // the lease, so the watchdog limit lies above 15 s and at most 25 s.
    settled(page.call("MiniAppScreen", "ping", TestPage.json("runId", "run1")), 0);
    int seen = events.results.size();
    settled(events, 15_000);
    assertEquals(seen, events.results.size());
    settled(events, 10_000);
    assertEquals("screen-lease-lost", events.last().getString("reason"));
    assertEquals("run1", events.last().getString("runId"));
    // Losing the lease restores the starting orientation, and any later ping for that run is
    // rejected.
    assertEquals(orientation, page.activity.getRequestedOrientation());
    TestPage.Reply late = page.call("MiniAppScreen", "ping", TestPage.json("runId", "run1")).await();
    assertEquals("Screen lease ended", late.error.getString("message"));

    // A new run can acquire once the old lease has ended; release restores orientation and cutout
    // mode at once, and getState then drops runId.
    page.call("MiniAppScreen", "acquire", TestPage.json("runId", "run2", "orientation", "portrait")).ok();
    assertNotEquals(orientation, page.activity.getRequestedOrientation());
    settled(page.call("MiniAppScreen", "release", TestPage.json("runId", "run2")), 0);
    assertEquals(orientation, page.activity.getRequestedOrientation());
    assertEquals(cutout, window.getAttributes().layoutInDisplayCutoutMode);
    assertFalse(page.call("MiniAppScreen", "getState", null).ok().has("runId"));
  }
}
