package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.ralsatix.app.host.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSaveNamesTest {
  @Test
  public void sanitizeKeepsOnlyASafeFileName() {
    // Only the last path segment survives, split on both slash and backslash, so "../../x.jpg"
    // keeps just "x.jpg".
    assertEquals("x.jpg", MediaSaveNames.sanitize("../../x.jpg"));
    assertEquals("x", MediaSaveNames.sanitize("..\\..\\x"));
    // Each of ':', '*', '?' and the tab becomes one underscore, so the length is unchanged.
    assertEquals("a_b__.png", MediaSaveNames.sanitize("a:b*?.png"));
    assertEquals("tab_name.png", MediaSaveNames.sanitize("tab\tname.png"));
    // Leading dots and surrounding spaces are stripped, so a hidden name loses its dot. When
    // nothing usable is left, as with a final ".." segment, blank text or null, the result is
    // null.
    assertEquals("bashrc", MediaSaveNames.sanitize(".bashrc"));
    assertEquals("name", MediaSaveNames.sanitize(" . name "));
    assertNull(MediaSaveNames.sanitize("dir/.."));
    assertNull(MediaSaveNames.sanitize("   "));
    assertNull(MediaSaveNames.sanitize(null));
  }

  @Test
  public void candidatesNumberTheNameBeforeItsWholeExtension() {
    // Index 0 returns the name untouched. Higher indexes insert " (n)" before the extension, where
    // a two-part ending such as .tar.gz or .TAR.BZ2 counts as one whole, matched regardless of
    // case.
    assertEquals("photo.jpg", MediaSaveNames.candidate("photo.jpg", 0));
    assertEquals("photo (2).jpg", MediaSaveNames.candidate("photo.jpg", 2));
    assertEquals("a (2).tar.gz", MediaSaveNames.candidate("a.tar.gz", 2));
    assertEquals("B (1).TAR.BZ2", MediaSaveNames.candidate("B.TAR.BZ2", 1));
    // With nothing before ".tar", only ".gz" is treated as the extension, so the number lands
    // after ".tar".
    assertEquals(".tar (1).gz", MediaSaveNames.candidate(".tar.gz", 1));
    assertEquals("README (3)", MediaSaveNames.candidate("README", 3));
    // Neither a trailing dot nor a leading dot opens an extension, so the number goes at the end
    // and extensionStart reports -1.
    assertEquals("name. (1)", MediaSaveNames.candidate("name.", 1));
    assertEquals(-1, MediaSaveNames.extensionStart(".bashrc"));
    // extensionOf returns only the last part, lowercased, and an empty string where there is no
    // extension.
    assertEquals("jpg", MediaSaveNames.extensionOf("A.JPG"));
    assertEquals("gz", MediaSaveNames.extensionOf("a.tar.gz"));
    assertEquals("", MediaSaveNames.extensionOf(".bashrc"));
    assertEquals("", MediaSaveNames.extensionOf("name."));
  }

  @Test
  public void insertMimeGatesTheAlbumToImagesAndVideos() {
    // With the third argument false, a non-null first argument comes back as given with its case
    // kept. A null first argument gives application/octet-stream, even when the second argument is
    // an image type.
    assertEquals("application/octet-stream", MediaSaveNames.insertMime(null, "image/png", false));
    assertEquals("Text/Plain", MediaSaveNames.insertMime("Text/Plain", null, false));
    // With true, the first argument wins over the second and is lowercased. Only image and video
    // types pass; anything else, or nothing at all, gives null.
    assertEquals("image/jpeg", MediaSaveNames.insertMime("IMAGE/JPEG", null, true));
    assertEquals("video/mp4", MediaSaveNames.insertMime(null, "video/mp4", true));
    assertNull(MediaSaveNames.insertMime("application/pdf", "image/png", true));
    assertNull(MediaSaveNames.insertMime(null, null, true));
  }

  @Test
  public void albumRootsAndRelativePaths() {
    // Only true at level 29 goes to Movies; from level 30, or with false, the folder is Pictures.
    assertEquals("Movies/RalsaTix", MediaSaveNames.albumRelativePath(true, 29));
    assertEquals("Pictures/RalsaTix", MediaSaveNames.albumRelativePath(true, 30));
    assertEquals("Pictures/RalsaTix", MediaSaveNames.albumRelativePath(false, 29));
    // trimRelative drops trailing slashes and turns null into an empty string.
    assertEquals("Pictures/RalsaTix", MediaSaveNames.trimRelative("Pictures/RalsaTix//"));
    assertEquals("", MediaSaveNames.trimRelative(null));
  }

  /** The cache-folder check: only regular files inside the app's cache folder are saved. */
  @Test
  public void saveFromCacheRefusesPathsOutsideTheCacheFolder() throws Exception {
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    TestPage page = TestPage.start();
    File cache = page.activity.getCacheDir();
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 7};
    File outside = new File(page.activity.getFilesDir(), "secret.jpg");
    Files.write(outside.toPath(), jpeg);
    // Its folder path is the cache path plus "2", so a check that only compared string prefixes
    // would let it through.
    File sibling = new File(cache.getPath() + "2", "x.jpg");
    sibling.getParentFile().mkdirs();
    Files.write(sibling.toPath(), jpeg);
    File link = new File(cache, "link.jpg");
    // The link sits inside the cache but points at the outside file, so it must be refused even
    // though its own path is inside.
    Files.createSymbolicLink(link.toPath(), outside.toPath());
    String refused = "保存失败: 只能保存应用缓存里的文件";
    // Every refused path gets the same message whatever the reason; only a missing file inside the
    // cache gets a distinct one.
    String[][] cases = {
      {cache.getPath() + "/../files/secret.jpg", refused},
      {sibling.getPath(), refused},
      {link.getPath(), refused},
      {cache.getPath(), refused},
      {outside.getPath(), refused},
      {cache.getPath() + "/gone.jpg", "保存失败: 缓存里的文件不见了"},
    };
    for (String[] c : cases) {
      TestPage.Reply reply = page.call("MediaSaver", "saveFromCache",
          TestPage.json("path", c[0], "collection", "album")).await();
      // The path is passed as the assertion message so a failure names its case.
      assertEquals(c[0], c[1], reply.error.getString("message"));
    }
    try (Cursor rows = page.activity.getContentResolver().query(
        Uri.parse("content://media/external/file"), null, null, null, null)) {
      // Zero rows shows that no refused call left a MediaStore entry behind.
      assertEquals(0, rows.getCount());
    }
    // A path that only passes through the cache folder's own subfolders stays inside it.
    MediaSaverPluginTest.cached(page, "a/b.jpg", jpeg);
    // No fileName is given, so the display name comes from the cached file's own name.
    assertEquals("b.jpg", page.call("MediaSaver", "saveFromCache", TestPage.json(
        "path", cache.getPath() + "/a/../a/b.jpg", "collection", "album")).ok().getString("displayName"));
  }
}
