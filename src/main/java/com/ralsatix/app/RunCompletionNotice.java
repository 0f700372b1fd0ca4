package com.ralsatix.app;

/** Platform-free validation of run-completion notices. */
final class RunCompletionNotice {
  static final long PAGE_RETRY_MS = 30_000L;

  private RunCompletionNotice() {}

  /** Null means usable; otherwise the short reason is safe for diagnostics. */
  static String invalidReason(boolean present, int version, String kind, String host, String sessionId, String world, String outcome) {
    // Checks run in order and report the first failure. Some reasons echo the received kind, world
    // or outcome value.
    if (!present) return "no completion object";
    if (version != 1) return "unsupported version v=" + version;
    if (!"run".equals(kind)) return "kind=" + kind;
    if (host == null || host.isEmpty()) return "missing host";
    if (sessionId == null || sessionId.isEmpty()) return "missing sessionId";
    if (!"code".equals(world) && !"workspace".equals(world)) return "unknown world=" + world;
    if (!"success".equals(outcome) && !"error".equals(outcome) && !"aborted".equals(outcome)) return "unknown outcome=" + outcome;
    return null;
  }

  /** True when no not-before time is set or it has been reached. */
  static boolean pageFetchAllowed(long nowMs, long notBeforeMs) {
    // A not-before of 0 or less means no limit. With not-before 5,000, a now of 4,999 gives false
    // and 5,000 gives true.
    return notBeforeMs <= 0 || nowMs >= notBeforeMs;
  }
}
