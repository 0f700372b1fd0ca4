/*
 * Exercises the MediaSaver plugin end to end through TestPage. Files written under the cache
 * folder, or base64 payloads, are saved into MediaStore via the registered MediaStoreProvider, and
 * the stored bytes are read back through the content resolver for comparison. Each test gets a
 * fresh page with the provider already registered. The static helpers cached and stored are also
 * used by MediaSaveNamesTest. The open call is checked by the Intent it starts rather than by any
 * stored row.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.ralsatix.app.host.MediaStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSaverPluginTest {
  private TestPage page;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    page = TestPage.start();
  }

  /** A file of the given bytes under the app's cache folder. */
  static File cached(TestPage page, String name, byte[] bytes) throws Exception {
    File file = new File(page.activity.getCacheDir(), name);
    // Creates intermediate folders so names such as "shots/a1.jpg" work; an existing file is
    // overwritten.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** The bytes MediaStore holds for a saved item. */
  static byte[] stored(TestPage page, String uri) throws Exception {
    // Reads the whole stream through the content resolver, so the check covers what the provider
    // hands back rather than the cache file itself.
    try (InputStream in = page.activity.getContentResolver().openInputStream(Uri.parse(uri))) {
      return in.readAllBytes();
    }
  }

  private JSObject saveFromCache(File file, String collection, String fileName) {
    return page.call("MediaSaver", "saveFromCache", TestPage.json(
        "path", file.getPath(), "collection", collection, "fileName", fileName)).ok();
  }

  @Test
  public void infoReportsTheSdkLevel() {
    // The plugin reports the SDK level, expected to be 35 under this test setup.
    assertEquals(35, page.call("MediaSaver", "info", null).ok().getInteger("sdk").intValue());
  }

  @Test
  public void saveFromCacheCopiesIntoAlbumOrDownloadsUnderAFreeName() throws Exception {
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    File shot = cached(page, "shots/a1.jpg", jpeg);
    JSObject first = saveFromCache(shot, "album", "Trip.jpg");
    assertEquals("Trip.jpg", first.getString("displayName"));
    // The result reports the relative path without a trailing slash, while the stored row in the
    // base64 test keeps one.
    assertEquals("Pictures/RalsaTix", first.getString("relativePath"));
    assertEquals("image/jpeg", first.getString("mediaType"));
    assertArrayEquals(jpeg, stored(page, first.getString("uri")));
    // The name is taken (in another case): the second copy is numbered.
    JSObject second = saveFromCache(shot, "album", "trip.jpg");
    assertEquals("trip (1).jpg", second.getString("displayName"));
    assertTrue(first.getString("uri").startsWith("content://media/external_primary/images/media/"));

    File clip = cached(page, "clip.mp4", new byte[] {0, 0, 0, 24});
    // An empty fileName falls back to the cached file's name, and the .mp4 type routes the copy
    // into the video collection.
    JSObject video = saveFromCache(clip, "album", "");
    assertEquals("clip.mp4", video.getString("displayName"));
    assertEquals("video/mp4", video.getString("mediaType"));
    assertTrue(video.getString("uri").contains("/video/media/"));

    File pdf = cached(page, "report.pdf", new byte[] {'%', 'P', 'D', 'F'});
    // The "downloads" collection stores under Download/RalsaTix, and the requested name is cut
    // down to its last segment.
    JSObject download = saveFromCache(pdf, "downloads", "../../Report.pdf");
    assertEquals("Report.pdf", download.getString("displayName"));
    assertEquals("Download/RalsaTix", download.getString("relativePath"));
    assertEquals("application/pdf", download.getString("mediaType"));
    assertArrayEquals(new byte[] {'%', 'P', 'D', 'F'}, stored(page, download.getString("uri")));
  }

  @Test
  public void saveDecodesBase64ImagesIntoPicturesAndRefusesOtherTypes() throws Exception {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9, 8};
    JSObject saved = page.call("MediaSaver", "save", TestPage.json(
        "base64", Base64.encodeToString(png, Base64.NO_WRAP), "fileName", "Qr.png")).ok();
    assertArrayEquals(png, stored(page, saved.getString("uri")));
    try (android.database.Cursor row = page.activity.getContentResolver().query(
        Uri.parse(saved.getString("uri")), new String[] {"_display_name", "relative_path", "is_pending"},
        null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("Qr.png", row.getString(0));
      // An is_pending of 0 shows the row was published once its bytes were written; the stored
      // relative path ends with a slash.
      assertEquals("Pictures/RalsaTix/", row.getString(1));
      assertEquals(0, row.getInt(2));
    }

    TestPage.Reply pdf = page.call("MediaSaver", "save", TestPage.json(
        "base64", Base64.encodeToString(png, Base64.NO_WRAP), "mediaType", "application/pdf")).await();
    assertEquals("不支持的图片格式", pdf.error.getString("message"));
  }

  @Test
  public void openHandsTheContentUriToAViewerWithReadAccess() {
    // The URI need not match any stored row; open only hands it to a viewer.
    String uri = "content://media/external_primary/images/media/7";
    JSObject out = page.call("MediaSaver", "open",
        TestPage.json("uri", uri, "mediaType", "image/png")).ok();
    assertTrue(out.getBool("opened"));
    // Robolectric records started activities instead of launching them, so the next started Intent
    // is the one the plugin sent.
    Intent viewer = shadowOf(page.activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals(Uri.parse(uri), viewer.getData());
    assertEquals("image/png", viewer.getType());
    // The read-grant flag gives the receiving app temporary read access to the content URI.
    assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
