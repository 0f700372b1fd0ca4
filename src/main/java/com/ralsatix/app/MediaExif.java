package com.ralsatix.app;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Media (images) GPS-metadata redaction.
 *
 * Design is plan-then-stream. A Plan is a list of byte ranges to zero (existing GPS value bytes)
 * and patches (new bytes to write, e.g. a recomputed PNG chunk CRC). RedactingInputStream zeros the
 * ranges and applies the patches as bytes are copied through, so the file is never held in memory.
 *
 * JPEG GPS lives in APP1 Exif; PNG in an eXIf chunk (or text/zTXt/iTXt raw profiles and XMP); WebP in
 * RIFF EXIF and XMP chunks. GIF is passed through. Anything that cannot be redacted in place leaves the
 * plan incomplete.
 */
final class MediaExif {

    /** Random-access view of the bytes being planned. */
    interface Source {
        long length() throws IOException;
        /** Read up to len bytes starting at absolute offset [pos]. 0 = short read/unreadable. */
        int read(long pos, byte[] out, int off, int len) throws IOException;
    }

    /** Largest GPS value, in bytes, that is zeroed; a larger one marks the plan incomplete. */
    private static final int MAX_WINDOW = 65536;
    /** Inflated XMP from a compressed PNG iTXt chunk is capped at this many bytes. */
    private static final int INFLATE_LIMIT = 8 * 1024 * 1024;
    /** Upper bound, in bytes, for a head read. */
    static final int HEAD_LIMIT = 256 * 1024;

    static final class Patch {
        final long at;
        final byte[] bytes;
        Patch(long at, byte[] bytes) { this.at = at; this.bytes = bytes; }
    }

    static final class Plan {
        final String format;            // jpeg | png | webp | gif | other
        final boolean hasGps;           // a GPS tag / GPS text was found
        final boolean complete;         // every GPS value will be zeroed
        final List<long[]> zero;        // absolute [start,end) to zero
        final List<Patch> patches;      // absolute offsets to overwrite

        Plan(String format, boolean hasGps, boolean complete, List<long[]> zero, List<Patch> patches) {
            this.format = format;
            this.hasGps = hasGps;
            this.complete = complete;
            this.zero = zero;
            this.patches = patches;
        }

        boolean rewrites() { return !zero.isEmpty() || !patches.isEmpty(); }

        @Override public String toString() {
            return format + " gps=" + hasGps + " complete=" + complete
                + " zero=" + zero.size() + " patches=" + patches.size();
        }
    }

    private MediaExif() {}

    // ---- Public API --------------------------------------------------------

    /** True when {@code data[0..length)} starts with a JPEG SOI (FF D8 FF) — a cheap raster sniff. */
    static boolean looksLikeJpeg(byte[] data, int length) {
        return length >= 3
            && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF;
    }

    /** Byte ranges of GPS EXIF values inside an in-memory JPEG; empty when the bytes are not a JPEG.
     *  A read error returns whatever was collected before it. */
    static List<long[]> gpsValueRanges(byte[] data, int length) {
        Collect c = new Collect();
        // Non-JPEG input returns the empty list.
        if (!looksLikeJpeg(data, length)) return c.ranges;
        try {
            walkJpeg(new BytesSource(data, length), c);
        } catch (IOException ignored) {
        }
        return c.ranges;
    }

    /** Plan a redaction of the file served by {@code src}. */
    static Plan plan(Source src) throws IOException {
        byte[] head = new byte[16];
        // n can be under 16; each format test below checks n covers the bytes it reads.
        int n = src.read(0, head, 0, head.length);
        Collect c = new Collect();
        String format;
        if (looksLikeJpeg(head, n)) {
            format = "jpeg";
            walkJpeg(src, c);
        } else if (n >= 8 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G'
            && head[4] == 0x0D && head[5] == 0x0A && head[6] == 0x1A && head[7] == 0x0A) {
            format = "png";
            walkPng(src, c);
        } else if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
            && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            format = "webp";
            walkWebp(src, c);
        } else if (n >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            // GIF is passed through unparsed.
            format = "gif";
        } else {
            format = "other";
            // Unknown bytes: we cannot locate metadata we did not parse, so leave the plan incomplete.
            c.complete = false;
        }
        return new Plan(format, c.hasGps, c.complete, c.ranges, c.patches);
    }

    // ---- Source over an in-memory array ------------------------------------

    /** An in-memory buffer: the first {@code len} bytes served by {@link #read}. */
    static final class BytesSource implements Source {
        private final byte[] data;
        private final int len;
        /**
         * len is clamped so reads never pass the array end.
         */
        BytesSource(byte[] data, int len) { this.data = data; this.len = Math.min(len, data.length); }
        BytesSource(byte[] data) { this(data, data.length); }
        @Override public long length() { return len; }
        @Override public int read(long pos, byte[] out, int off, int n) {
            // Out-of-range positions return 0, which readExactly treats as a short read.
            if (pos >= len || pos < 0) return 0;
            int r = (int) Math.min(n, len - pos);
            System.arraycopy(data, (int) pos, out, off, r);
            return r;
        }
    }

    // ---- JPEG --------------------------------------------------------------

    private static void walkJpeg(Source src, Collect c) throws IOException {
        long flen = src.length();
        // SOI occupies bytes 0..1.
        long pos = 2; // skip SOI
        while (true) {
            byte[] seg = readExactly(src, pos, 4);
            if (seg == null) { c.complete = false; return; }
            int marker;
            if ((seg[0] & 0xFF) != 0xFF) { c.complete = false; return; } // desynced → trailing data
            marker = seg[1] & 0xFF;
            // Step one byte so the next read starts at the 0xFF that precedes the real marker.
            if (marker == 0xFF) { pos += 1; continue; }          // fill byte before the marker
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
                pos += 2; continue;                              // SOI / RST / TEM: no payload
            }
            if (marker == 0xDA || marker == 0xD9) return;        // SOS: entropy data follows. EOI: done.
            // The big-endian segment length counts its own two bytes, so the next marker sits at
            // pos + 2 + payload. For example, pos 2 with payload 16 puts data at 6 and the next
            // marker at 20.
            int payload = u16(seg, 2, false);
            // A length under 2 cannot even cover itself and would step pos backwards or leave it
            // in place.
            if (payload < 2) { c.complete = false; return; }
            long data = pos + 4;
            pos = pos + 2 + payload;

            if (marker != 0xE1) continue;                        // only APP1 can carry Exif/XMP
            int dataLen = payload - 2;
            // 14 is the 6-byte Exif header plus the 8-byte TIFF header, the least that can hold an
            // IFD0 pointer.
            if (dataLen < 14) continue;
            // Payload bytes that actually exist, clipped at end of file. For example, data at 20,
            // segment end 120 and file length 100 gives take 80; a segment starting past EOF gives
            // 0.
            int take = (int) Math.max(0, Math.min(pos, flen) - data);
            byte[] head = new byte[take];
            int got = take == 0 ? 0 : src.read(data, head, 0, take);

            if (got >= 6 && isExifHeader(head, 0, got)) {
                if (pos > flen) c.complete = false;              // truncated EXIF → GPS may be lost
                // Skip the 6-byte Exif header. base = data maps TIFF-relative offsets back to
                // absolute file positions.
                collectGps(head, 6, got, data, c);
            } else if (startsWith(head, got, "http://ns.adobe.com/")) {
                xmpMentionsLocation(head, 0, got, c);
            }
        }
    }

    // ---- PNG ---------------------------------------------------------------

    private static void walkPng(Source src, Collect c) throws IOException {
        long flen = src.length();
        long pos = 8;
        while (true) {
            byte[] hdr = readExactly(src, pos, 8);
            if (hdr == null) { c.complete = false; return; }
            long len = u32(hdr, 0, false);
            boolean isExif = hdr[4] == 'e' && hdr[5] == 'X' && hdr[6] == 'I' && hdr[7] == 'f';
            // IEND ends the walk with the plan still complete.
            if (hdr[4] == 'I' && hdr[5] == 'E' && hdr[6] == 'N' && hdr[7] == 'D') return;
            // A chunk that runs past EOF means we cannot see all of the file's metadata.
            if (len > flen || pos + 12 + len > flen) { c.complete = false; return; }
            boolean isItxt = hdr[4] == 'i' && hdr[5] == 'T' && hdr[6] == 'X' && hdr[7] == 't';
            boolean isTxt  = (hdr[4] == 't' && hdr[5] == 'E' && hdr[6] == 'X' && hdr[7] == 't')
                          || (hdr[4] == 'z' && hdr[5] == 'T' && hdr[6] == 'X' && hdr[7] == 't');
            // Text chunks are checked before the eXIf branch; a chunk matches at most one of them.
            if (isItxt || isTxt) pngText(src, pos + 8, len, isItxt, c);
            if (isExif) {
                // The 4 MiB cap keeps the int cast and the read buffer bounded.
                if (len > 4 * 1024 * 1024) { c.complete = false; return; }
                long data = pos + 8;
                byte[] chunk = readExactly(src, data, (int) len);
                if (chunk == null) { c.complete = false; return; }
                int from = (chunk.length >= 6 && isExifHeader(chunk, 0, chunk.length)) ? 6 : 0;
                int before = c.ranges.size();
                collectGps(chunk, from, chunk.length, data, c);
                // PNG has a per-chunk CRC: patch the stored CRC over the zeroed bytes so the chunk
                // stays valid.
                if (c.ranges.size() > before) {
                    CRC32 crc = new CRC32();
                    // The PNG CRC covers chunk type and data but not the length field.
                    crc.update(hdr, 4, 4);                       // chunk type
                    // The new CRC must cover the data as it will stream out, so it is computed
                    // over a copy with this chunk's planned ranges zeroed.
                    byte[] chunkBytes = chunk.clone();
                    for (int i = before; i < c.ranges.size(); i++) {
                        long[] r = c.ranges.get(i);
                        // Every range added since `before` lies inside this chunk, because
                        // collectGps only adds ranges within [data, data + len).
                        for (long at = r[0]; at < r[1]; at++) chunkBytes[(int) (at - data)] = 0;
                    }
                    crc.update(chunkBytes, 0, chunkBytes.length);
                    long sum = crc.getValue();
                    // The CRC is stored big-endian right after the data. For example, data at 41
                    // with len 100 patches bytes 141..144.
                    c.patches.add(new Patch(data + len, new byte[] {
                        (byte) (sum >>> 24), (byte) (sum >>> 16), (byte) (sum >>> 8), (byte) sum}));
                }
            }
            // 12 = 4-byte length + 4-byte type + 4-byte CRC.
            pos += 12 + len;
        }
    }

    // ---- WebP --------------------------------------------------------------

    private static void walkWebp(Source src, Collect c) throws IOException {
        byte[] riff = readExactly(src, 0, 12);
        if (riff == null) { c.complete = false; return; }
        long flen = src.length();
        // The RIFF size is little-endian and counts bytes after the 8-byte "RIFF"+size header; it
        // is clipped to the real file length.
        long end = Math.min(flen, 8 + u32(riff, 4, true));
        long pos = 12;
        // A chunk header needs 8 bytes inside the RIFF body.
        while (pos + 8 <= end) {
            byte[] hdr = readExactly(src, pos, 8);
            if (hdr == null) { c.complete = false; return; }
            long clen = u32(hdr, 4, true);
            // The file ends before the chunk does — our view of its metadata is partial.
            if (pos + 8 + clen > flen) { c.complete = false; return; }
            // XMP naming GPS coordinates cannot be redacted in place.
            if (hdr[0] == 'X' && hdr[1] == 'M' && hdr[2] == 'P' && hdr[3] == ' ') {
                // An oversized XMP chunk is not read; the walk continues, but the plan is left
                // incomplete.
                byte[] xmp = clen <= 4 * 1024 * 1024 ? readExactly(src, pos + 8, (int) clen) : null;
                if (xmp != null) xmpMentionsLocation(xmp, 0, xmp.length, c);
                else c.complete = false;  // cannot verify unseen XMP → block
            }
            if (hdr[0] == 'E' && hdr[1] == 'X' && hdr[2] == 'I' && hdr[3] == 'F') {
                if (clen > 4 * 1024 * 1024) { c.complete = false; return; }
                byte[] chunk = readExactly(src, pos + 8, (int) clen);
                if (chunk == null) { c.complete = false; return; }
                // The Exif\0\0 header is optional; without it the TIFF starts at byte 0.
                int from = (chunk.length >= 6 && isExifHeader(chunk, 0, chunk.length)) ? 6 : 0;
                collectGps(chunk, from, chunk.length, pos + 8, c);
            }
            // RIFF chunks are padded to an even size and the pad byte is not in clen. For example,
            // clen 7 advances 8 + 7 + 1 = 16.
            pos += 8 + clen + (clen & 1); // pad to even
        }
    }

    /** Binary scan of an XMP packet for GPS coordinate properties. A hit cannot be redacted in place,
     *  so it marks the plan incomplete. */
    private static void xmpMentionsLocation(byte[] data, int off, int len, Collect c) {
        if (indexOf(data, off, len, "GPSLatitude") >= 0 || indexOf(data, off, len, "GPSLongitude") >= 0) {
            c.hasGps = true;
            c.complete = false;
        }
    }

    /** PNG iTXt/zTXt/tEXt. Raw EXIF profiles ("Raw profile type exif"/"APP1") and XMP iTXt naming GPS
     *  coordinates cannot be redacted in place and mark the plan incomplete. Every compressed read is
     *  bounded. */
    private static void pngText(Source src, long off, long len, boolean itxt, Collect c) throws IOException {
        if (len > 4L * 1024 * 1024) { c.complete = false; return; }
        byte[] buf = readExactly(src, off, (int) len);
        if (buf == null) { c.complete = false; return; }
        int p = 0;
        while (p < buf.length && buf[p] != 0) p++;
        String key = new String(buf, 0, p, Charset.forName("ISO-8859-1"));
        // A raw profile is treated as GPS-bearing without inspecting its contents.
        if (key.startsWith("Raw profile type exif") || key.startsWith("Raw profile type APP1")) {
            c.hasGps = true;
            c.complete = false;
            return;
        }
        // Only the XMP iTXt keyword is examined further; other text chunks are ignored.
        if (!itxt || !"XML:com.adobe.xmp".equals(key)) return;
        // The compression flag is the byte right after the keyword's NUL; nonzero means
        // zlib-compressed text.
        boolean compressed = p + 3 <= buf.length && buf[p + 1] != 0;
        p += 3;                                   // keyword NUL, flag, method byte
        // language, translated keyword
        for (int f = 0; f < 2 && p < buf.length; p++, f++) while (p < buf.length && buf[p] != 0) p++;
        if (p > buf.length) return;
        if (!compressed) { xmpMentionsLocation(buf, p, buf.length - p, c); return; }
        Inflater inf = new Inflater();
        try {
            inf.setInput(buf, p, buf.length - p);
            ByteArrayOutputStream xmp = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            // The size check runs before each write, so output can exceed INFLATE_LIMIT by at most
            // one 8192-byte buffer.
            while (!inf.finished() && xmp.size() < INFLATE_LIMIT) {
                int n = inf.inflate(tmp);
                // No output while waiting for more input or a dictionary means the stream cannot
                // progress; break rather than spin.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break; // truncated stream
                xmp.write(tmp, 0, n);
            }
            byte[] x = xmp.toByteArray();
            xmpMentionsLocation(x, 0, x.length, c);
            // The partial text was already scanned, but anything past the cutoff is unseen.
            if (!inf.finished()) c.complete = false; // bomb/bound hit: unverifiable → block
        } catch (DataFormatException e) {
            c.complete = false;   // corrupt stream: unverifiable → block
        } finally {
            // end() frees the native zlib state; it is in finally so it also runs on
            // DataFormatException.
            inf.end();
        }
    }

    private static boolean startsWith(byte[] buf, int len, String s) {
        if (len < s.length()) return false;
        // Bytes are compared against chars, so only ASCII needles can match; bytes of 0x80 and
        // above are negative and never equal a char.
        for (int k = 0; k < s.length(); k++) if (buf[k] != s.charAt(k)) return false;
        return true;
    }

    private static int indexOf(byte[] buf, int off, int len, String n) {
        outer:
        for (int i = off, end = off + len - n.length(); i <= end; i++) {
            for (int k = 0; k < n.length(); k++) if (buf[i + k] != n.charAt(k)) continue outer;
            return i;
        }
        return -1;
    }

    // ---- TIFF / IFD walking ------------------------------------------------

    private static boolean isExifHeader(byte[] b, int off, int len) {
        if (off + 6 > len) return false;
        return b[off] == 'E' && b[off + 1] == 'x' && b[off + 2] == 'i' && b[off + 3] == 'f'
            && b[off + 4] == 0 && b[off + 5] == 0;
    }

    private static int u16(byte[] b, int o, boolean le) {
        int lo = b[o] & 0xFF, hi = b[o + 1] & 0xFF;
        return le ? (hi << 8) | lo : (lo << 8) | hi;
    }

    private static long u32(byte[] b, int o, boolean le) {
        long b0 = b[o] & 0xFF, b1 = b[o + 1] & 0xFF, b2 = b[o + 2] & 0xFF, b3 = b[o + 3] & 0xFF;
        // Long operands keep b0 << 24 from going negative, as it would in int arithmetic.
        return le ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0 : (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Walk the TIFF in {@code b[off..end)} and record every GPS IFD value to zero.
     * {@code base} is the absolute file offset that {@code b[0]} maps to. Only IFD0 is searched for
     * the GPS IFD pointer; unreachable or truncated structures set complete=false (block).
     */
    private static void collectGps(byte[] b, int off, int end, long base, Collect c) {
        if (off + 8 > end) return;
        boolean le;
        if (b[off] == 'I' && b[off + 1] == 'I') le = true;
        else if (b[off] == 'M' && b[off + 1] == 'M') le = false;
        else return; // not TIFF
        if (u16(b, off + 2, le) != 42) return;
        long ifd0 = u32(b, off + 4, le);
        long ifd = off + ifd0; // offsets are relative to the TIFF start
        // An IFD0 offset under 8 would point into the 8-byte TIFF header itself.
        if (ifd0 < 8 || ifd + 2 > end) { c.complete = false; return; }
        int count = u16(b, (int) ifd, le);
        long gpsIfd = -1;
        // Only the first GPSInfo entry in IFD0 is followed.
        for (int i = 0; i < count; i++) {
            long e = ifd + 2 + i * 12L;
            if (e + 12 > end) { c.complete = false; return; } // truncated entry table
            if (u16(b, (int) e, le) == 34853) {               // GPSInfo IFD pointer
                gpsIfd = u32(b, (int) (e + 8), le);
                break;
            }
        }
        if (gpsIfd < 0) return;                  // no GPS IFD → nothing to redact
        c.hasGps = true;                          // a GPS IFD is present → it's a geotagged file
        long gps = off + gpsIfd;
        if (gpsIfd < 8 || gps + 2 > end) { c.complete = false; return; }
        int gpsCount = u16(b, (int) gps, le);
        for (int i = 0; i < gpsCount; i++) {
            long e = gps + 2 + i * 12L;
            if (e + 12 > end) { c.complete = false; return; }
            // type (2), count (4), value/offset (4).
            int type = u16(b, (int) (e + 2), le);
            long n = u32(b, (int) (e + 4), le);
            int size = typeSize(type);
            // continue, not return, so the remaining GPS entries are still recorded.
            if (size == 0) { c.complete = false; continue; }       // unknown type: unsized value
            // n is at most 2^32-1 and size at most 8, so the product fits in a long. For example,
            // 3 RATIONALs give 24 bytes.
            long byteLen = n * size;
            // This is reached only when the entry's count is 0.
            if (byteLen <= 0) continue;                              // zero-length: nothing to hide
            if (byteLen > MAX_WINDOW) { c.complete = false; continue; }
            // Values of 4 bytes or fewer sit inline in the entry's value field at e+8. For
            // example, 4 BYTEs are inline, while 3 RATIONALs (24 bytes) are stored at an offset
            // from the TIFF start.
            long vs = byteLen <= 4 ? e + 8 : off + u32(b, (int) (e + 8), le); // inline or offset value
            long ve = vs + byteLen;
            // Ranges are stored absolute, at base + index within b.
            if (vs >= off && ve <= end) c.ranges.add(new long[] {base + vs, base + ve});
            else c.complete = false;                                 // value outside the TIFF data
        }
    }

    /** TIFF type → bytes per item. {@code 0} = unknown type. */
    private static int typeSize(int type) {
        switch (type) {
            case 1: case 2: case 6: case 7: return 1; // BYTE/ASCII/SBYTE/UNDEFINED
            case 3: case 8: return 2;                 // SHORT/SSHORT
            case 4: case 9: case 11: return 4;        // LONG/SLONG/FLOAT
            case 5: case 10: case 12: return 8;       // RATIONAL/SRATIONAL/DOUBLE
            default: return 0;                        // unknown type
        }
    }

    // ---- Plumbing ----------------------------------------------------------

    /** Mutable scratch, consolidated into the immutable {@link Plan} once fully walked. */
    private static final class Collect {
        boolean hasGps;
        boolean complete = true;
        final List<long[]> ranges = new ArrayList<>();
        final List<Patch> patches = new ArrayList<>();
    }

    /** Read {@code n} bytes at {@code pos}; null if the source runs short. */
    private static byte[] readExactly(Source src, long pos, int n) throws IOException {
        byte[] out = new byte[n];
        int done = 0;
        while (done < n) {
            int r = src.read(pos + done, out, done, n - done);
            // A short or failed read yields null; every caller then marks the plan incomplete.
            if (r <= 0) return null;
            done += r;
        }
        return out;
    }

    /**
     * Zeroes the planned ranges and applies the patches as bytes stream through, in constant memory.
     * Positions count from {@code startOffset}. Mark/reset is not supported.
     */
    static final class RedactingInputStream extends FilterInputStream {
        private long off;
        private final List<long[]> ranges;
        private final List<Patch> patches;
        RedactingInputStream(InputStream in, long startOffset, List<long[]> ranges, List<Patch> patches) {
            super(in);
            // startOffset is the absolute file position of the first byte this stream yields, so
            // plan offsets line up when streaming from mid-file.
            this.off = startOffset;
            this.ranges = ranges;
            this.patches = patches;
        }
        RedactingInputStream(InputStream in, long startOffset, Plan plan) {
            this(in, startOffset, plan.zero, plan.patches);
        }
        RedactingInputStream(InputStream in, long startOffset, List<long[]> ranges) {
            this(in, startOffset, ranges, new ArrayList<>());
        }
        /**
         * mark/reset would rewind the wrapped stream but not off, misaligning the plan.
         */
        @Override public boolean markSupported() { return false; }
        @Override public int read() throws IOException {
            int b = super.read();
            if (b < 0) return b;
            long pos = off++;
            // Zeroing happens first and patches second, so a patch wins where both cover a byte;
            // the block read below uses the same order.
            if (inRange(pos)) b = 0;
            for (Patch p : patches) {
                if (pos >= p.at && pos < p.at + p.bytes.length) b = p.bytes[(int) (pos - p.at)] & 0xFF;
            }
            return b;
        }
        @Override public int read(byte[] buf, int boff, int len) throws IOException {
            int n = super.read(buf, boff, len);
            if (n <= 0) return n;
            // [s, e) are the absolute positions of the bytes just read.
            long s = off, e = off + n;
            for (long[] r : ranges) {
                long lo = Math.max(r[0], s), hi = Math.min(r[1], e);
                // The buffer index for absolute position at is boff + (at - s).
                for (long at = lo; at < hi; at++) buf[boff + (int) (at - s)] = 0;
            }
            for (Patch p : patches) {
                long lo = Math.max(p.at, s), hi = Math.min(p.at + p.bytes.length, e);
                for (long at = lo; at < hi; at++) buf[boff + (int) (at - s)] = p.bytes[(int) (at - p.at)];
            }
            off = e;
            return n;
        }
        @Override public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // Skipped bytes still advance off so later positions stay aligned with the plan.
            if (skipped > 0) off += skipped;
            return skipped;
        }
        private boolean inRange(long pos) {
            Iterator<long[]> it = ranges.iterator();
            while (it.hasNext()) {
                long[] r = it.next();
                if (pos >= r[0] && pos < r[1]) return true;
            }
            return false;
        }
    }
}
