/*
 * Drives the WebChromeClient that MainActivity installs, under Robolectric, to check how page
 * capture requests and console messages are handled. The Request subclass records whether a
 * request was granted or denied. The chrome helper fetches the client from the bridge's WebView.
 * Tests send requests, answer the OS prompt through onRequestPermissionsResult, and read the log
 * lines Robolectric captured.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every Request asks for audio and video together, so any grant has to cover both.
   */
  private static final String[] AV = {
    PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE
  };

  /** A page's capture request that records its answer. */
  private static final class Request extends PermissionRequest {
    final Uri origin;
    String[] granted;
    boolean denied;

    Request(String origin) {
      this.origin = Uri.parse(origin);
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return AV; }
    /**
     * Keeps the exact array passed in, so the test can compare it with what was requested.
     */
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  private static WebChromeClient chrome(TestPage page) {
    return shadowOf(page.bridge.getWebView()).getWebChromeClient();
  }

  @Test
  public void captureRequestIsAnsweredAfterTheOsPromptAllOrNothing() {
    TestPage page = TestPage.start();
    ShadowActivity activity = shadowOf(page.activity);
    // Request code passed back with each simulated permission result below.
    int code = 7401;

    Request both = new Request("http://localhost");
    chrome(page).onPermissionRequest(both);
    ShadowActivity.PermissionsRequest prompt = activity.getLastRequestedPermission();
    // A request for audio and video turns into one OS prompt for RECORD_AUDIO and CAMERA, in that
    // order.
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
        prompt.requestedPermissions);
    // A second request while the prompt shows is denied, not queued.
    Request during = new Request("http://localhost");
    chrome(page).onPermissionRequest(during);
    assertTrue(during.denied);
    // Granting both OS permissions grants the page exactly the two resources it asked for.
    page.activity.onRequestPermissionsResult(code, prompt.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(AV, both.granted);

    Request partly = new Request("http://localhost");
    chrome(page).onPermissionRequest(partly);
    // With only one of the two OS permissions granted, the page request is denied outright; a
    // subset is never granted.
    page.activity.onRequestPermissionsResult(code, activity.getLastRequestedPermission().requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertNull(partly.granted);
    assertTrue(partly.denied);
  }

  @Test
  public void captureRequestFromAnotherOriginIsDenied() {
    TestPage page = TestPage.start();
    // An origin other than the app's local one is denied before any OS prompt is shown.
    Request foreign = new Request("https://example.org");
    chrome(page).onPermissionRequest(foreign);
    assertTrue(foreign.denied);
    assertNull(shadowOf(page.activity).getLastRequestedPermission());
  }

  @Test
  public void pageConsoleErrorIsLoggedOnceSanitized() {
    TestPage page = TestPage.start();
    ShadowLog.clear();
    // The message text holds an address that must not reach the log. Only the error kind, the
    // asset file name and the line number survive.
    ConsoleMessage error = new ConsoleMessage("Uncaught TypeError: secret of user@example.org",
        "http://localhost/assets/index.js", 12, ConsoleMessage.MessageLevel.ERROR);
    chrome(page).onConsoleMessage(error);
    // The same error delivered twice is logged once.
    chrome(page).onConsoleMessage(error);
    // A LOG-level message tagged [voice-call] is logged under the call tag and adds nothing under
    // the error tag.
    chrome(page).onConsoleMessage(new ConsoleMessage("[voice-call] dial",
        "http://localhost/", 1, ConsoleMessage.MessageLevel.LOG));
    List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("RalsaTixWebError");
    assertEquals(1, logged.size());
    // TypeError is taken from the head of the message, index.js from the last segment of the
    // source URL, and 12 from the line number.
    assertEquals("kind=TypeError asset=index.js line=12", logged.get(0).msg);
    assertFalse(ShadowLog.getLogsForTag("RalsaTixCall").isEmpty());
  }
}
