/*
 * Computes SHA-256 hex digests of strings, encoded as UTF-8, or of raw bytes.
 */
package com.domain.sinodynamic.tng.consumer.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;

public class DomainTools {

    public static String sha256(final String str) {
        return sha256(str.getBytes(Charset.forName("utf-8")));
    }

    public static String sha256(byte[] bytes) {
        String shaResult = null;
        try {

            java.security.MessageDigest mDigest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] result = mDigest.digest(bytes);

            // %064x pads the unsigned value to 64 hex digits, so a digest starting with zero bytes
            // still gives 64 characters.
            shaResult = String.format("%064x", new BigInteger(1, result));
            return shaResult;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
