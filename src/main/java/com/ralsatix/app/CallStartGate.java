/*
 * Holds which start ticket is still wanted: issued counts up, and wanted is the one acceptable
 * ticket or 0. begin replaces it, accept and cancel consume it, and cancelAll drops it.
 */
package com.ralsatix.app;

/** 通话启动 ticket 栅栏。无 Android 依赖。 */
final class CallStartGate {
    private long issued;
    private long wanted;

    /** 只有当前未被取代的正数 ticket 可走完整启动路径。 */
    boolean accept(long ticket) {
        if (ticket <= 0 || ticket != wanted) return false;
        wanted = 0;
        return true;
    }

    /** 生成并登记当前唯一启动意图的正数 ticket。 */
    long begin() {
        // After two begin calls wanted is 2, so ticket 1 fails both accept and cancel.
        return wanted = ++issued;
    }

    /** 只取消仍代表当前意图的 ticket。 */
    boolean cancel(long ticket) {
        if (ticket <= 0 || ticket != wanted) return false;
        wanted = 0;
        return true;
    }

    /** 取消任何尚未准入的启动意图。 */
    void cancelAll() {
        wanted = 0;
    }

    boolean waiting() {
        return wanted != 0;
    }
}
