/*
 * Checks the InstalledApps plugin against packages registered on the shadow PackageManager.
 * install builds an ApplicationInfo inside a PackageInfo and returns the ApplicationInfo, so a
 * caller can still change it, as the split case does. listInstalled must leave out system apps and
 * send each icon as a Base64 PNG. uploadApk must post the package file as multipart to the given
 * URL with progress events, or refuse before any network request.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsPluginTest {
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  private static ApplicationInfo install(TestPage page, String packageName, String label, int flags, String sourceDir) {
    ApplicationInfo ai = new ApplicationInfo();
    ai.packageName = packageName;
    ai.nonLocalizedLabel = label;
    ai.flags = flags;
    ai.sourceDir = sourceDir;
    PackageInfo pi = new PackageInfo();
    pi.packageName = packageName;
    pi.applicationInfo = ai;
    shadowOf(page.activity.getPackageManager()).installPackage(pi);
    return ai;
  }

  /**
   * Returns null when the package is not listed, which is how the test shows that system apps are
   * left out.
   */
  private static JSObject find(JSONArray apps, String packageName) throws Exception {
    for (int i = 0; i < apps.length(); i++) {
      JSONObject app = apps.getJSONObject(i);
      if (packageName.equals(app.getString("packageName"))) return JSObject.fromJSONObject(app);
    }
    return null;
  }

  @Test
  public void listInstalledGivesUserAppsWithLabelAndIcon() throws Exception {
    TestPage page = TestPage.start();
    install(page, "org.example.notes", "Notes", 0, null);
    install(page, "org.example.system", "Settings", ApplicationInfo.FLAG_SYSTEM, null);
    // A ColorDrawable has no intrinsic size, so the icon's width shows the plugin's own target
    // size.
    shadowOf(page.activity.getPackageManager()).setApplicationIcon("org.example.notes", new ColorDrawable(Color.RED));
    JSONArray apps = page.call("InstalledApps", "listInstalled", null).ok().getJSONArray("apps");
    JSObject notes = find(apps, "org.example.notes");
    assertEquals("Notes", notes.getString("label"));
    byte[] png = Base64.decode(notes.getString("icon"), Base64.DEFAULT);
    // The expected side is 48 dp in pixels; at density 1.0 that is 48, and at 2.0 it is 96.
    int side = Math.round(48 * page.activity.getResources().getDisplayMetrics().density);
    assertEquals(side, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    assertNull(find(apps, "org.example.system"));
  }

  @Test
  public void uploadApkSendsThePackageWithProgress() throws Exception {
    TestPage page = TestPage.start();
    File apk = new File(page.activity.getCacheDir(), "base.apk");
    byte[] bytes = new byte[150_000];
    // Cycling through 251 values makes a dropped or shifted block of the file show up in the body
    // comparison.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
    Files.write(apk.toPath(), bytes);
    install(page, "org.example.notes", "Notes", 0, apk.getPath());
    // The server's JSON answer, an id and a size, is passed back to the page as the call's result.
    server.enqueue(new MockResponse().setBody("{\"id\":\"f-77\",\"size\":150000}"));
    server.start(java.net.InetAddress.getLoopbackAddress(), 0);

    // The listener is attached before the call so that every progress event is caught. The last
    // event must carry the tag, and loaded and total must both equal the file's length.
    TestPage.Reply progress = page.listen("InstalledApps", "uploadApkProgress");
    JSObject done = page.call("InstalledApps", "uploadApk", TestPage.json("packageName", "org.example.notes",
        "baseUrl", server.url("/files").toString(), "authToken", "t0k", "name", "Notes.apk", "tag", "u1")).ok();
    assertEquals("f-77", done.getString("id"));
    assertEquals(150_000L, (long) done.getLong("size"));
    assertEquals("u1", progress.last().getString("tag"));
    assertEquals(150_000L, (long) progress.last().getLong("loaded"));
    assertEquals(150_000L, (long) progress.last().getLong("total"));

    RecordedRequest sent = server.takeRequest();
    // Only the method and the path are compared, so whatever follows them on the request line does
    // not matter.
    assertEquals("POST /files", sent.getRequestLine().substring(0, 11));
    assertEquals("Bearer t0k", sent.getHeader("Authorization"));
    // ISO-8859-1 maps each byte to one character, so the raw file bytes can be searched for inside
    // the body text.
    String body = sent.getBody().readString(StandardCharsets.ISO_8859_1);
    assertTrue(body.contains("name=\"file\"; filename=\"Notes.apk\""));
    assertTrue(body.contains("Content-Type: application/vnd.android.package-archive"));
    assertTrue(body.contains(new String(bytes, StandardCharsets.ISO_8859_1)));
  }

  @Test
  public void uploadApkRefusals() throws Exception {
    TestPage page = TestPage.start();
    File apk = new File(page.activity.getCacheDir(), "base.apk");
    Files.write(apk.toPath(), new byte[] {'P', 'K'});
    // A split install is refused even though its base file exists.
    install(page, "org.example.split", "Split", 0, apk.getPath()).splitSourceDirs = new String[] {apk.getPath()};
    // The source path names a file that was never written.
    install(page, "org.example.lost", "Lost", 0, new File(page.activity.getCacheDir(), "gone.apk").getPath());
    server.start(java.net.InetAddress.getLoopbackAddress(), 0);
    // Each case pairs a package name with the exact error message expected for it. The last
    // package was never installed.
    String[][] cases = {
        {"", "参数不完整"}, // each of the four keys is required; the package name stands for them
        {"org.example.split", "该应用为分包安装,暂不支持"},
        {"org.example.lost", "找不到安装包文件"},
        {"org.example.uninstalled", "应用不存在或已卸载"}};
    for (String[] c : cases) {
      JSObject error = page.call("InstalledApps", "uploadApk", TestPage.json("packageName", c[0],
          "baseUrl", server.url("/files").toString(), "authToken", "t0k", "name", "x.apk")).await().error;
      assertNotNull(c[0], error);
      assertEquals(c[0], c[1], error.getString("message"));
    }
    // Every refusal happens before any request reaches the server.
    assertEquals(0, server.getRequestCount());
  }
}
