/*
 * Holds the AES key string as one shared public constant.
 */
package com.domain.sinodynamic.tng.consumer.util;

public class Constants {
    public static final String AES_KEY = "YOUR_AES_KEY";
}
