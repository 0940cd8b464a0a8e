package com.m800.verification.internal.util;

public final class StringUtils2 {
    private StringUtils2() {
    }

    public static boolean isNullOrEmpty(String s) {
        // Whitespace-only strings count as non-empty.
        return s == null || s.isEmpty();

    }
}
