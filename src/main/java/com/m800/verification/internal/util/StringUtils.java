/*
 * Null-safe emptiness test: null or a zero-length string gives true, and spaces count as content.
 */
package com.m800.verification.internal.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();

    }
}
