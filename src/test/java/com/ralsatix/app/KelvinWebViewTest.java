/*
 * Checks, in a Robolectric page, that a KelvinWebView reports mini-app isolation as possible only
 * while the Capacitor cookie and HTTP plugins are registered under their own interface names.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KelvinWebViewTest {
  @Test
  public void onlyDisabledCapacitorBridgesLeaveIsolationPossible() {
    TestPage page = TestPage.start();
    KelvinWebView web = (KelvinWebView) page.bridge.getWebView();
    web.addJavascriptInterface(page.bridge.getPlugin("CapacitorCookies").getInstance(), "CapacitorCookiesAndroidInterface");
    web.addJavascriptInterface(page.bridge.getPlugin("CapacitorHttp").getInstance(), "CapacitorHttpAndroidInterface");
    assertTrue(web.canIsolateMiniApps(false));
    assertFalse(web.canIsolateMiniApps(true));
    // Registering the same plugin object a second time under another name is what marks a legacy
    // interface and rules isolation out.
    web.addJavascriptInterface(page.bridge.getPlugin("CapacitorCookies").getInstance(), "anotherName");
    assertTrue(web.hasLegacyJavascriptInterface());
    assertFalse(web.canIsolateMiniApps(false));
  }
}
