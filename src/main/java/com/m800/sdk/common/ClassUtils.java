/*
 * Checks whether a class can be loaded by name, so callers can detect an optional library at run
 * time.
 */
package com.m800.sdk.common;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Class.forName also initializes the class. Only ClassNotFoundException maps to false; other
     * loading errors propagate to the caller.
     */
    public static boolean doesClassExist(String className) {
        boolean exist = true;

        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            exist = false;
        }

        return exist;
    }
}
