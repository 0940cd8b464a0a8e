/*
 * Builds a signature: an HMAC-SHA256 of scope keyed with deviceSecret, both taken as UTF-8,
 * returned as lowercase hex.
 */
package com.elvavo.utils;

import com.elvavo.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ElvavoDeveloperTool {

    private static final String TAG = "ElvavoConnect";

    /**
     * Protected, so instances come only from subclasses or this package; the method itself is
     * static.
     */
    protected ElvavoDeveloperTool () {
    }

    @Nonnull
    public static String createSignature(@Nonnull String scope, @Nonnull String deviceSecret) throws NoSuchAlgorithmException, InvalidKeyException {
        final String ALGO = "HmacSHA256";
        Mac sha256 = Mac.getInstance(ALGO);
        byte[] sha256key = null;
        String fingerprint = "";
        try {
            sha256key = deviceSecret.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Log.e(TAG, e1.getMessage());
        }

        sha256.init(new SecretKeySpec(sha256key, ALGO));
        byte[] scopeBytes = null;
        try {
            scopeBytes = scope.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
        // HMAC-SHA256 always yields 32 bytes, so the result is 64 hex characters.
        byte[] macedBytes = sha256.doFinal(scopeBytes);

        for (byte b : macedBytes) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, preserving
            // a leading zero: byte 0x0a gives 266, then "10a", then "0a".
            fingerprint += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        Log.d("scope:" + scope);
        Log.d("signature:" + fingerprint);
        return fingerprint;
    }

}
