package com.ralsatix.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JDK-only threading primitives: executors, bounded LRU maps and a stream
 * over a pending task result.
 */
final class MediaThreads {
    private MediaThreads() {}

    /** Executor whose queue hands out the most recently submitted task first. */
    static ThreadPoolExecutor lifo(int size, String name) {
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            @Override public boolean offer(Runnable task) {
                // ThreadPoolExecutor enqueues through offer(), so inserting at the head makes
                // workers take the newest task first.
                return offerFirst(task);
            }
        };
        // With core equal to max and an unbounded queue the pool never grows past size; idle
        // threads still exit after 30 s.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                size, size, 30L, TimeUnit.SECONDS, queue, named(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Plain FIFO executor. */
    static ThreadPoolExecutor fifo(int size, String name) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                size, size, 30L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(), named(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static ThreadFactory named(String name) {
        AtomicInteger counter = new AtomicInteger();
        return task -> {
            Thread worker = new Thread(task,
                    name + '-' + counter.incrementAndGet());
            // Daemon workers do not keep the JVM alive.
            worker.setDaemon(true);
            return worker;
        };
    }

    /** Thread-safe LRU of failure details, keyed by an arbitrary long. */
    static final class RecentFailures {
        private final LinkedHashMap<Long, String> map;
        private final int max;

        RecentFailures(int max) {
            this.max = max;
            // Access order: get() counts as use, so the least recently used entry is evicted once
            // size exceeds max.
            this.map = new LinkedHashMap<Long, String>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<Long, String> eldest) {
                    return size() > RecentFailures.this.max;
                }
            };
        }

        synchronized void put(long key, String detail) { map.put(key, detail); }
        synchronized String get(long key) { return map.get(key); }
        synchronized void remove(long key) { map.remove(key); }
    }

    /**
     * Lazy view over a {@link FutureTask}: if the task is still queued, the
     * first read removes it from the pool and runs it on the calling thread;
     * otherwise reading blocks for at most {@code waitMs}.
     * {@code available()} never blocks.
     */
    static final class FutureStream extends InputStream {
        interface Listener { void onFailure(String reason); }

        private final FutureTask<byte[]> task;
        private final ThreadPoolExecutor pool;
        private final long waitMs;
        private final Runnable onCancel;
        private final Listener listener;
        private volatile InputStream delegate;
        private volatile boolean closed;

        FutureStream(FutureTask<byte[]> task, ThreadPoolExecutor pool,
                     long waitMs, Runnable onCancel, Listener listener) {
            this.task = task;
            this.pool = pool;
            this.waitMs = waitMs;
            this.onCancel = onCancel;
            this.listener = listener;
        }

        private InputStream ready() throws IOException {
            InputStream current = delegate;
            if (current != null) return current;
            if (closed) throw new IOException("closed");
            // remove() succeeds only while the task is still queued and not taken by a worker, so
            // the task runs either here or on the pool, never both.
            if (!task.isDone() && pool.remove(task)) task.run();
            try {
                // After an inline run the result is already done and get() returns at once.
                byte[] bytes = task.get(waitMs, TimeUnit.MILLISECONDS);
                // Cached so later reads skip get() and reuse the same stream position.
                return delegate = new ByteArrayInputStream(bytes);
            } catch (ExecutionException failure) {
                throw new IOException("media task failed", failure.getCause());
            } catch (TimeoutException timeout) {
                report("timeout");
                throw new IOException("media task timed out");
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that get() cleared.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            } catch (CancellationException cancelled) {
                throw new IOException("cancelled");
            }
        }

        private void report(String reason) {
            Listener current = listener;
            if (current != null) {
                // Listener failures are swallowed so the timeout IOException still reaches the
                // reader.
                try { current.onFailure(reason); }
                catch (RuntimeException ignored) { }
            }
        }

        @Override public int read() throws IOException { return ready().read(); }

        @Override public int read(byte[] destination, int offset, int length)
                throws IOException {
            return ready().read(destination, offset, length);
        }

        @Override public int available() throws IOException {
            InputStream current = delegate;
            return current == null ? 0 : current.available();
        }

        @Override public void close() {
            if (closed) return;
            closed = true;
            // Once the result has been fetched, closing leaves the task alone and does not run
            // onCancel.
            if (delegate != null) return;
            // cancel(false) does not interrupt a task already running; removal from the queue only
            // follows a successful cancel.
            if (task.cancel(false)) pool.remove(task);
            Runnable onCancel = this.onCancel;
            if (onCancel != null) onCancel.run();
        }
    }

    /** Byte-bounded LRU of byte arrays. */
    static final class ByteLru {
        private final LinkedHashMap<String, byte[]> map =
                new LinkedHashMap<>(64, 0.75f, true);
        private final long maxBytes;
        private long bytes;

        ByteLru(long maxBytes) { this.maxBytes = maxBytes; }

        synchronized byte[] get(String key) { return map.get(key); }

        synchronized void put(String key, byte[] value) {
            // Null values and values larger than the whole budget are not stored; any existing
            // entry for the key stays.
            if (value == null || value.length > maxBytes) return;
            byte[] previous = map.put(key, value);
            if (previous != null) bytes -= previous.length;
            bytes += value.length;
            // Iterates eldest first. Example: max 100 with A=60 and B=30, put C=50 gives 140,
            // evicting A leaves 80.
            Iterator<Map.Entry<String, byte[]>> eldest = map.entrySet().iterator();
            while (bytes > maxBytes && eldest.hasNext()) {
                Map.Entry<String, byte[]> entry = eldest.next();
                // The entry just put is never evicted, even if it alone brings the total down.
                if (entry.getKey().equals(key)) continue;
                bytes -= entry.getValue().length;
                eldest.remove();
            }
        }

        synchronized long bytes() { return bytes; }
        synchronized int size() { return map.size(); }
        synchronized void clear() { map.clear(); bytes = 0L; }
    }
}
