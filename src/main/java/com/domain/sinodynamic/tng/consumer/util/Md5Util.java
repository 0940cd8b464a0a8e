/*
 * MD5 hex digests computed with one shared MessageDigest created in the static initializer.
 */
package com.domain.sinodynamic.tng.consumer.util;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    private static java.security.MessageDigest digest;

    static {
        try {
            digest =  java.security.MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the platform default charset.
     */
    public synchronized static String md5Hex(String inStr) {
        return md5Hex(inStr.getBytes());
    }

    /**
     * Synchronized because every call resets and reuses the one shared digest.
     */
    public synchronized static String md5Hex(byte[] bytes) {
        digest.reset();
        digest.update(bytes);
        byte[] b = digest.digest();
        // %032x pads the digest to 32 hex digits, keeping any leading zeros.
        return String.format("%032x", new BigInteger(1, b));
    }

}
