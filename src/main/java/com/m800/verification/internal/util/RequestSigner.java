/*
 * Signs an HTTP request with HMAC-SHA256. signRequest joins method, path, query string, headers,
 * signed-header list and payload hash with newline characters into one string. It logs that string
 * at debug level and returns the uppercase hex HMAC of it, keyed by the passcode. The server has
 * to build the same string the same way for the signatures to match.
 */
package com.m800.verification.internal.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {
    private static final char NEWLINE = '\n';
    /**
     * Uppercase digits, so signatures come out as, for example, "3A" and never "3a".
     */
    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Logger logger;

    public RequestSigner(Logger logger) {
        this.logger = logger;
    }

    private String hmacSha256(String key, String content) {
        String res;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key and the content are both encoded as UTF-8 bytes, so non-ASCII passcodes sign
            // the same way on every platform.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            byte[] rawHmac = mac.doFinal(content.getBytes("UTF-8"));
            res = toHex(rawHmac);
        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException ex) {
            // The checked exceptions are wrapped in an unchecked one, so signRequest declares no
            // exceptions.
            throw new RuntimeException("Unable to verify signature", ex);
        }
        return res;
    }

    public static String toHex(byte[] bs) {
        char[] hex = new char[2 * bs.length];
        for (int i = 0; i < bs.length; i++) {
            // The mask makes the value unsigned, so byte -1 becomes 255 and prints as "FF" rather
            // than indexing with a negative number.
            int v = bs[i] & 0xff;
            hex[2 * i] = HEX_DIGITS[v >>> 4];
            // For 0x3A, v is 58: 58 >>> 4 is 3 and 58 & 0xf is 10, giving "3A". A 32-byte HMAC
            // becomes 64 characters.
            hex[2 * i + 1] = HEX_DIGITS[v & 0xf];
        }
        return new String(hex);
    }

    public String signRequest(String passcode, String requestMethod, String path,
            String canonicalQueryString, String canonicalHeader,
            String signedHeader, String hashedPayloadData) {
        StringBuilder sb = new StringBuilder();
        sb.append(requestMethod)
                .append(NEWLINE)
                .append(path)
                .append(NEWLINE)
                .append(TextUtils.isEmpty(canonicalQueryString) ? "" : canonicalQueryString)
                .append(NEWLINE)
                .append(TextUtils.isEmpty(canonicalHeader) ? "" : canonicalHeader)
                .append(NEWLINE)
                .append(signedHeader)
                .append(NEWLINE)
                .append(hashedPayloadData);
        logger.debug("MTMO M800RequestSigner", sb.toString());
        return hmacSha256(passcode, sb.toString());
    }
}
