/*
 * Turns loosely typed argument values into long, int or double, returning null for anything that
 * is not a Number or is NaN or infinite. The fallback overloads substitute a default for that
 * null, and asInt builds on asLong.
 */
package com.ralsatix.app;

/**
 * Lenient extraction of numeric arguments that may arrive as any Number type.
 */
final class MediaArgs {

    private MediaArgs() {}

    static Long asLong(Object value) {
        if (!(value instanceof Number)) return null;
        Number number = (Number) value;
        // Floating values are rounded rather than truncated, so 2.5 becomes 3 and -2.5 becomes -2.
        if (value instanceof Double || value instanceof Float) {
            double raw = number.doubleValue();
            if (Double.isNaN(raw) || Double.isInfinite(raw)) return null;
            return Math.round(raw);
        }
        return number.longValue();
    }

    static long asLong(Object value, long fallback) {
        Long result = asLong(value);
        return result != null ? result : fallback;
    }

    static Integer asInt(Object value) {
        Long raw = asLong(value);
        if (raw == null) return null;
        // Clamps instead of wrapping, so 3000000000 yields 2147483647.
        long clamped = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, raw));
        return (int) clamped;
    }

    static int asInt(Object value, int fallback) {
        Integer result = asInt(value);
        return result != null ? result : fallback;
    }

    static Double asDouble(Object value) {
        if (!(value instanceof Number)) return null;
        double result = ((Number) value).doubleValue();
        if (Double.isNaN(result) || Double.isInfinite(result)) return null;
        return result;
    }
}
