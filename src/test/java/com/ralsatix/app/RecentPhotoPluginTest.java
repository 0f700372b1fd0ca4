/*
 * Exercises the RecentPhoto plugin through TestPage's bridge calls. Each test gets a fresh media
 * provider and a freshly started MainActivity. One test covers the permission flow from prompt to
 * granted. The other covers getLatest, which copies the newest image added within a time window
 * into the cache and describes it.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.ralsatix.app.host.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RecentPhotoPluginTest {
  private MediaStoreProvider store;
  private TestPage page;

  @Before
  public void setUp() {
    // Registered for the media authority before the activity starts, so the plugin's queries read
    // the rows each test adds through store.
    store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    page = TestPage.start();
  }

  private String state() {
    return page.call("RecentPhoto", "checkPermission", null).ok().getString("state");
  }

  @Test
  public void checkAndRequestPermissionAskTheOsForReadMediaImages() {
    assertEquals("prompt", state());
    TestPage.Reply request = page.call("RecentPhoto", "requestPermission", null);
    // Robolectric records the request instead of showing a dialog, and its requestCode and
    // permissions are handed back below as the OS would.
    ShadowActivity.PermissionsRequest prompt = shadowOf(page.activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, prompt.requestedPermissions);
    // Granted before the result is delivered, so the pending request resolves as granted and a
    // later checkPermission also reads granted.
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    page.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", request.ok().getString("state"));
    assertEquals("granted", state());
  }

  @Test
  public void getLatestCopiesAPhotoTakenWithinTheWindowToTheCache() throws Exception {
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    JSObject window = TestPage.json("withinMs", 60_000);
    // With no rows at all, getLatest resolves with an empty object rather than rejecting.
    assertEquals(0, page.call("RecentPhoto", "getLatest", window).ok().length());

    long now = System.currentTimeMillis() / 1000;
    ContentValues older = new ContentValues();
    older.put("_display_name", "old.jpg");
    older.put("mime_type", "image/jpeg");
    // 600 s old, well outside the 60 s window.
    older.put("date_added", now - 600);
    store.add(older, new byte[] {1});
    ContentValues shot = new ContentValues();
    shot.put("_display_name", "My Shot (1).jpg");
    shot.put("mime_type", "image/jpeg");
    // 45 s old: inside the 60 s window given here, but outside the 30 s default checked at the
    // end.
    shot.put("date_added", now - 45);
    shot.put("width", 4);
    shot.put("height", 3);
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 5, 6};
    long id = store.add(shot, jpeg);

    JSObject latest = page.call("RecentPhoto", "getLatest", window).ok();
    // Spaces and parentheses become underscores in the cache name, so "My Shot (1).jpg" gives
    // "My_Shot__1_.jpg".
    File copy = new File(page.activity.getCacheDir(), "recent-" + id + "-My_Shot__1_.jpg");
    assertArrayEquals(jpeg, Files.readAllBytes(copy.toPath()));
    assertEquals(Uri.fromFile(copy).toString(), latest.getString("path"));
    assertEquals("http://localhost/_capacitor_file_" + copy.getAbsolutePath(), latest.getString("webPath"));
    assertEquals("My Shot (1).jpg", latest.getString("name"));
    // With no datetaken given, takenAt equals date_added in seconds times 1000, here (now - 45) *
    // 1000.
    assertEquals((now - 45) * 1000, latest.getLong("takenAt"));
    assertEquals(4, latest.getInteger("width").intValue());
    assertEquals("android:" + id, latest.getString("key"));
    // The default window of 30 s holds no photo.
    assertEquals(0, page.call("RecentPhoto", "getLatest", null).ok().length());
  }
}
