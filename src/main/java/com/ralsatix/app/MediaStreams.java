package com.ralsatix.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JDK-only stream helpers for media transfers.
 *
 * <p>{@link RangeBody} reports {@code available()} only once a read has
 * started.</p>
 */
final class MediaStreams {
    private MediaStreams() {}

    /** Writes content into the given stream. */
    interface Writer { void write(OutputStream out) throws IOException; }

    /** Cancellation probe, polled before and after the write. */
    interface Flag { boolean get(); }

    /**
     * Runs {@code writer} directly into {@code target}, creating
     * {@code directory} first if needed. The target is deleted on any write
     * failure. Returns {@code false} (nothing kept) when {@code cancelled} is
     * already set, or is set once the write has finished; in that case the
     * target and the directory (if it is then empty) are removed.
     */
    static boolean writeUnlessReleased(File directory, File target,
                                       Writer writer, Flag cancelled)
            throws IOException {
        if (cancelled.get()) return false;
        // mkdirs() also returns false when another thread created the directory in between, so
        // isDirectory() is checked again before failing.
        if (!directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory()) {
            throw new IOException("mkdirs failed");
        }
        try (OutputStream out = new FileOutputStream(target)) {
            writer.write(out);
        } catch (IOException | RuntimeException failure) {
            target.delete();
            throw failure;
        }
        // A cancel set while the write ran discards the finished file; directory.delete() only
        // succeeds on an empty directory, so other files there are kept.
        if (cancelled.get()) {
            target.delete();
            directory.delete();
            return false;
        }
        return true;
    }

    /**
     * Skips exactly {@code bytes}, falling back to reading into a scratch
     * buffer whenever {@code skip()} makes no progress.
     */
    static void skipFully(InputStream input, long bytes) throws IOException {
        byte[] scratch = null;
        while (bytes > 0L) {
            // skip() may return 0 without being at end of stream; a read is what tells a stall (0
            // or more bytes) from EOF (-1).
            long skipped = input.skip(bytes);
            if (skipped > 0L) {
                bytes -= skipped;
                continue;
            }
            if (scratch == null) scratch = new byte[64 * 1024];
            // Fits an int because it is capped at the 64 KiB scratch size.
            int wanted = (int) Math.min(scratch.length, bytes);
            int read = input.read(scratch, 0, wanted);
            if (read < 0) throw new IOException("unexpected EOF while skipping");
            bytes -= read;
        }
    }

    /**
     * Body of a range response that starts at {@code start}.
     *
     * <p>Until the consumer begins reading, skips up to {@code start} are
     * absorbed without touching the source; only the excess is skipped on the
     * underlying stream. Once reading starts, skips pass straight through and
     * are counted. When {@code length} is known, {@code available()} reports
     * the bytes left in the range; otherwise it defers to the source.</p>
     */
    static final class RangeBody extends FilterInputStream {
        private final long start;
        private final long length;
        private long absorbed;
        private long consumed;
        private boolean reading;

        RangeBody(InputStream source, long start) {
            this(source, start, -1L);
        }

        RangeBody(InputStream source, long start, long length) {
            super(source);
            // A negative start is clamped to zero, so no skip is absorbed.
            this.start = Math.max(0L, start);
            this.length = length;
        }

        static RangeBody empty() {
            return new RangeBody(
                    new ByteArrayInputStream(new byte[0]), Long.MAX_VALUE);
        }

        @Override public boolean markSupported() { return false; }

        @Override public long skip(long bytes) throws IOException {
            if (bytes <= 0L) return 0L;
            if (!reading) {
                // Part of start not yet absorbed. Example: start 100, skip(30) returns 30 and
                // leaves the source alone; a later skip(100) absorbs the last 70, skips 30 on the
                // source and returns 70 plus what the source skipped.
                long owed = start - absorbed;
                if (bytes <= owed) {
                    absorbed += bytes;
                    return bytes;
                }
                absorbed = start;
                bytes -= owed;
                long skipped = super.skip(bytes);
                // Only bytes actually skipped on the source count as consumed, so available() is
                // measured against length.
                if (skipped > 0L) consumed += skipped;
                return owed + skipped;
            }
            long skipped = super.skip(bytes);
            if (skipped > 0L) consumed += skipped;
            return skipped;
        }

        @Override public int read() throws IOException {
            reading = true;
            int value = super.read();
            if (value >= 0) consumed++;
            return value;
        }

        @Override public int read(byte[] destination, int offset, int length)
                throws IOException {
            reading = true;
            int read = super.read(destination, offset, length);
            if (read > 0) consumed += read;
            return read;
        }

        @Override public int available() throws IOException {
            // Reports 0 before the first read even if the source has data ready.
            if (!reading) return 0;
            if (length >= 0L) {
                // Clamped to 0..Integer.MAX_VALUE; length - consumed may exceed an int, or go
                // negative if the source yields more than length.
                return (int) Math.max(0L, Math.min(
                        Integer.MAX_VALUE, length - consumed));
            }
            return Math.max(0, super.available());
        }
    }

    /** Forwards at most {@code limit} bytes and then reports a clean EOF. */
    static final class BoundedInputStream extends FilterInputStream {
        private long remaining;

        BoundedInputStream(InputStream source, long limit) {
            super(source);
            remaining = limit;
        }

        @Override public boolean markSupported() { return false; }

        @Override public int read() throws IOException {
            if (remaining <= 0L) return -1;
            int value = super.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override public int read(byte[] destination, int offset, int length)
                throws IOException {
            if (remaining <= 0L) return -1;
            // Caps each read at what is left. Example: limit 10 and a 4096-byte request reads at
            // most 10 bytes.
            int read = super.read(destination, offset,
                    (int) Math.min(length, remaining));
            if (read > 0) remaining -= read;
            return read;
        }

        @Override public long skip(long bytes) throws IOException {
            long skipped = super.skip(Math.min(bytes, remaining));
            if (skipped > 0L) remaining -= skipped;
            return skipped;
        }

        @Override public int available() throws IOException {
            // The minimum never exceeds super.available(), so the cast cannot overflow.
            return (int) Math.min(super.available(), remaining);
        }
    }
}
