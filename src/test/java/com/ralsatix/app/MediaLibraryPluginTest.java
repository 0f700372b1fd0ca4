/*
 * Runs the MediaLibrary plugin end to end under Robolectric. The page calls plugin methods through
 * TestPage, and rows go into a test MediaStoreProvider. Media bytes are fetched as the WebView
 * fetches them, through the WebViewClient's shouldInterceptRequest, so token checks, routes and
 * ranges behave as in the app. Before each test the MediaLibraryCore singleton is cleared by
 * reflection and a new provider and page are started, so grants, sessions and exports never carry
 * over. Tests move from access and listing through served URLs to exports and probes.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.ralsatix.app.host.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The MediaLibrary jobs as the page and the WebView reach them. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryPluginTest {
  /**
   * Plugin name used for every call and listen.
   */
  private static final String P = "MediaLibrary";
  private MediaStoreProvider store;
  private TestPage page;

  @Before
  public void setUp() throws Exception {
    // One core per process: each test is a fresh process.
    Field instance = MediaLibraryCore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Nulls the static instance before the page starts, so no core from an earlier test is reused.
    instance.set(null, null);
    store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    page = TestPage.start();
  }

  private void grant() {
    // Grants both media read permissions to the app, so plugin calls see access.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
  }

  /**
   * Builds a row from a folder (relative_path), a mime type, a name, date_added in seconds and the
   * dimensions. It passes the bytes to the provider and returns the new row id.
   */
  private long add(String folder, String mime, String name, long addedSec, byte[] bytes, int w, int h) {
    ContentValues row = new ContentValues();
    row.put("mime_type", mime);
    row.put("_display_name", name);
    row.put("relative_path", folder);
    row.put("date_added", addedSec);
    row.put("width", w);
    row.put("height", h);
    return store.add(row, bytes);
  }

  /**
   * A solid red bitmap of w by h, encoded as JPEG at quality 90, so decoders can read its size
   * back.
   */
  static byte[] jpeg(int w, int h) {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  /** A JPEG whose APP1 Exif holds a GPS latitude; its 24 value bytes sit at 56..80. */
  static byte[] jpegWithGps(int w, int h) {
    // The APP1 length is 2 + 6 + 68 = 76, because the length counts its own two bytes. The TIFF
    // starts at offset 12 (SOI 2, marker 2, length 2, Exif header 6), so TIFF bytes 44..68 land at
    // 56..80.
    byte[] image = jpeg(w, h);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0xFF);
    out.write(0xD8);
    byte[] tiff = MediaRulesTest.gpsTiff();
    out.write(0xFF);
    out.write(0xE1);
    // The high length byte is 0 because 76 fits in the low byte.
    out.write(0);
    out.write(2 + 6 + tiff.length);
    out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, 6);
    out.write(tiff, 0, tiff.length);
    // Skips the image's own two-byte start marker, so the file has a single SOI.
    out.write(image, 2, image.length - 2);
    return out.toByteArray();
  }

  /** Asks for a URL as the WebView does, through the client that MainActivity installed. */
  private WebResourceResponse get(String url, String range) {
    WebView web = page.bridge.getWebView();
    Map<String, String> headers = new HashMap<>();
    if (range != null) headers.put("Range", range);
    // A GET that is not for the main frame and carries only the optional Range header.
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
    // Goes through the client MainActivity set on the WebView, so a null or error response here is
    // what the page would get.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
  }

  private static byte[] body(WebResourceResponse response) throws IOException {
    return response.getData().readAllBytes();
  }


  private void settle() {
    // Advances the main looper by 400 ms, so work posted there with a delay runs before the event
    // is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
  }

  @Test
  public void access() {
    // Before any grant, access reads as prompt.
    assertEquals("prompt", page.call(P, "getAccess", null).ok().getString("access"));
    TestPage.Reply first = page.call(P, "requestAccess", null);
    // A second request while the first prompt is pending fails with BUSY instead of opening
    // another prompt. await waits for that reply, while first stays unanswered until the result
    // below.
    TestPage.Reply second = page.call(P, "requestAccess", null).await();
    assertEquals("BUSY", second.error.getString("code"));
    ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
    grant();
    // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
    // is reported as granted.
    int[] results = new int[asked.requestedPermissions.length];
    page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    // The pending first call resolves only when the result arrives, and it reports full.
    assertEquals("full", first.ok().getString("access"));
    // Full access: manageLimited answers without a prompt.
    assertEquals("full", page.call(P, "manageLimited", null).ok().getString("access"));
    page.call(P, "openSettings", null).ok();
    // openSettings starts the app-details settings screen for the app.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    TestPage.Reply changed = page.listen(P, "accessChanged");
    shadowOf(RuntimeEnvironment.getApplication())
        .denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    // After the permissions are revoked, a pause and resume makes the plugin re-read access and
    // emit accessChanged with the new state.
    page.controller.pause().resume();
    assertEquals("prompt", changed.await().last().getString("access"));
  }

  @Test
  public void albumsAndSessions() throws Exception {
    grant();
    // b has the latest date_added (2000) in DCIM/Camera, while c sits in another folder.
    long a = add("DCIM/Camera", "image/jpeg", "a.jpg", 1000, jpeg(8, 8), 8, 8);
    long b = add("DCIM/Camera", "image/jpeg", "b.jpg", 2000, jpeg(8, 8), 8, 8);
    add("Pictures/Other", "image/jpeg", "c.jpg", 1500, jpeg(8, 8), 8, 8);
    JSObject albums = page.call(P, "listAlbums", TestPage.json("kinds", "image")).ok();
    // The test relies on the DCIM/Camera album being the second card. It holds a and b, with b as
    // the cover.
    JSONObject camera = albums.getJSONArray("albums").getJSONObject(1);
    assertEquals(2, camera.getInt("count"));
    assertEquals(String.valueOf(b), camera.getString("coverId"));
    // The cover's thumbnail is already served under the mediaBase returned by listAlbums, before
    // any session is opened.
    assertEquals(200, get(albums.getString("mediaBase") + "t/" + b, null).getStatusCode());

    // first 1 asks for one item in the opening reply, while total still counts both items in the
    // album.
    JSObject opened = page.call(P, "openSession",
        TestPage.json("kinds", "image", "albumId", camera.getString("id"), "first", 1)).ok();
    String session = opened.getString("sessionId");
    assertEquals(2, opened.getInt("total"));
    assertEquals(String.valueOf(b), opened.getJSONArray("items").getJSONObject(0).getString("id"));
    // Items run newest first, so offset 1 returns a.
    JSObject next = page.call(P, "page", TestPage.json("sessionId", session, "offset", 1)).ok();
    assertEquals(String.valueOf(a), next.getJSONArray("items").getJSONObject(0).getString("id"));
    // cacheHint and prefetch succeed even with no arguments.
    page.call(P, "cacheHint", null).ok();
    page.call(P, "prefetch", null).ok();

    TestPage.Reply changed = page.listen(P, "libraryChanged");
    // After the session opened, one row is added to the album and a is deleted, so total stays 2 +
    // 1 - 1 = 2.
    add("DCIM/Camera", "image/jpeg", "d.jpg", 3000, jpeg(8, 8), 8, 8);
    RuntimeEnvironment.getApplication().getContentResolver()
        .delete(Uri.parse("content://media/external/file/" + a), null, null);
    settle();
    JSObject event = changed.await().last();
    // The event names the session, its new total, one insertion and a among removedIds.
    assertEquals(session, event.getString("sessionId"));
    assertEquals(2, event.getInt("total"));
    assertEquals(1, event.getInt("inserted"));
    assertEquals(String.valueOf(a), event.getJSONArray("removedIds").getString(0));

    // Once closed, the session refuses further paging with SESSION_CLOSED.
    page.call(P, "closeSession", TestPage.json("sessionId", session)).ok();
    assertEquals("SESSION_CLOSED",
        page.call(P, "page", TestPage.json("sessionId", session)).await().error.getString("code"));
  }

  @Test
  public void mediaUrls() throws Exception {
    grant();
    byte[] bytes = jpeg(40, 20);
    long id = add("DCIM/Camera", "image/jpeg", "a.jpg", 1000, bytes, 40, 20);
    // unlisted is older than id, and the session below asks for only one item, so no reply ever
    // lists it.
    long unlisted = add("DCIM/Camera", "image/jpeg", "b.jpg", 900, jpeg(4, 4), 4, 4);
    JSObject opened = page.call(P, "openSession", TestPage.json("first", 1)).ok();
    String base = opened.getString("mediaBase");
    assertTrue(base.startsWith("http://localhost/_kelvin_media/"));

    // The t route returns a JPEG thumbnail; a 40x20 source keeps its 2:1 width-to-height ratio at
    // size 10.
    WebResourceResponse thumb = get(base + "t/" + id + "?size=10", null);
    assertEquals("image/jpeg", thumb.getMimeType());
    Bitmap decoded = BitmapFactory.decodeStream(thumb.getData());
    assertEquals(2, decoded.getWidth() / decoded.getHeight());
    assertEquals(200, get(base + "p/" + id, null).getStatusCode());

    // The o route returns the stored bytes unchanged, since this JPEG carries no GPS.
    WebResourceResponse whole = get(base + "o/" + id, null);
    assertEquals(200, whole.getStatusCode());
    assertArrayEquals(bytes, body(whole));
    // bytes=10-19 is inclusive, so 10 bytes come back with status 206. Content-Range names the
    // full length, and the body equals copyOfRange(10, 20).
    WebResourceResponse part = get(base + "o/" + id, "bytes=10-19");
    assertEquals(206, part.getStatusCode());
    assertEquals("bytes 10-19/" + bytes.length, part.getResponseHeaders().get("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), body(part));
    // A range that starts at the file length is past the end and gets 416.
    assertEquals(416, get(base + "o/" + id, "bytes=" + bytes.length + "-").getStatusCode());

    // Not listed by any page, or under a token no grant holds: refused.
    assertEquals(403, get(base + "o/" + unlisted, null).getStatusCode());
    // Replaces the token segment of the base with another 32-hex-digit value and keeps the rest of
    // the URL.
    String forged = base.replaceAll("/_kelvin_media/[0-9a-f]+/", "/_kelvin_media/" + "0".repeat(32) + "/");
    // The same id that was served above is now refused, so serving depends on the token and not
    // only on the id.
    assertEquals(403, get(forged + "o/" + id, null).getStatusCode());
  }

  @Test
  public void latest() throws Exception {
    grant();
    // date_added is in seconds, so the millisecond clock is divided by 1000.
    long nowSec = System.currentTimeMillis() / 1000;
    add("DCIM/Camera", "image/jpeg", "old.jpg", nowSec - 3600, jpeg(4, 4), 4, 4);
    // A row an hour old is outside a 60 000 ms window, so the reply has no fields at all.
    assertEquals(0, page.call(P, "latest", TestPage.json("withinMs", 60_000)).ok().length());
    byte[] bytes = jpeg(6, 4);
    // A row 5 s old falls inside the window.
    long id = add("DCIM/Camera", "image/jpeg", "new.jpg", nowSec - 5, bytes, 6, 4);
    JSObject latest = page.call(P, "latest", TestPage.json("withinMs", 60_000)).ok();
    assertEquals(String.valueOf(id), latest.getString("id"));
    assertEquals("new.jpg", latest.getString("name"));
    // The latest reply carries its own mediaBase, whose token already serves that id's original.
    assertArrayEquals(bytes, body(get(latest.getString("mediaBase") + "o/" + id, null)));
  }

  @Test
  public void export() throws Exception {
    grant();
    byte[] gps = jpegWithGps(200, 100);
    long photo = add("DCIM/Camera", "image/jpeg", "gps.jpg", 1000, gps, 200, 100);
    long other = add("DCIM/Camera", "image/jpeg", "other.jpg", 900, jpeg(10, 10), 10, 10);
    // Listeners are attached before exporting, so no event is missed. await(n) below waits until n
    // events in total have arrived on that listener.
    TestPage.Reply items = page.listen(P, "exportItem");
    TestPage.Reply done = page.listen(P, "exportDone");

    JSObject started = page.call(P, "export",
        TestPage.json("ids", new JSArray(Arrays.asList(photo)), "mode", "original")).ok();
    JSObject item = items.await(1).last();
    assertTrue(item.getBoolean("ok"));
    assertEquals(started.getString("exportId"), done.await(1).last().getString("exportId"));
    byte[] served = body(get(item.getString("url"), null));
    // Original mode serves the file byte for byte except the 24 GPS value bytes. Those are zeroed
    // in place, so the length and every other byte match.
    byte[] expected = gps.clone();
    Arrays.fill(expected, 56, 80, (byte) 0);
    assertArrayEquals(expected, served);

    // Resizing the 200x100 image to a long side of 64 gives 64x32.
    JSObject resized = page.call(P, "export", TestPage.json("ids",
        new JSArray(Arrays.asList(photo)), "mode", "resized", "maxSide", 64)).ok();
    item = items.await(2).last();
    assertEquals(64, item.getInt("width"));
    Bitmap small = BitmapFactory.decodeStream(get(item.getString("url"), null).getData());
    assertEquals(32, small.getHeight());
    // Releasing the export revokes its URLs, so the same item URL now gets 403.
    page.call(P, "releaseExport", TestPage.json("exportId", resized.getString("exportId"))).ok();
    assertEquals(403, get(item.getString("url"), null).getStatusCode());

    // Cancelling one item (the page sends its id as a number) leaves the rest of the export.
    ThreadPoolExecutor exporter = field(MediaLibraryCore.get(page.activity), "exporter");
    CountDownLatch hold = new CountDownLatch(1);
    // Queues a task that blocks on hold ahead of the third export, so the cancel is sent before
    // that export's work can run.
    exporter.execute(() -> {
      try {
        hold.await();
      } catch (InterruptedException ignored) {
        // Let the export run.
      }
    });
    JSObject third = page.call(P, "export",
        TestPage.json("ids", new JSArray(Arrays.asList(photo, other)))).ok();
    page.call(P, "cancelExport", TestPage.json("exportId", third.getString("exportId"), "id", photo)).ok();
    hold.countDown();
    // Four exportItem events in total: one from each earlier export, then the cancelled photo at
    // index 2 and other, succeeding, at index 3.
    items.await(4);
    assertEquals("cancelled", items.results.get(2).getString("reason"));
    assertTrue(items.last().getBoolean("ok"));
    // The third export as a whole is not reported as cancelled, since only one of its items was.
    assertFalse(done.await(3).last().getBoolean("cancelled"));
  }

  /** Standard transcodes need the device's codecs; what runs before them fails by name. */
  @Test
  public void standardVideoErrors() throws Exception {
    grant();
    // No metadata is registered for this video, so it fails as unreadable.
    long unreadable = add("DCIM/Camera", "video/quicktime", "a.mov", 1000, new byte[] {1}, 0, 0);
    long tiny = add("DCIM/Camera", "video/quicktime", "b.mov", 1000, new byte[] {1}, 1, 1);
    long noTrack = add("DCIM/Camera", "video/quicktime", "c.mov", 1000, new byte[] {1}, 640, 480);
    // tiny reports 1x1 and is refused for its size. noTrack reports 480x480, passes the size check
    // and fails on the track lookup, since its one-byte file holds none.
    metadata(tiny, "1");
    metadata(noTrack, "480");
    TestPage.Reply items = page.listen(P, "exportItem");
    page.call(P, "export", TestPage.json("ids",
        new JSArray(Arrays.asList(unreadable, tiny, noTrack)), "video", "standard")).ok();
    // The detail assertions expect results in the order the ids were given.
    items.await(3);
    assertEquals("video_metadata_unreadable", items.results.get(0).getString("detail"));
    assertEquals("video_dimensions_invalid", items.results.get(1).getString("detail"));
    assertEquals("video_track_missing", items.results.get(2).getString("detail"));
  }

  /**
   * Registers the same side as both width and height for the id's video content URI, so a
   * retriever opened on that URI reads them.
   */
  private static void metadata(long id, String side) {
    DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, side);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, side);
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(owner);
  }

  @Test
  public void probe() throws Exception {
    grant();
    long id = add("DCIM/Camera", "video/mp4", "v.mp4", 1000, new byte[] {1, 2, 3}, 1920, 1080);
    // Opening a session lists the video, which is why probe reports it as listed.
    page.call(P, "openSession", null).ok();
    // 999 is passed as an id with no row, so its entry reports exists false.
    JSObject probed = page.call(P, "probe", TestPage.json("ids", new JSArray(Arrays.asList(id, 999)))).ok();
    JSONObject found = probed.getJSONArray("items").getJSONObject(0);
    assertTrue(found.getBoolean("exists"));
    assertTrue(found.getBoolean("listed"));
    assertEquals("video", found.getString("type"));
    assertFalse(probed.getJSONArray("items").getJSONObject(1).getBoolean("exists"));
    // An empty ids array is refused with BAD_ARGS.
    assertEquals("BAD_ARGS", page.call(P, "probe", TestPage.json("ids", new JSArray())).await()
        .error.getString("code"));
  }
}
