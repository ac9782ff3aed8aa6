/*
 * Null-tolerant helpers: an equality test where two nulls are equal, and a Long comparison that
 * answers false whenever either side is null or the two are equal.
 */
package com.lanviza.utils;

public class Comparisons {
    public static boolean equalsNullSafe(Object x, Object y) {
        if (x == y) {
            return true;
        }

        if (x == null || y == null) {
            return false;
        }

        return x.equals(y);
    }

    public static boolean isGreaterThan(Long x, Long y) {
        if (equalsNullSafe(x, y)) {
            return false;
        }

        if (x == null || y == null) {
            return false;
        }

        return x > y;
    }
}
