/*
 * Returns a fresh 32-byte array on each call, filled from one shared SecureRandom.
 */
package com.data.ellanix.tng.consumer.util;

import java.security.SecureRandom;

public class DataUtil {

    private static SecureRandom random = new SecureRandom();
    private static int randomLength = 32;

    public static byte[] generate32RandomBytes() {

        byte[] randomData = new byte[randomLength];
        random.nextBytes(randomData);
        return randomData;
    }
}
