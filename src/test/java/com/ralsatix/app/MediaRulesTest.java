/*
 * Unit tests for the rules under the MediaLibrary plugin, each checked directly without a page or
 * a WebView. They cover access decisions from permission probes, argument coercion, selection
 * building, album grouping, GPS redaction plans, export naming and routing, grant tokens, byte
 * ranges, route parsing, snapshot diffs, bounded streams, the LIFO executor and the byte LRU.
 * gpsTiff is shared with MediaLibraryPluginTest, which wraps it in a JPEG. The chunk and webp
 * helpers build PNG and RIFF containers around it by hand, so every expected offset can be
 * computed from the layout.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the MediaLibrary jobs. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
  /** Big-endian TIFF: IFD0 points to a GPS IFD whose latitude (3 RATIONALs) sits at 44..68. */
  static byte[] gpsTiff() {
    // 68 bytes: the fixed head is copied in and the rest starts as zeros.
    byte[] t = new byte[68];
    byte[] head = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, (byte) 0x88, 0x25, 0, 4, 0, 0, 0, 1, 0, 0, 0, 26,
        0, 0, 0, 0, 0, 1, 0, 2, 0, 5, 0, 0, 0, 3, 0, 0, 0, 44, 0, 0, 0, 0};
    System.arraycopy(head, 0, t, 0, head.length);
    // Fills the 24 latitude bytes with 0x11 so that zeroed bytes stand out.
    for (int i = 44; i < 68; i++) t[i] = 0x11;
    return t;
  }

  /**
   * Answers from two fixed sets; rationale is always false.
   */
  private static MediaAccessPolicy.Probe probe(Set<String> granted, Set<String> asked) {
    return new MediaAccessPolicy.Probe() {
      @Override public boolean askedBefore(String p) { return asked.contains(p); }
      @Override public boolean granted(String p) { return granted.contains(p); }
      @Override public boolean rationale(String p) { return false; }
    };
  }

  @Test
  public void accessPolicy() {
    String images = MediaAccessPolicy.IMAGES, video = MediaAccessPolicy.VIDEO;
    // With only SELECTED granted and nothing asked before, access is limited and all three flags
    // are true.
    assertEquals(new MediaAccessPolicy.Facts("limited", true, true, true), MediaAccessPolicy.evaluate(
        35, 34, probe(Set.of(MediaAccessPolicy.SELECTED), Set.of())));
    // Images granted, video refused for good: full, but video can no longer be asked for.
    assertEquals(new MediaAccessPolicy.Facts("full", false, false, true),
        MediaAccessPolicy.evaluate(35, 34, probe(Set.of(images), Set.of(video))));
    // With the legacy permission asked before but not granted, access is denied.
    assertEquals("denied", MediaAccessPolicy.evaluate(32, 34,
        probe(Set.of(), Set.of(MediaAccessPolicy.LEGACY))).access);
    // The same pair of levels with false asks for images and SELECTED only. The second case, with
    // true, asks for the legacy permission alone.
    assertArrayEquals(new String[] {images, MediaAccessPolicy.SELECTED},
        MediaAccessPolicy.permissionsToRequest(35, 34, false));
    assertArrayEquals(new String[] {MediaAccessPolicy.LEGACY},
        MediaAccessPolicy.permissionsToRequest(35, 32, true));
    // With SELECTED granted, images and video, both asked before but not granted, come back in
    // that order.
    assertArrayEquals(new String[] {images, video}, MediaAccessPolicy.grantedToForget(
        probe(Set.of(MediaAccessPolicy.SELECTED), Set.of(images, video))));
  }

  @Test
  public void args() {
    // 3 000 000 000 is beyond int range and is clamped to Integer.MAX_VALUE instead of wrapping.
    assertEquals(Integer.valueOf(Integer.MAX_VALUE), MediaArgs.asInt(3_000_000_000L));
    // 2.5 becomes 3.
    assertEquals(Integer.valueOf(3), MediaArgs.asInt(2.5));
    // NaN has no long value, so the result is null.
    assertNull(MediaArgs.asLong(Double.NaN));
    // A string is not taken as a number, so the default 7 is returned.
    assertEquals(7, MediaArgs.asInt("5", 7));
  }

  @Test
  public void query() {
    // With the arguments 3 and 1 the query comes back empty and carries no bind arguments.
    MediaQuery empty = MediaQuery.byIds(new long[] {1, 2, 3}, 3, 1);
    assertTrue(empty.empty);
    assertEquals(0, empty.args.length);
    // b:7,9 becomes one placeholder per bucket, and and() appends its clause and argument after
    // the rest, joined with AND.
    MediaQuery buckets = MediaQuery.forAlbum("image", "b:7,9", true).and("date_added>=?", "5");
    assertEquals("media_type=1 AND _size>0 AND bucket_id IN (?,?) AND date_added>=?", buckets.selection);
    assertArrayEquals(new String[] {"7", "9", "5"}, buckets.args);
    // A video query on the images album, or the fav album with false, matches nothing and is
    // marked empty rather than failing.
    assertTrue(MediaQuery.forAlbum("video", "images", true).empty);
    assertTrue(MediaQuery.forAlbum("mixed", "fav", false).empty);
    try {
      // A non-numeric bucket makes forAlbum throw instead of returning an empty query.
      MediaQuery.forAlbum("mixed", "b:x", true);
      throw new AssertionError("accepted a bad album id");
    } catch (IllegalArgumentException expected) {
      // BAD_ALBUM
    }
  }

  @Test
  public void albums() {
    MediaAlbums albums = new MediaAlbums();
    albums.add(1, "Camera", "DCIM/Camera/", MediaAlbums.TYPE_IMAGE, 10, 100, false);
    albums.add(2, "DCIM", "DCIM/", MediaAlbums.TYPE_IMAGE, 20, 101, true);
    albums.add(3, "x", "x/", 2, 30, 102, false);
    // 70 same-titled folders make one card whose id still opens.
    for (int i = 0; i < 70; i++) {
      albums.add(100 + i, "Photos", "p" + i + "/Photos/", MediaAlbums.TYPE_VIDEO, 5, 200 + i, false);
    }
    List<MediaAlbums.Album> cards = albums.albums("mixed", true);
    // 72 counts the 1 + 1 + 70 rows added with the two type constants; the row added with type 2
    // is left out.
    assertEquals("all|图片和视频|null|all|72|101", cards.get(0).toString());
    assertEquals("fav", cards.get(2).id);
    MediaAlbums.Album camera = cards.get(3);
    // The two folders titled Camera and DCIM share one card. Its id lists both buckets, 2 then 1,
    // and its subtitle names both folders.
    assertEquals("b:2,1|相机|DCIM · Camera 两个文件夹|bucket|2|101", camera.toString());
    MediaAlbums.Album photos = cards.get(4);
    // The merged card counts all 70 rows, and its id parses back into all 70 buckets.
    assertEquals(70, photos.count);
    assertEquals(70, MediaAlbums.parseBucketAlbum(photos.id).length);
    // The merged camera id binds one argument per bucket.
    assertEquals(2, MediaQuery.forAlbum("mixed", camera.id, true).args.length);
    // A single non-numeric bucket makes the whole id unparseable.
    assertNull(MediaAlbums.parseBucketAlbum("b:1,x"));
  }

  /**
   * A PNG chunk is a big-endian length, the type, the data and a 4-byte CRC. A RIFF chunk is the
   * type, a little-endian length and the data.
   */
  private static byte[] chunk(String type, byte[] data, boolean png) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = data.length;
    byte[] len = png ? new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}
        : new byte[] {(byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24)};
    if (png) out.writeBytes(len);
    out.writeBytes(type.getBytes());
    if (!png) out.writeBytes(len);
    out.writeBytes(data);
    // The CRC is written as zeros, since the test only checks the CRC that the plan computes.
    if (png) out.writeBytes(new byte[4]);
    return out.toByteArray();
  }

  private static MediaExif.Plan plan(byte[] file) throws Exception {
    return MediaExif.plan(new MediaExif.BytesSource(file));
  }

  @Test
  public void exif() throws Exception {
    byte[] jpeg = MediaLibraryPluginTest.jpegWithGps(4, 4);
    MediaExif.Plan j = plan(jpeg);
    assertTrue(j.complete && j.hasGps);
    // The plan zeroes 56..80, the span jpegWithGps placed the latitude at.
    assertArrayEquals(new long[] {56, 80}, j.zero.get(0));
    // Served from a mid-file offset, the stream still zeroes exactly the GPS bytes.
    ByteArrayInputStream tail = new ByteArrayInputStream(jpeg, 60, jpeg.length - 60);
    byte[] out = new MediaExif.RedactingInputStream(tail, 60, j).readAllBytes();
    assertEquals(0, out[19]);
    assertEquals(jpeg[80], out[20]);

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
    png.writeBytes(chunk("eXIf", gpsTiff(), true));
    png.writeBytes(chunk("IEND", new byte[0], true));
    MediaExif.Plan p = plan(png.toByteArray());
    // In PNG the TIFF follows the 8-byte signature and the 8-byte chunk header, so latitude 44..68
    // maps to 60..84.
    assertArrayEquals(new long[] {8 + 8 + 44, 8 + 8 + 68}, p.zero.get(0));
    // The patched CRC is the CRC of the chunk as it streams out.
    CRC32 crc = new CRC32();
    crc.update("eXIf".getBytes());
    byte[] redacted = gpsTiff();
    Arrays.fill(redacted, 44, 68, (byte) 0);
    crc.update(redacted);
    // The patch starts at 84, right after the chunk data, where the chunk's CRC field sits.
    assertEquals(8 + 8 + 68, p.patches.get(0).at);
    // PNG stores the CRC big-endian, so bytes[3] is its lowest byte.
    assertEquals((byte) crc.getValue(), p.patches.get(0).bytes[3]);

    byte[] exif = chunk("EXIF", gpsTiff(), false);
    byte[] xmp = chunk("XMP ", "<x exif:GPSLatitude='1'/>".getBytes(), false);
    // WebP has a 12-byte RIFF header plus an 8-byte chunk header, so the latitude maps to 64..88.
    MediaExif.Plan w = plan(webp(exif));
    assertTrue(w.complete);
    assertArrayEquals(new long[] {12 + 8 + 44, 12 + 8 + 68}, w.zero.get(0));
    // Adding an XMP chunk that mentions a GPS field makes the plan incomplete, and originalRoute
    // then picks re-encoding.
    MediaExif.Plan wx = plan(webp(exif, xmp));
    assertFalse(wx.complete);
    assertEquals(MediaExportPlan.ROUTE_REENCODE, MediaExportPlan.originalRoute(true, wx));
    // For bytes in a format the planner does not redact, an original export takes the route that
    // keeps GPS.
    assertEquals(MediaExportPlan.ROUTE_KEEPS_GPS,
        MediaExportPlan.originalRoute(true, plan(new byte[] {'B', 'M', 0, 0})));
  }

  private static byte[] webp(byte[]... chunks) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.writeBytes("WEBP".getBytes());
    for (byte[] c : chunks) body.writeBytes(c);
    byte[] b = body.toByteArray();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes("RIFF".getBytes());
    // The RIFF size is little-endian and counts everything after it, WEBP included. Only the two
    // low bytes are set, which is enough for these small files.
    out.writeBytes(new byte[] {(byte) b.length, (byte) (b.length >>> 8), 0, 0});
    out.writeBytes(b);
    return out.toByteArray();
  }

  @Test
  public void exportPlan() {
    // The extension changes only when the type changes: mov becomes mp4, while MP4 keeps its case
    // when the types match.
    assertEquals("clip.mp4", MediaExportPlan.outName("clip.mov", 1, "video/mp4", "video/quicktime"));
    assertEquals("clip.MP4", MediaExportPlan.outName("clip.MP4", 1, "video/mp4", "video/mp4"));
    assertEquals("IMG_1.jpg", MediaExportPlan.outName("IMG_1.HEIC", 1, "image/jpeg", "image/heic"));
    // keptOriginalName appends the real type's extension instead of replacing the one already
    // there.
    assertEquals("notes.txt.png", MediaExportPlan.keptOriginalName("notes.txt", 1, "image/png"));
    // With the same sizes and limits and only the type differing, JPEG passes through while PNG is
    // re-encoded to JPEG.
    assertEquals(MediaExportPlan.Action.PASS_THROUGH,
        MediaExportPlan.plan("image", "image/jpeg", "resized", 2560, 85, 100, 50, 35, false).action);
    assertEquals(MediaExportPlan.Action.RESIZE_JPEG,
        MediaExportPlan.plan("image", "image/png", "resized", 2560, 85, 100, 50, 35, false).action);
    assertEquals("heic",
        MediaExportPlan.plan("image", "image/heic", "original", 2560, 85, 100, 50, 35, false).convertedFrom);
    assertEquals(MediaExportPlan.Action.VIDEO_TRANSCODE,
        MediaExportPlan.videoPlan("video/quicktime", "standard").action);
    // The 3000 short side is brought to 1080, a factor of 0.36, so 4000 becomes 1440 and the 4:3
    // ratio is kept.
    assertArrayEquals(new int[] {1440, 1080}, MediaExportPlan.standardVideoSize(4000, 3000));
    assertEquals("gone:row_missing", MediaExportPlan.classify("write", new OutOfMemoryError(),
        false, true, false).toString());
    assertEquals("decode_failed:not_ready", MediaExportPlan.classify("decode", new RuntimeException(),
        true, false, true).toString());
    assertEquals("gone:file_missing", MediaExportPlan.classify("open",
        new java.io.FileNotFoundException(), true, false, false).toString());
    // The 8192 cap is not what binds here; the 33 554 432-byte budget brings the long side down to
    // 2364.
    assertEquals(2364, MediaExportPlan.memoryBoundedSide(8000, 6000, 8192, 33_554_432L));
  }

  @Test
  public void grants() {
    long[] now = {1000};
    int[] next = {0};
    // The clock reads now[0] and each token is a counter formatted as 32 hex digits, so expiry is
    // driven by hand.
    MediaGrants grants = new MediaGrants(() -> now[0], () -> String.format("%032x", ++next[0]));
    MediaGrants.Grant a = grants.create("session");
    MediaGrants.Grant b = grants.create("session");
    grants.allow(b, 7);
    // Each token serves only the ids its own grant lists.
    assertFalse(grants.canServe(a.token, 7));
    assertTrue(grants.canServe(b.token, 7));
    grants.retire(b, 100);
    grants.retire(b, 1000);
    // At 1100 both retire times have passed, so b no longer serves 7 and no grant lists 7 any
    // more.
    now[0] = 1100;
    assertFalse(grants.canServe(b.token, 7));
    assertFalse(grants.isListed(7));
    // Each album grant is retired at 10 000 + i, all still ahead of the clock at 1100.
    for (int i = 0; i < 70; i++) grants.retire(grants.create("albums"), 10_000 + i);
    grants.retire(grants.create("export"), 1);
    grants.purge();
    // 63 retired ones (room for one more), the session grant and the export grant, which is
    // never counted among the retired.
    assertEquals(65, grants.size());
  }

  @Test
  public void range() {
    // A suffix of 300 on 1000 bytes covers 700..999.
    MediaRange suffix = MediaRange.resolve("bytes=-300", 1000);
    assertEquals("bytes 700-999/1000", suffix.contentRange());
    // An open-ended range on a 10 MiB file is capped at 4 MiB for one response.
    assertEquals(4 * 1024 * 1024, MediaRange.resolve("bytes=0-", 10 << 20).length());
    // An inverted range is ignored and the whole file is served with 200.
    assertEquals(200, MediaRange.resolve("bytes=5-2", 1000).status);
    // A start at the length cannot be satisfied, so Content-Range gives only the total.
    assertEquals("bytes */1000", MediaRange.resolve("bytes=1000-", 1000).contentRange());
    // A zero-length suffix gets 416.
    assertEquals(416, MediaRange.resolve("bytes=-0", 1000).status);
    assertEquals("bytes=5-9", MediaRange.headerFromQuery("5", "9"));
    // A reversed start and end give no header.
    assertNull(MediaRange.headerFromQuery("9", "5"));
  }

  @Test
  public void route() {
    String token = "0123456789abcdef0123456789abcdef";
    // The x route ends with an index, here 3. The size query "12x" does not parse and becomes 0.
    MediaRoute x = MediaRoute.parse("/_kelvin_media/" + token + "/x/0123456789abcdef/3", "12x");
    assertEquals(3, x.index);
    assertEquals(0, x.size);
    assertEquals(77, MediaRoute.parse("/_kelvin_media/" + token + "/t/77", "100").id);
    // A trailing slash, an id with leading zeros and an uppercase token each make parse return
    // null.
    assertNull(MediaRoute.parse("/_kelvin_media/" + token + "/t/77/", null));
    assertNull(MediaRoute.parse("/_kelvin_media/" + token + "/o/000", null));
    assertNull(MediaRoute.parse("/_kelvin_media/" + token.toUpperCase() + "/o/1", null));
    // A missing Referer is accepted. With true, an explicit :80 still matches the origin, while a
    // different scheme never does.
    assertTrue(MediaRoute.refererAcceptable(null, "http://localhost", false));
    assertTrue(MediaRoute.refererAcceptable("http://localhost:80/a", "http://localhost", true));
    assertFalse(MediaRoute.refererAcceptable("https://localhost/", "http://localhost", false));
    // 100 rounds up to the 128 tier.
    assertEquals(128, MediaRoute.thumbTier(100));
    // The cover keeps the 4:1 ratio of 4000x1000 at 768x192.
    assertArrayEquals(new int[] {768, 192}, MediaRoute.coverSize(4000, 1000, 256));
    // A -90 rotation swaps 4x3 into 3x4.
    assertArrayEquals(new int[] {3, 4}, MediaRoute.orientedSize(4, 3, -90));
  }

  @Test
  public void snapshotDiff() {
    // 7 is new at the head and 4 is gone, while 5, 3 and 2 keep their order, so the diff is one
    // insertion and removed [4] with no reset.
    MediaSnapshot.Diff diff = MediaSnapshot.diff(new long[] {5, 4, 3, 2}, new long[] {7, 5, 3, 2});
    assertEquals("inserted=1 removed=[4] reset=false", diff.toString());
    // The same ids in a different order force a reset.
    assertTrue(MediaSnapshot.diff(new long[] {5, 4}, new long[] {4, 5}).reset);
    // A new id between kept ones, not at the head, also forces a reset.
    assertTrue(MediaSnapshot.diff(new long[] {5, 4}, new long[] {5, 7, 4}).reset);
    assertTrue(MediaSnapshot.diff(new long[] {1}, new long[] {1}).empty());
    assertTrue(MediaSnapshot.reconcileNow(0, MediaSnapshot.IDLE_MS, true));
  }

  @Test
  public void streams() throws Exception {
    byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    // The source starts at data[4] and is bounded to 3 bytes, and RangeBody is told the range
    // starts at 4 with length 3.
    MediaStreams.RangeBody body = new MediaStreams.RangeBody(
        new MediaStreams.BoundedInputStream(new ByteArrayInputStream(data, 4, 6), 3), 4, 3);
    // The WebView skipping to the range start moves nothing.
    assertEquals(4, body.skip(4));
    assertEquals(0, body.available());
    // The skip consumed nothing, so the reads still yield 4, 5 and 6.
    assertArrayEquals(new byte[] {4, 5, 6}, body.readAllBytes());
    File dir = Files.createTempDirectory("export").toFile();
    File target = new File(dir, "0.jpg");
    boolean[] cancelled = {false};
    // The released check turns true during writing, so writeUnlessReleased returns false and
    // leaves no target file behind.
    assertFalse(MediaStreams.writeUnlessReleased(dir, target, out -> {
      out.write(data);
      cancelled[0] = true;
    }, () -> cancelled[0]));
    assertFalse(target.exists());
  }

  @Test
  public void threads() throws Exception {
    // A LIFO pool with one worker runs the newest queued task first.
    ThreadPoolExecutor lifo = MediaThreads.lifo(1, "t");
    CountDownLatch hold = new CountDownLatch(1);
    List<Integer> order = new ArrayList<>();
    // Blocks the only worker, so the tasks after it have to queue.
    lifo.execute(() -> {
      try {
        hold.await();
      } catch (InterruptedException ignored) {
        // Go on.
      }
    });
    for (int i = 0; i < 3; i++) {
      int n = i;
      lifo.execute(() -> order.add(n));
    }
    FutureTask<byte[]> queued = new FutureTask<>(() -> new byte[] {42});
    lifo.execute(queued);
    // Read before a worker is free: the queued render runs on the reader's thread.
    assertEquals(42, new MediaThreads.FutureStream(queued, lifo, 1000, null, null).read());
    hold.countDown();
    lifo.shutdown();
    assertTrue(lifo.awaitTermination(5, TimeUnit.SECONDS));
    // Tasks queued as 0, 1 and 2 ran as 2, 1 and 0.
    assertEquals(Arrays.asList(2, 1, 0), order);

    MediaThreads.ByteLru lru = new MediaThreads.ByteLru(100);
    lru.put("a", new byte[60]);
    lru.put("b", new byte[30]);
    lru.get("a");
    // "a" was used last, so "b" goes.
    lru.put("c", new byte[20]);
    assertNull(lru.get("b"));
    assertEquals(80, lru.bytes());
  }
}
