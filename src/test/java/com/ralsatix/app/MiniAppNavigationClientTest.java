/*
 * Checks the WebView client that TestPage installs. For sub-frame requests it lets http and https
 * through and blocks every other scheme, including a request with no URL at all. A hand-built
 * WebResourceRequest supplies each sub-frame case.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniAppNavigationClientTest {
  /**
   * Builds a GET sub-frame request with no redirect, gesture or headers; a null URL gives a null
   * getUrl, which the client must handle.
   */
  static WebResourceRequest subFrame(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return url == null ? null : Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void subFramesMayOnlyNavigateOverHttpOrHttps() {
    TestPage page = TestPage.start();
    WebView web = page.bridge.getWebView();
    // The client is read back from the WebView's shadow, so the test checks the instance actually
    // installed.
    MiniAppNavigationClient client = (MiniAppNavigationClient) shadowOf(web).getWebViewClient();
    // false means the WebView may load the URL; the scheme match ignores case, as "HTTP" shows.
    assertFalse(client.shouldOverrideUrlLoading(web, subFrame("https://miniapp.example/page")));
    assertFalse(client.shouldOverrideUrlLoading(web, subFrame("HTTP://miniapp.example/")));
    // true means the load is stopped: intent, javascript and file schemes and a missing URL are
    // all refused.
    for (String blocked : new String[] {"intent://scan#Intent;end", "javascript:alert(1)", "file:///sdcard/x", null}) {
      assertTrue(String.valueOf(blocked), client.shouldOverrideUrlLoading(web, subFrame(blocked)));
    }
  }
}
