/*
 * Drives the AmapLocation plugin through TestPage.call, where ok() yields the resolved object and
 * await().error the rejection. configure writes the AMap key into the application's meta-data, and
 * the plugin reads it from there. Within one test, consent given or withdrawn through one call
 * carries into later calls. A position request passes four checks in order: key, fine-location
 * permission, consent, and then a fresh fix. simulate feeds that fix through the LocationManager
 * shadow.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import com.amap.api.location.AMapLocation;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AmapLocationPluginTest {
  private Application app;
  /**
   * setUp starts a new TestPage before every test.
   */
  private TestPage page;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    page = TestPage.start();
  }

  /** The AMap key, as the app owner sets it in the application's meta-data. */
  private void configure(String key) throws Exception {
    // Until this runs, getStatus reports configured as false and getCurrentPosition refuses with
    // location-amap-unconfigured.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putString("com.amap.api.v2.apikey", key);
  }

  private static Dialog dialog() {
    // Idling the main looper lets a dialog posted to it appear before it is looked up. The helper
    // fails the test if no dialog is showing.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /**
   * Time and elapsed realtime are set to now, so the fix counts as fresh. The test below shows
   * that a fix 60 s old is refused.
   */
  private static void simulate(LocationManager manager, String provider, double lat, double lng) {
    Location fix = new Location(provider);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    fix.setAccuracy(25);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(manager).simulateLocation(fix);
  }

  @Test
  public void getStatusTellsConsentAndWhetherTheKeyIsConfigured() throws Exception {
    assertEquals(false, page.call("AmapLocation", "getStatus", null).ok().getBoolean("configured"));
    configure("key-1");
    TestPage.Reply status = page.call("AmapLocation", "getStatus", null);
    // Before any choice, consent reads "unknown" even though the key is configured.
    assertEquals("unknown", status.ok().getString("consent"));
    assertEquals(true, status.ok().getBoolean("configured"));
  }

  @Test
  public void consentDialogStoresAgreeDeclineAndCancelAndSetConsentWithdraws() throws Exception {
    configure("key-1");
    TestPage.Reply agreed = page.call("AmapLocation", "requestConsent", TestPage.json(
        "locale", "zh-CN", "appearance", TestPage.json("surface", "#FF102030")));
    Dialog dialog = dialog();
    assertEquals("使用高德定位服务", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
    // The card is three parents above the title. Its GradientDrawable takes the surface colour
    // passed in appearance, and the title follows the zh-CN locale.
    View card = (View) dialog.findViewById(android.R.id.title).getParent().getParent().getParent();
    assertEquals(0xFF102030, ((GradientDrawable) card.getBackground()).getColor().getDefaultColor());
    // button1 agrees: the reply resolves with "granted" and the dialog closes.
    dialog.findViewById(android.R.id.button1).performClick();
    assertEquals("granted", agreed.ok().getString("consent"));
    assertFalse(dialog.isShowing());

    TestPage.Reply declined = page.call("AmapLocation", "requestConsent", TestPage.json("locale", "en"));
    dialog = dialog();
    // With locale "en", button2 reads "Decline", and pressing it resolves with "denied".
    assertEquals("Decline", ((TextView) dialog.findViewById(android.R.id.button2)).getText().toString());
    dialog.findViewById(android.R.id.button2).performClick();
    assertEquals("denied", declined.ok().getString("consent"));

    TestPage.Reply cancelled = page.call("AmapLocation", "requestConsent", null);
    // Backing out of the dialog rejects with location-cancelled rather than resolving with a
    // consent value.
    dialog().onBackPressed();
    assertEquals("location-cancelled", cancelled.await().error.getString("message"));

    // setConsent cannot grant consent, because that needs the dialog. It can only withdraw it,
    // which gives "denied".
    assertEquals("location-consent-interaction-required",
        page.call("AmapLocation", "setConsent", TestPage.json("granted", true)).await().error.getString("message"));
    assertEquals("denied", page.call("AmapLocation", "setConsent", TestPage.json("granted", false)).ok().getString("consent"));
  }

  @Test
  public void getCurrentPositionAnswersAWifiFixInWgs84AndCancelStopsARequest() throws Exception {
    configure("key-1");
    // The key, the fine-location permission and one Wi-Fi scan result are in place before the
    // request.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    TestPage.Reply position = page.call("AmapLocation", "getCurrentPosition", TestPage.json("timeout", 10000));
    // Consent is still unknown here, so the request first shows the consent dialog. Agreeing lets
    // the same request go on to wait for a fix.
    dialog().findViewById(android.R.id.button1).performClick();
    simulate(manager, LocationManager.NETWORK_PROVIDER, 39.9, 116.4);
    JSObject answer = position.ok();
    // The answer matches the simulated fix exactly, so no GCJ-02 shift is applied. It reports the
    // Wi-Fi location type and WGS84.
    assertEquals(39.9, answer.getJSObject("coords").getDouble("latitude"), 1e-9);
    assertEquals(116.4, answer.getJSObject("coords").getDouble("longitude"), 1e-9);
    assertEquals(AMapLocation.LOCATION_TYPE_WIFI, (int) answer.getInteger("locationType"));
    assertEquals("WGS84", answer.getString("coordinateType"));

    TestPage.Reply running = page.call("AmapLocation", "getCurrentPosition", TestPage.json("requestId", "r2"));
    // cancel resolves, and the request with the matching requestId rejects as cancelled.
    page.call("AmapLocation", "cancel", TestPage.json("requestId", "r2")).ok();
    assertEquals("location-cancelled", running.await().error.getString("message"));
  }

  private String refusal(TestPage.Reply reply) {
    // Blocks until the reply settles and returns its rejection message.
    return reply.await().error.getString("message");
  }

  @Test
  public void refusalsCarryTheCodeOfTheirCause() throws Exception {
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Each refusal names the first check that fails. The missing key is reported before the
    // missing permission, and the missing permission before the unknown consent.
    assertEquals("location-amap-unconfigured", refusal(page.call("AmapLocation", "getCurrentPosition", null)));
    configure("key-1");
    assertEquals("location-permission-denied", refusal(page.call("AmapLocation", "getCurrentPosition", null)));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    page.call("AmapLocation", "setConsent", TestPage.json("granted", false)).ok();
    assertEquals("location-amap-consent-denied", refusal(page.call("AmapLocation", "getCurrentPosition", null)));

    TestPage.Reply first = page.call("AmapLocation", "requestConsent", null);
    // Agreeing here stores consent, so the later requests go straight to waiting for a fix without
    // a dialog.
    dialog().findViewById(android.R.id.button1).performClick();
    first.ok();
    // A second request while one runs is refused; so is a fix older than 30 s.
    TestPage.Reply stale = page.call("AmapLocation", "getCurrentPosition", TestPage.json("requestId", "a"));
    // Request "b" is refused at once because "a" is still running.
    assertEquals("location-unavailable", refusal(page.call("AmapLocation", "getCurrentPosition", TestPage.json("requestId", "b"))));
    Location old = new Location(LocationManager.NETWORK_PROVIDER);
    old.setLatitude(39.9);
    old.setLongitude(116.4);
    old.setAccuracy(20);
    old.setTime(System.currentTimeMillis() - 60_000);
    shadowOf(manager).simulateLocation(old);
    // The 60 s old fix fails request "a" instead of answering it.
    assertEquals("location-unavailable", refusal(stale));

    TestPage.Reply late = page.call("AmapLocation", "getCurrentPosition", TestPage.json("timeout", 2000));
    // Advancing the main looper by the 2000 ms timeout makes the waiting request reject with
    // location-timeout.
    org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals("location-timeout", refusal(late));

    // Cancelling an id that is not running still resolves. A later request with that id is then
    // refused at once as cancelled.
    page.call("AmapLocation", "cancel", TestPage.json("requestId", "c")).ok();
    assertEquals("location-cancelled", refusal(page.call("AmapLocation", "getCurrentPosition", TestPage.json("requestId", "c"))));
    TestPage.Reply running = page.call("AmapLocation", "getCurrentPosition", TestPage.json("requestId", "d"));
    page.call("AmapLocation", "cancel", TestPage.json("requestId", "d")).ok();
    assertEquals("location-cancelled", refusal(running));
    TestPage.Reply paused = page.call("AmapLocation", "getCurrentPosition", null);
    // Pausing the activity cancels the running request.
    page.controller.pause();
    assertEquals("location-cancelled", refusal(paused));
  }
}
