/*
 * Starts MainActivity through TestPage and checks what its bridge sets up: a KelvinWebView, every
 * listed plugin, the navigation client, the androidBridge listener and the local URL. A second
 * start after destroying the first must come up the same way.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralsatix.app.host.ShadowWebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startBringsUpTheBridgeWithItsPlugins() {
    TestPage page = TestPage.start();
    assertTrue(page.bridge.getWebView() instanceof KelvinWebView);
    KelvinWebView web = (KelvinWebView) page.bridge.getWebView();
    String[] names = {"WechatPay", "KeepAlive", "ApkInstaller", "MediaSaver",
        "PreviewProxy", "RecentPhoto", "MediaLibrary", "FreshLocation", "AmapLocation",
        "MiniAppNetwork", "MiniAppScreen", "InstalledApps", "MailDirect"};
    for (String name : names) {
      // The name is the failure message, so a missing plugin is named.
      assertNotNull(name, page.bridge.getPlugin(name));
    }
    ShadowWebView shadow = shadowOf(web);
    assertTrue(shadow.getWebViewClient() instanceof MiniAppNavigationClient);
    assertNotNull(ShadowWebViewCompat.listener(web, "androidBridge"));
    // Passed whether the bridge config uses the legacy bridge; with MainActivity's config the
    // answer must be true.
    assertTrue(web.canIsolateMiniApps(page.bridge.getConfig().isUsingLegacyBridge()));
    assertEquals("http://localhost", page.bridge.getLocalUrl());
    System.out.println("RalsaTix bridge up at " + page.bridge.getLocalUrl() + " in "
        + web.getClass().getSimpleName() + " with plugins " + String.join(", ", names));
  }

  @Test
  public void secondStartInTheSameAppDataBringsUpTheBridgeAgain() {
    // The first activity runs its full teardown before the second is built in the same app data.
    TestPage.start().controller.pause().stop().destroy();
    TestPage again = TestPage.start();
    assertTrue(again.bridge.getWebView() instanceof KelvinWebView);
    assertNotNull(again.bridge.getPlugin("KeepAlive"));
  }
}
