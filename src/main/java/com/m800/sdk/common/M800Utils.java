/*
 * Computes an HMAC-SHA256 over a prefix joined to a string, keyed by a UTF-8 secret, and returns
 * the digest as lowercase hex.
 */
package com.m800.sdk.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class M800Utils {

    static class Security {

        static String hmacSha256Hex(final String prefix, final String stringToSign, final String awsSecretKey) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
            final String data = prefix + stringToSign;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(awsSecretKey.getBytes("UTF-8"), "HmacSHA256"));
            final byte[] signBytes = mac.doFinal(data.getBytes("UTF-8"));

            String signature = "";
            for (byte aByte : signBytes) {
                // Adding 0x100 forces three hex digits, so dropping the first one keeps a leading
                // zero: byte 5 gives 261, then "105", then "05"; byte -1 gives 511, then "1ff",
                // then "ff".
                signature += Integer.toString((aByte & 0xff) + 0x100, 16).substring(1);
            }
            return signature;
        }

    }
}
