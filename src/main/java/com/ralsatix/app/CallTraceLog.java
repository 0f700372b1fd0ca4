/*
 * Formats single-line call diagnostics as a prefix, "native", an event name and key=value pairs,
 * capped at MAX_CHARS; isCallTrace checks a message for that shape.
 */
package com.ralsatix.app;

/** 原生通话诊断的统一行格式:前缀 + "native" + 事件名 + key=value 对。 */
final class CallTraceLog {
    private CallTraceLog() {
    }

    static final String TAG = "RalsaTixCall";
    static final String PREFIX = "[voice-call] ";
    static final int MAX_CHARS = 400;

    static String nativeLine(String event, String... kv) {
        StringBuilder out = new StringBuilder(PREFIX);
        out.append("native ").append(event);
        // A trailing key without a value is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // null becomes empty and whitespace runs become "_", so "a b" logs as a_b and the line
            // stays single-line.
            String value = kv[i + 1] == null ? "" : kv[i + 1].replaceAll("\\s+", "_");
            out.append(' ').append(kv[i]).append('=').append(value);
        }
        return out.length() > MAX_CHARS ? out.substring(0, MAX_CHARS) : out.toString();
    }

    static boolean isCallTrace(String message) {
        return message != null && message.startsWith(PREFIX) && message.length() <= MAX_CHARS && message.indexOf('\n') < 0;
    }
}
