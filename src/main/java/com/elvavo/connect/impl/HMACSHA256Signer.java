/*
 * Builds a request signature by joining the device id, optional content hash, optional content
 * type, timestamp and nonce with newlines, then computing HMAC-SHA256 over that text with the
 * developer key. The raw MAC bytes become a lowercase hexadecimal string, 64 characters for the
 * 32-byte result.
 */
package com.elvavo.connect.impl;

import com.google.common.base.MoreObjects;
import com.elvavo.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA256Signer {
    private static final String TAG = HMACSHA256Signer.class.getSimpleName();

    private static final char NEWLINE = '\n';
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static
    @Nonnull
    String sign(@Nonnull String developerKey,
                @Nonnull String deviceUid,
                @Nullable String md5Hash,
                @Nullable String contentType,
                @Nonnull String timestamp,
                @Nonnull String nonce) {
        // A null hash or type becomes an empty line, so uid, null, null, ts, n yields uid, two
        // empty lines, ts and n, still five lines.
        String signaturePayload = deviceUid + NEWLINE +
                MoreObjects.firstNonNull(md5Hash, "") + NEWLINE +
                MoreObjects.firstNonNull(contentType, "") + NEWLINE +
                timestamp + NEWLINE +
                nonce;

        Log.d(TAG, "signaturePayload: " + signaturePayload);

        return hmacSha256(developerKey, signaturePayload);
    }

    public static
    @Nonnull
    String hmacSha256(@Nonnull String key,
                      @Nonnull String payload) {
        try {
            final Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            hmacSha256.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));

            byte[] signatureBytes = hmacSha256.doFinal(payload.getBytes("UTF-8"));

            // toHex emits uppercase digits, so lowercasing here gives the final form.
            return toHex(signatureBytes).toLowerCase();
        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // Key setup and encoding failures are rethrown unchecked, so callers never receive a
            // partial signature.
            throw new RuntimeException("Unable to verify signature", e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking drops sign extension: byte -1 becomes 255, giving digits F and F; byte 10
            // gives 0 and A.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

}
