/*
 * Drives the voice-call jobs end to end under Robolectric. The page calls the KeepAlive plugin,
 * the plugin sends a start intent, and deliver hands that intent to a single CallService object.
 * Tests then advance the main looper to run heartbeats and timeouts, fake communication devices
 * and the proximity wake lock, and find the overlay bubble in the shadow window manager. reset
 * destroys the service, cancels a start ticket and releases audio routing after every test.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The voice-call jobs, from MainActivity through the KeepAlive plugin as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceJobsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Built by deliver on the first start intent and reused afterwards, so later starts reach the
   * same object.
   */
  private ServiceController<CallService> service;

  @After
  public void reset() {
    // The call parts keep static state; a test leaves none of it to the next.
    if (service != null) service.destroy();
    // Begins a start and cancels its ticket straight away, then releases any audio route the test
    // set.
    CallService.cancelStart(CallService.beginStart(null).ticket);
    CallAudioRouter.release(app);
  }

  /** Delivers the start intent the plugin sent, as Android does, to the one service object. */
  private ServiceController<CallService> deliver(int startId) {
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull("no start intent", intent);
    // create runs once; later intents replace the stored intent before startCommand, and startId
    // tells deliveries apart.
    if (service == null) service = Robolectric.buildService(CallService.class, intent).create();
    else service.withIntent(intent);
    return service.startCommand(0, startId);
  }

  @Test
  public void startRunsInForegroundAndSupersedesTheFirst() throws Exception {
    TestPage page = TestPage.start();
    // Both starts are issued before any delivery. The first reply resolves as superseded, and only
    // the second delivery brings the call up.
    TestPage.Reply first = page.call("KeepAlive", "startCall", TestPage.json("name", "Lin"));
    TestPage.Reply second = page.call("KeepAlive", "startCall", TestPage.json("name", "Mei"));
    JSObject superseded = first.ok();
    assertFalse(superseded.getBoolean("started"));
    assertEquals("superseded", superseded.getString("code"));

    deliver(1);
    // Delivering the superseded first intent does not start the call.
    assertFalse(CallService.isRunning());
    deliver(2);
    JSObject started = second.ok();
    assertTrue(started.getBoolean("started"));
    assertTrue(started.getBoolean("mic"));
    assertTrue(CallService.isRunning());
    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    // The foreground notification title carries the second caller's name.
    assertEquals("与 Mei 通话中", n.extras.getString(Notification.EXTRA_TITLE));
    // The first reply resolved exactly once.
    assertEquals(1, first.results.size());
  }

  /** A device of the given type; ids are set, as Android's devices differ by id. */
  private static AudioDeviceInfo device(int type, int id) {
    AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // The id lives on the port's handle, which is reached through reflection because the builder
    // sets only the type.
    Object port = ReflectionHelpers.getField(d, "mPort");
    ReflectionHelpers.setField(ReflectionHelpers.callInstanceMethod(port, "handle"), "mId", id);
    return d;
  }

  private ShadowAudioManager audio(AudioDeviceInfo... devices) {
    ShadowAudioManager shadow = shadowOf(app.getSystemService(AudioManager.class));
    shadow.setAvailableCommunicationDevices(java.util.Arrays.asList(devices));
    return shadow;
  }

  private static void idle(long seconds) {
    ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
  }

  @Test
  public void heartbeatsKeepItSilenceAndStopAndDestroyEndIt() {
    TestPage page = TestPage.start();
    // An earpiece and a speaker are available, so the later setSpeaker call has a device to pick.
    audio(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
    page.call("KeepAlive", "startCall", TestPage.json("name", "Lin"));
    deliver(1);
    // A heartbeat at 100 s keeps the call alive at 200 s, and by 235 s it has stopped and left the
    // foreground. The timeout therefore lies between 100 and 135 s after the last heartbeat.
    idle(100);
    assertTrue(page.call("KeepAlive", "heartbeat", null).ok().getBool("running"));
    idle(100);
    assertTrue(CallService.isRunning());
    idle(35);
    assertFalse(CallService.isRunning());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertFalse(page.call("KeepAlive", "heartbeat", null).ok().getBool("running"));

    page.call("KeepAlive", "startCall", TestPage.json("name", "Lin"));
    deliver(2);
    // stopCall still reports running in its reply; the stop takes effect only once the looper
    // runs.
    assertTrue(page.call("KeepAlive", "stopCall", null).ok().getBool("running"));
    idle(0);
    assertFalse(CallService.isRunning());

    page.call("KeepAlive", "startCall", TestPage.json("name", "Lin"));
    deliver(3);
    page.call("KeepAlive", "setSpeaker", TestPage.json("speakerOn", true)).ok();
    AudioManager am = app.getSystemService(AudioManager.class);
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
    // Destroying the activity ends the call and clears the communication device.
    page.controller.pause().stop().destroy();
    idle(0);
    assertFalse(CallService.isRunning());
    assertNull(am.getCommunicationDevice());
  }

  @Test
  public void speakerRoutesReachThePageAndProximityFollowsTheEarpiece() {
    TestPage page = TestPage.start();
    ShadowAudioManager shadow = audio(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1),
        device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2));
    // The proximity wake lock level is reported as supported, so the earpiece route can take that
    // lock.
    shadowOf(app.getSystemService(PowerManager.class))
        .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    // Listening before the changes ensures the later route event is caught.
    TestPage.Reply routes = page.listen("KeepAlive", "callRoute");

    JSObject earpiece = page.call("KeepAlive", "setSpeaker", TestPage.json("speakerOn", false)).ok();
    assertTrue(earpiece.getBool("applied"));
    assertEquals("earpiece", earpiece.getString("route"));
    // The earpiece holds the proximity lock, and switching to the speaker releases it.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    JSObject speaker = page.call("KeepAlive", "setSpeaker", TestPage.json("speakerOn", true)).ok();
    assertEquals("speaker", speaker.getString("route"));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

    // A headset paired during the call claims it, and the page hears of the move.
    shadow.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7), true);
    // Waits for one route event, which names bluetooth and the reason "added".
    JSObject ev = routes.await(1).last();
    assertEquals("bluetooth", ev.getString("route"));
    assertEquals("added", ev.getString("reason"));
    assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        app.getSystemService(AudioManager.class).getCommunicationDevice().getType());
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private View bubble() {
    // The bubble is the one view whose type is TYPE_APPLICATION_OVERLAY; null means none is shown.
    ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
    for (View v : wm.getViews()) {
      if (((WindowManager.LayoutParams) v.getLayoutParams()).type
          == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
    }
    return null;
  }

  @Test
  public void bubbleShowsWhileHiddenDragsSnapsKeepsItsPlaceAndOpensTheApp() {
    // Overlay permission is granted so the service can add the bubble.
    ShadowSettings.setCanDrawOverlays(true);
    TestPage page = TestPage.start();
    // startedAt lies 65 s back, so the timer reads 01:05.
    page.call("KeepAlive", "startCall",
        TestPage.json("name", "Lin", "startedAt", System.currentTimeMillis() - 65_000));
    deliver(1);
    idle(0);
    // No bubble appears while the activity is visible; stopping the activity shows one.
    assertNull(bubble());
    page.controller.pause().stop();
    idle(0);
    ViewGroup shown = (ViewGroup) bubble();
    assertNotNull(shown);
    // The first child shows the name's initial, the second the elapsed time.
    assertEquals("L", ((TextView) shown.getChildAt(0)).getText().toString());
    assertEquals("01:05", ((TextView) shown.getChildAt(1)).getText().toString());
    WindowManager.LayoutParams at = (WindowManager.LayoutParams) shown.getLayoutParams();
    int width = at.width;
    int screen = app.getResources().getDisplayMetrics().widthPixels;
    // The bubble first appears on the right half.
    assertTrue(at.x > screen / 2);

    // Dragged left and down, it snaps to the left edge.
    touch(shown, MotionEvent.ACTION_DOWN, at.x, at.y);
    touch(shown, MotionEvent.ACTION_MOVE, at.x - screen / 2f, at.y + 100);
    touch(shown, MotionEvent.ACTION_UP, at.x - screen / 2f, at.y + 100);
    // Runs the looper for a second so the work posted after release has finished before the params
    // are read.
    idle(1);
    at = (WindowManager.LayoutParams) shown.getLayoutParams();
    int x = at.x;
    int y = at.y;
    // It now sits on the left, entirely within the left half.
    assertTrue(x > 0 && x + width < screen / 2);

    // Shown again after the app was visible, it keeps its side and height.
    page.controller.restart();
    idle(0);
    assertNull(bubble());
    page.controller.stop();
    idle(0);
    View again = bubble();
    at = (WindowManager.LayoutParams) again.getLayoutParams();
    // Position is restored exactly, on both axes.
    assertEquals(x, at.x);
    assertEquals(y, at.y);

    // Pressing and releasing at the same spot stays within the slop, so it is a tap and opens
    // MainActivity.
    touch(again, MotionEvent.ACTION_DOWN, x, y);
    touch(again, MotionEvent.ACTION_UP, x, y);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
  }
}
