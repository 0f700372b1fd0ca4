package com.ralsatix.app;

/**
 * The export pipeline's pure decision logic — what to do with a row given its mime, what the
 * output is called, how big to decode at, how failures are named.
 */
final class MediaExportPlan {
  /**
   * Only MediaExportPlan.videoPlan produces VIDEO_TRANSCODE. plan() sends every video to
   * VIDEO_STREAM.
   */
  enum Action { PASS_THROUGH, TRANSCODE_JPEG, RESIZE_JPEG, VIDEO_STREAM, VIDEO_TRANSCODE }

  static boolean validVideoPolicy(String policy) {
    return "original".equals(policy)
        || "h264".equals(policy)
        || "standard".equals(policy)
        || "original-bytes".equals(policy);
  }

  static MediaExportPlan videoPlan(String inMime, String policy) {
    // A null or unknown policy throws here instead of falling back to streaming.
    if (!validVideoPolicy(policy)) throw new IllegalArgumentException("invalid video policy");
    // Only "standard" re-encodes, to MP4 with a 1920 max side. The other three valid policies
    // stream the input unchanged under its own mime.
    return "standard".equals(policy)
        ? new MediaExportPlan(Action.VIDEO_TRANSCODE, 1920, 0, "video/mp4", null)
        : new MediaExportPlan(Action.VIDEO_STREAM, 0, 0, inMime, null);
  }

  /** Export target for Standard video: only reduces, never enlarges; keeps both dimensions even. */
  static int[] standardVideoSize(int width, int height) {
    if (width < 2 || height < 2) return null;
    // The long side is capped at 1920 and the short side at 1080, and the scale never exceeds 1.
    // For example, 4000x3000 gives min(0.48, 0.36) = 0.36, which is 1440x1080.
    double scale = Math.min(1, Math.min(1920 / (double) Math.max(width, height),
        1080 / (double) Math.min(width, height)));
    // Floors, then rounds down to even. For example, 1081.7 becomes 1081 and then 1080.
    int outWidth = ((int) Math.floor(width * scale) / 2) * 2;
    int outHeight = ((int) Math.floor(height * scale) / 2) * 2;
    return outWidth < 2 || outHeight < 2 ? null : new int[] {outWidth, outHeight};
  }

  static final int DEFAULT_QUALITY = 85, DEFAULT_MAX_SIDE = 2560, ORIGINAL_MAX_SIDE = 8192,
      HEIC_QUALITY = 92;

  static final String ROUTE_PASS = "pass", ROUTE_REENCODE = "reencode", ROUTE_KEEPS_GPS = "keeps_gps";

  static final class Failure {
    final String reason, detail;
    Failure(String reason, String detail) { this.reason = reason; this.detail = detail; }
    @Override public String toString() { return reason + ":" + detail; }
  }

  final Action action;
  final int maxSide, quality;
  final String outMime;      // the output mime
  final String convertedFrom;   // "heic" when converted from HEIF, else null

  private MediaExportPlan(Action action, int maxSide, int quality, String outMime,
      String convertedFrom) {
    this.action = action; this.maxSide = maxSide; this.quality = quality;
    this.outMime = outMime; this.convertedFrom = convertedFrom;
  }

  // -------- input classification --------

  static boolean isHeif(String mime) {
    // A null mime is treated as empty, so it never counts as HEIF. The match ignores case.
    String m = mime == null ? "" : mime.toLowerCase(java.util.Locale.ROOT);
    return m.equals("image/heic") || m.equals("image/heif") || m.equals("image/heic-sequence")
        || m.equals("image/heif-sequence");
  }

  /** Sniff the ISO-BMFF `ftyp` brand so a mislabelled file still routes as HEIF. */
  static boolean looksHeif(byte[] b, int n) {
    // The box type sits at bytes 4-7 and the major brand at bytes 8-11, so fewer than 12 bytes
    // cannot be judged.
    if (b == null || n < 12) return false;
    if (b[4] != 'f' || b[5] != 't' || b[6] != 'y' || b[7] != 'p') return false;
    String brand = new String(b, 8, 4, java.nio.charset.StandardCharsets.US_ASCII);
    switch (brand) {
      // The AVIF brands are accepted too, so AVIF files follow the HEIF route.
      case "heic": case "heix": case "heim": case "heis": case "mif1": case "msf1":
      case "hevc": case "hevx": case "avif": case "avis":
        return true;
      default:
        return false;
    }
  }

  /** GIF is always served whole. */
  static boolean isGif(String mime) { return "image/gif".equalsIgnoreCase(mime); }

  /** Quality as 1-100; values up to 1.0 are fractions. Missing, NaN or non-positive → fallback. */
  static int normalizeQuality(Double value, int fallback) {
    if (value == null || value.isNaN() || value <= 0) return fallback;
    double scaled = value <= 1.0 ? value * 100.0 : value;
    // Math.round returns a long, which is clamped to 1-100. For example, 0.85 becomes 85, 1.0
    // becomes 100, 1.5 becomes 2, and 150 becomes 100.
    return (int) Math.max(1L, Math.min(100L, Math.round(scaled)));
  }

  /** max_side clamped to 64-16384; missing or non-positive → fallback. */
  static int normalizeMaxSide(Integer value, int fallback) {
    // For example, 10 becomes 64 and 20000 becomes 16384.
    if (value != null && value > 0) return Math.max(64, Math.min(16384, value));
    return fallback;
  }

  /** Why an export row failed. */
  static Failure classify(String phase, Throwable t, boolean rowStillExists,
      boolean lowOnSpace, boolean ioPending) {
    // The order matters. A vanished row reports "gone" and low space reports "no_space" whatever
    // the exception was.
    if (!rowStillExists) return new Failure("gone", "row_missing");
    if (lowOnSpace) return new Failure("no_space", "enospc");
    if (t instanceof OutOfMemoryError) return new Failure("decode_failed", "too_large");
    if (t instanceof SecurityException) return new Failure("gone", "permission_revoked");
    // FileNotFoundException only means "file_missing" while opening. In a later phase it lands in
    // the generic branches.
    if ("open".equals(phase) && t instanceof java.io.FileNotFoundException) {
      return new Failure("gone", "file_missing");
    }
    if ("open".equals(phase)) return new Failure("decode_failed", "unreadable");
    if ("decode".equals(phase)) {
      return new Failure("decode_failed", ioPending ? "not_ready" : "decode_error");
    }
    if ("write".equals(phase)) return new Failure("decode_failed", "io_error");
    // Unknown or null phases fall through to the same "io_error" as "write".
    return new Failure("decode_failed", "io_error");
  }

  static Failure emptyFile(boolean ioPending) {
    return new Failure("decode_failed", ioPending ? "not_ready" : "empty");
  }

  /** Output no smaller than a positive reference size → keep the original file. */
  static boolean preferOriginal(long outBytes, long jpegBytes) {
    // A zero or negative reference means there is nothing to compare, so the output is always
    // kept.
    return jpegBytes > 0 && outBytes >= jpegBytes;
  }

  /** Added less than 10s ago. */
  static boolean recentlyWritten(long dateAddedSec, long nowMs) {
    // dateAddedSec is in seconds and nowMs in milliseconds. For example, added at 1000 s and now
    // 1_009_000 ms gives 9000 ms, which counts as recent. A future date also counts as recent.
    return dateAddedSec > 0 && nowMs - dateAddedSec * 1000L < 10_000;
  }

  /** Waits between decode retries. */
  static final long[] DECODE_RETRY_WAITS_MS = {300, 800, 1500};

  /** PNG wins only when its encoded bytes are smaller. */
  static String smallerFormat(long pngBytes, long jpegBytes) {
    // A zero PNG size, or a tie, picks JPEG.
    return pngBytes > 0 && pngBytes < jpegBytes ? "png" : "jpeg";
  }

  // -------- planning --------

  static MediaExportPlan plan(String kind, String inMime, String resizeMode, int maxSide,
      int quality, int width, int height, int sdk, boolean animated) {
    if ("video".equals(kind)) return new MediaExportPlan(Action.VIDEO_STREAM, 0, 0, inMime, null);
    boolean resized = "resized".equals(resizeMode);
    // This check runs before the HEIF branch, so an animated HEIF also passes through.
    if (isGif(inMime) || animated) {  // both serve the original verbatim, mode ignored
      return new MediaExportPlan(Action.PASS_THROUGH, 0, 0, inMime, null);
    }
    if (isHeif(inMime)) {
      // Below SDK 28 the HEIF file is served unconverted, whatever the resize mode.
      if (sdk < android.os.Build.VERSION_CODES.P) return new MediaExportPlan(Action.PASS_THROUGH, 0, 0, inMime, null);
      // resized: HEIC treated as "not already compliant" → RESIZE to JPEG at max_side.
      return resized
          ? new MediaExportPlan(Action.RESIZE_JPEG, maxSide, quality, "image/jpeg", "heic")
          : new MediaExportPlan(Action.TRANSCODE_JPEG, ORIGINAL_MAX_SIDE, HEIC_QUALITY, "image/jpeg",
              "heic");
    }
    if (!resized) return new MediaExportPlan(Action.PASS_THROUGH, 0, 0, inMime, null);
    int longSide = Math.max(width, height);
    // Unknown dimensions (long side 0) never "fit", so such a JPEG is re-encoded.
    boolean jpegFits = ("image/jpeg".equalsIgnoreCase(inMime) || "image/jpg".equalsIgnoreCase(inMime))
        && longSide > 0 && longSide <= maxSide;   // PNG always re-encodes
    return jpegFits
        ? new MediaExportPlan(Action.PASS_THROUGH, 0, 0, inMime, null)
        : new MediaExportPlan(Action.RESIZE_JPEG, maxSide, quality, "image/jpeg", null);
  }

  /**
   * max_side, lowered so the decoded bitmap stays within {@code budgetBytes} at
   * 8 bytes per pixel.
   */
  static int memoryBoundedSide(int width, int height, int maxSide, long budgetBytes) {
    if (width <= 0 || height <= 0 || budgetBytes <= 0) return maxSide;
    double scale = Math.min(1, maxSide / (double) Math.max(width, height));
    // This compares the bitmap area after the max_side scale. For example, 8000x6000 at 2560 gives
    // 2560x1920x8 = 39,321,600 bytes.
    if ((double) width * scale * height * scale * DECODE_BYTES_PER_PIXEL <= budgetBytes) {
      // Within budget: the result is max_side, or the source's long side if smaller, so the image
      // is never enlarged.
      return Math.min(maxSide, Math.max(width, height));
    }
    // The side is solved so that area x 8 is about the budget. For example, 8000x6000 with
    // 33,554,432 bytes gives 8000 x sqrt(0.0874) = 2364. The floor of 256 applies even if it
    // exceeds the budget.
    return Math.max(256, (int) Math.floor(
        Math.max(width, height) * Math.sqrt(budgetBytes / ((double) width * height * DECODE_BYTES_PER_PIXEL))));
  }

  static final int DECODE_BYTES_PER_PIXEL = 8;

  /** Did the long side actually get smaller than the source? */
  static boolean wasResized(int srcW, int srcH, int dstW, int dstH) {
    // A 1-pixel shrink is ignored. For example, 4000 to 3999 is false, and 4000 to 3998 is true.
    return srcW > 0 && srcH > 0 && dstW > 0 && dstH > 0
        && Math.max(dstW, dstH) < Math.max(srcW, srcH) - 1;
  }

  /** Exports rename by output format, keeping other extensions. */
  static String outName(String displayName, long id, String outMime, String inMime) {
    String name = displayName == null || displayName.trim().isEmpty() ? "media-" + id : displayName.trim();
    // Path separators, characters reserved in file names, and control characters become "_".
    name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    String keepExt = "image/jpeg".equals(outMime) ? ".jpg" : "image/png".equals(outMime) ? ".png"
        : "video/mp4".equals(outMime) ? ".mp4" : null;
    if (keepExt == null) return name;
    // When the format is unchanged the name is kept as is, even without an extension.
    if (("image/jpeg".equals(outMime) && isJpeg(inMime))
        || ("image/png".equals(outMime) && "image/png".equalsIgnoreCase(inMime))
        || ("video/mp4".equals(outMime) && "video/mp4".equalsIgnoreCase(inMime))) return name;
    // dot > 0 means a name like ".hidden" gets the extension appended rather than replaced. For
    // example, "IMG_1.HEIC" becomes "IMG_1.jpg".
    int dot = name.lastIndexOf('.');
    return (dot > 0 ? name.substring(0, dot) : name) + keepExt;
  }

  static boolean isJpeg(String mime) {
    return "image/jpeg".equalsIgnoreCase(mime) || "image/jpg".equalsIgnoreCase(mime);
  }
  static boolean isWebp(String mime) { return "image/webp".equalsIgnoreCase(mime); }
  static boolean isPng(String mime) { return "image/png".equalsIgnoreCase(mime); }

  /** Compare with the original only when no resize runs. */
  static boolean comparesWithOriginal(String resizeMode, MediaExportPlan plan, String inMime,
      int width, int height) {
    // Only a non-HEIF PNG, JPEG or WebP headed for RESIZE_JPEG that already fits within maxSide is
    // compared.
    if (!"resized".equals(resizeMode) || plan == null) return false;
    if (plan.action == Action.RESIZE_JPEG && plan.convertedFrom == null) {
      if (!(isPng(inMime) || isJpeg(inMime) || isWebp(inMime))) return false;
      return width > 0 && height > 0 && Math.max(width, height) <= plan.maxSide;
    }
    return false;
  }

  /** PNG sources larger than max_side also try a PNG encode. */
  static boolean triesPngToo(String resizeMode, MediaExportPlan plan, String inMime,
      int width, int height) {
    // This is the oversized-PNG counterpart of comparesWithOriginal.
    return "resized".equals(resizeMode) && plan != null && plan.action == Action.RESIZE_JPEG
        && plan.convertedFrom == null && isPng(inMime)
        && width > 0 && height > 0 && Math.max(width, height) > plan.maxSide;
  }

  // -------- original serving --------

  /**
   * Without strip the original passes through. With strip: no EXIF plan → re-encode, "other"
   * format → served with GPS kept, complete removal → pass, otherwise re-encode.
   */
  static String originalRoute(boolean strip, MediaExif.Plan exif) {
    if (!strip) return ROUTE_PASS;
    if (exif == null) return ROUTE_REENCODE;
    // "other" is checked before complete, so such files keep GPS even when complete is set.
    if ("other".equals(exif.format)) return ROUTE_KEEPS_GPS;
    return exif.complete ? ROUTE_PASS : ROUTE_REENCODE;
  }

  /**
   * The filename for a kept original: the source's own extension on the stored name (a known
   * image extension is replaced, anything else gets the extension appended).
   */
  static String keptOriginalName(String displayName, long id, String inMime) {
    String ext = isJpeg(inMime) ? ".jpg" : isPng(inMime) ? ".png" : isWebp(inMime) ? ".webp" : null;
    // With outMime equal to inMime, outName only sanitizes. The extension is settled below.
    String name = outName(displayName, id, inMime, inMime);
    if (ext == null) return name;
    String lower = name.toLowerCase(java.util.Locale.ROOT);
    // ".jpeg" and ".jpe" already count as JPEG, so "a.JPEG" stays unchanged.
    if (lower.endsWith(ext) || (".jpg".equals(ext) && (lower.endsWith(".jpeg") || lower.endsWith(".jpe")))) {
      return name;
    }
    int dot = name.lastIndexOf('.');
    boolean hasKnownExt = dot > 0 && lower.substring(dot).matches("\\.(png|jpe?g|jpe|gif|webp|bmp|heic|heif)");
    // For example, "photo.heic" as PNG becomes "photo.png", while "notes.txt" as PNG becomes
    // "notes.txt.png".
    return (hasKnownExt ? name.substring(0, dot) : name) + ext;
  }

  /** Animated WebP: RIFF/WEBP with the VP8X ANIM (0x02) flag set. */
  static boolean isAnimatedWebp(byte[] b, int n) {
    // b[20] is the VP8X flags byte, so at least 21 bytes must be present.
    if (n < 21) return false;
    if (!(b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
        && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P')) return false;
    // First chunk after the header is VP8/VP8L/VP8X; only the extended format carries the flag.
    return b[12] == 'V' && b[13] == 'P' && b[14] == '8' && b[15] == 'X'
        && (b[20] & 0x02) != 0;
  }
}
