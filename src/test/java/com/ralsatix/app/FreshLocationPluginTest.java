/*
 * Calls the FreshLocation plugin from a TestPage activity and feeds it fixes through the shadow
 * LocationManager. fix posts a fix at fixed coordinates with a chosen elapsed-realtime stamp, so a
 * test can make a fix older than the request. refusal waits for the reply and returns the error
 * message, which holds the stable code the page receives. The tests cover a fresh GPS answer, and
 * refusals for missing permission, a disabled provider, a request id that is already in use,
 * timeout, cancel and the activity pausing.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreshLocationPluginTest {
  private Application app;
  private LocationManager manager;
  private TestPage page;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    page = TestPage.start();
  }

  private void fix(String provider, long elapsedNanos) {
    Location fix = new Location(provider);
    fix.setLatitude(31.23);
    fix.setLongitude(121.47);
    fix.setAccuracy(8);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(elapsedNanos);
    shadowOf(manager).simulateLocation(fix);
  }

  private static String refusal(TestPage.Reply reply) {
    return reply.await().error.getString("message");
  }

  @Test
  public void getCurrentPositionAnswersAFreshGpsFixAndCancelStopsARequest() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    TestPage.Reply position = page.call("FreshLocation", "getCurrentPosition", TestPage.json("requestId", "p"));
    // Running the main looper for a second lets the call register, and it moves the clock on, so a
    // fix stamped afterwards is newer than the request's start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    fix(LocationManager.GPS_PROVIDER, SystemClock.elapsedRealtimeNanos());
    JSObject answer = position.ok();
    assertEquals(31.23, answer.getJSObject("coords").getDouble("latitude"), 1e-9);
    assertEquals("gps", answer.getString("source"));
    TestPage.Reply running = page.call("FreshLocation", "getCurrentPosition", TestPage.json("requestId", "q"));
    // Cancelling by request id settles the running request with the cancelled code, while the
    // cancel call itself succeeds.
    page.call("FreshLocation", "cancel", TestPage.json("requestId", "q")).ok();
    assertEquals("location-cancelled", refusal(running));
  }

  @Test
  public void refusalsCarryTheCodeOfTheirCause() {
    // Without fine location permission the call is refused at once, even with no data at all.
    assertEquals("location-permission-denied", refusal(page.call("FreshLocation", "getCurrentPosition", null)));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertEquals("location-gps-disabled", refusal(page.call("FreshLocation", "getCurrentPosition", null)));
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    // A network fix and a fix from before the request are ignored until the deadline.
    long before = SystemClock.elapsedRealtimeNanos();
    // The captured stamp now lies before the request's start, so a GPS fix carrying it counts as
    // stale.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    TestPage.Reply late = page.call("FreshLocation", "getCurrentPosition", TestPage.json("requestId", "a", "timeout", 3000));
    // A second request that reuses a running request's id is refused at once, and the first
    // request keeps waiting.
    assertEquals("location-unavailable", refusal(page.call("FreshLocation", "getCurrentPosition", TestPage.json("requestId", "a"))));
    fix(LocationManager.NETWORK_PROVIDER, SystemClock.elapsedRealtimeNanos());
    fix(LocationManager.GPS_PROVIDER, before);
    // Neither the network fix nor the stale GPS fix settles the request, so once its 3000 ms
    // timeout has passed it is refused with the timeout code.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("location-timeout", refusal(late));

    TestPage.Reply disabled = page.call("FreshLocation", "getCurrentPosition", null);
    // Turning GPS off while a request waits refuses that request with the disabled code.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertEquals("location-gps-disabled", refusal(disabled));
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    // A cancel for an id that has no request yet still succeeds and is remembered, so a later
    // request under that id is refused as cancelled at once.
    page.call("FreshLocation", "cancel", TestPage.json("requestId", "c")).ok();
    assertEquals("location-cancelled", refusal(page.call("FreshLocation", "getCurrentPosition", TestPage.json("requestId", "c"))));
    TestPage.Reply paused = page.call("FreshLocation", "getCurrentPosition", null);
    // Pausing the activity cancels the request that is waiting.
    page.controller.pause();
    assertEquals("location-cancelled", refusal(paused));
  }
}
