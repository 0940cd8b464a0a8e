package com.m800.verification.internal.util;

/**
 * Argument checks of the public API.
 */
public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    public static <T> T checkNotNull(T argument) {
        if (argument == null) {
            throw new IllegalArgumentException("argument cannot be null");
        }
        return argument;
    }

    public static String checkNotEmpty(String argument) {
        if (argument == null || argument.isEmpty()) {
            throw new IllegalArgumentException("argument cannot be null or empty");
        }
        return argument;
    }
}
