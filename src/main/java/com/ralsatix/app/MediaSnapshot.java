/*
 * Holds an ordered list of media items as three parallel arrays, plus static helpers for paging
 * and for comparing two id sequences. Builder appends entries in order, drops repeated ids and
 * trims the arrays to size. diff accepts a change only when new ids sit at the front and the
 * remaining ids keep their old relative order. It then reports the insert count and the removed
 * ids, and in every other case asks for a reset.
 */
package com.ralsatix.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 相册快照：按顺序记录每一项的 id/type/添加时间，供分页和前后两次快照的 diff 使用。
 */
final class MediaSnapshot {
    static final int DEFAULT_FIRST = 120;

    // 单页大小上限
    static final int MAX_PAGE = 500;

    // 删除项超过这个数就不再逐条报告，直接 reset
    static final int REMOVED_REPORT_CAP = 500;

    /**
     * Index i in each array describes the same item, and each array has total() entries.
     */
    final long[] ids;    final int[] types;    final long[] added;

    // 距上次活动不超过这么久才立即 reconcile
    static final long IDLE_MS = 5 * 60 * 1000L;

    MediaSnapshot(long[] ids, int[] types, long[] added) { this.ids = ids; this.types = types; this.added = added; }

    int total() { return ids.length; }

    // 没有旧快照、总数变了或首项变了，都算头部变化。
    static boolean headChanged(MediaSnapshot prev, long firstId, int libraryTotal) {
        // With libraryTotal 0 and an empty previous snapshot the result is false; ids[0] is never
        // read, because the totals match and the last test short-circuits.
        if (prev == null) return true;
        if (libraryTotal != prev.total()) return true;
        return libraryTotal > 0 && prev.ids[0] != firstId;
    }

    // 分页窗口 [from, to)：页大小限制在 1..MAX_PAGE，起点和终点都 clamp 到总数。
    static int[] window(int from, int want, int libraryTotal) {
        // E.g. from=490, want=50, total=500 gives size 50 and window [490, 500); from=-5, want=0,
        // total=10 gives [0, 1).
        int size = Math.max(1, Math.min(MAX_PAGE, want));
        int start = Math.max(0, Math.min(libraryTotal, from));
        int end = Math.min(libraryTotal, start + size);
        return new int[] { start, end };
    }

    // 首页大小：未指定或非正数时用默认值，否则不超过 MAX_PAGE。
    static int firstPageSize(Integer requested) { return requested != null && requested > 0 ? Math.min(MAX_PAGE, requested) : DEFAULT_FIRST; }

    static final class Diff {
        final int inserted;
        final List<Long> removedIds;
        final boolean reset;
        Diff(int inserted, List<Long> removed, boolean reset) { this.inserted = inserted; this.removedIds = removed; this.reset = reset; }
        /**
         * Empty means there is nothing to apply: no reset, no inserts and no removals.
         */
        boolean empty() { return !reset && inserted == 0 && removedIds.isEmpty(); }
        @Override public String toString() { return "inserted=" + inserted + " removed=" + removedIds + " reset=" + reset; }
    }

    // 只接受「新项全在头部 + 其余项保持旧顺序」的变化，其他情况一律 reset。
    static Diff diff(long[] old, long[] snap) {
        // E.g. old [3,2,1] and snap [5,4,3,1] give inserted=2 and removed=[2], with no reset.
        Set<Long> oldIds = new HashSet<Long>(old.length * 2);
        for (long v : old) oldIds.add(v);
        Set<Long> snapSet = new HashSet<Long>(snap.length * 2);
        for (long v : snap) snapSet.add(v);

        int inserted = 0;
        for (long v : snap) if (!oldIds.contains(v)) inserted++;

        // 新增项必须都排在新快照的最前面
        for (int k = 0; k < inserted; k++) if (oldIds.contains(snap[k])) return new Diff(0, new ArrayList<Long>(), true);

        List<Long> removed = new ArrayList<Long>();
        // A reset is returned once more than REMOVED_REPORT_CAP ids are gone, i.e. on the 501st
        // removal.
        for (long v : old) if (!snapSet.contains(v)) { removed.add(v); if (removed.size() > REMOVED_REPORT_CAP) return new Diff(0, new ArrayList<Long>(), true); }

        // 头部之后的项要和旧快照中仍存在的项逐一对齐
        int j = 0;
        // j walks old and skips removed ids. Each remaining snap entry must equal the next
        // surviving old id, so any reordering forces a reset.
        for (int k = inserted; k < snap.length; k++) {
            long id = snap[k];
            while (j < old.length && !snapSet.contains(old[j])) j++;
            if (j < old.length && old[j] == id) j++; else return new Diff(0, new ArrayList<Long>(), true);
        }
        return new Diff(inserted, removed, false);
    }

    static boolean reconcileNow(long lastActiveAt, long now, boolean hasSnapshot) {
        // The bound is inclusive: exactly 300000 ms of idleness still reconciles now.
        return hasSnapshot && now - lastActiveAt <= IDLE_MS;
    }

    // 按插入顺序构建快照，重复的 id 只保留第一次。
    static final class Builder {
        private int n;
        private long[] ids;
        private int[] types;
        private long[] added;
        private final HashSet<Long> seen;

        Builder(int capacity) {
            // Capacity is at least 16, so the doubling in add never starts from zero.
            int size = Math.max(16, capacity);
            ids = new long[size];
            types = new int[size];
            added = new long[size];
            seen = new HashSet<>(size * 2);
        }

        Builder add(long id, int type, long addedAt) {
            // Duplicates are rejected before any growth, so a repeated id takes no space and keeps
            // its first type and time.
            if (!seen.add(id)) return this;
            if (n == ids.length) {
                int grown = ids.length * 2;
                ids = Arrays.copyOf(ids, grown);
                types = Arrays.copyOf(types, grown);
                added = Arrays.copyOf(added, grown);
            }
            ids[n] = id;
            types[n] = type;
            added[n] = addedAt;
            n++;
            return this;
        }

        MediaSnapshot build() {
            // The copies are trimmed to the n added entries, so later adds to the builder do not
            // change a snapshot already built.
            return new MediaSnapshot(Arrays.copyOf(ids, n), Arrays.copyOf(types, n), Arrays.copyOf(added, n));
        }
    }
}
