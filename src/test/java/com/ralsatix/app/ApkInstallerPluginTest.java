/*
 * Exercises the ApkInstaller plugin through TestPage under Robolectric, with a MockWebServer on
 * loopback serving the package. The download tests check that the body lands in the activity's
 * cache directory while progress events are sent. They also check that HTTP errors and truncated
 * bodies reject the call with a message. The install test checks the view intent handed to the
 * package installer, including the provider URI, MIME type and read grant.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
  /**
   * One server per test instance, shut down after each test by stopServer.
   */
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  private String url() throws Exception {
    // Port 0 lets the system pick a free port. The server must be started before url can build the
    // address, and enqueued responses are served in order.
    server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    return server.url("/app.apk").toString();
  }

  @Test
  public void downloadSavesThePackageWithProgress() throws Exception {
    // A varying byte pattern, so the byte-for-byte comparison catches reordered or dropped chunks.
    byte[] apk = new byte[200_000];
    for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
    server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
    TestPage page = TestPage.start();
    // The listener is registered before the call so no progress event is missed.
    TestPage.Reply progress = page.listen("ApkInstaller", "downloadProgress");
    JSObject done = page.call("ApkInstaller", "download", TestPage.json("url", url())).ok();
    File file = new File(done.getString("path"));
    assertEquals(page.activity.getCacheDir(), file.getParentFile());
    assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    // The last progress event reports the full length both as bytes read and as content length.
    assertEquals(apk.length, (long) progress.last().getLong("bytes"));
    assertEquals(apk.length, (long) progress.last().getLong("contentLength"));
  }

  @Test
  public void downloadRefusesHttpErrorsAndShortBodies() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(404));
    // The header promises 25 bytes but only 10 are sent before the disconnect, so the second call
    // must report 10 of 25.
    server.enqueue(new MockResponse().setBody("0123456789")
        .setHeader("Content-Length", "25").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
    TestPage page = TestPage.start();
    String url = url();
    assertEquals("下载失败（HTTP 404）",
        page.call("ApkInstaller", "download", TestPage.json("url", url)).await().error.getString("message"));
    assertEquals("下载不完整（10/25 字节）",
        page.call("ApkInstaller", "download", TestPage.json("url", url)).await().error.getString("message"));
  }

  @Test
  public void installOpensThePackageInstallerOnTheProviderUri() throws Exception {
    TestPage page = TestPage.start();
    File apk = new File(page.activity.getCacheDir(), "ralsatix-update-1.apk");
    Files.write(apk.toPath(), new byte[] {'P', 'K'});
    page.call("ApkInstaller", "install", TestPage.json("path", "file://" + apk.getPath())).ok();
    Intent intent = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("content://com.ralsatix.app.fileprovider/cache/ralsatix-update-1.apk", intent.getDataString());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
