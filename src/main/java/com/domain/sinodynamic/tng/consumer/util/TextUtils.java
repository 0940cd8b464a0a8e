/*
 * Reports whether a string is null or has zero length, treating both cases alike.
 */
package com.domain.sinodynamic.tng.consumer.util;

public class TextUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.equals("");
    }
}
