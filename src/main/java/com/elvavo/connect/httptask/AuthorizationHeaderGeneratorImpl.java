/*
 * Builds HTTP Basic Authorization values whose password part is an HMAC-SHA256 signature from
 * HMACSHA256Signer. The carrier variant signs device id, date and nonce with the carrier alias as
 * key, and uses the device id as user name. The application variant leaves the whole signature to
 * the signer with the developer key, and uses the application key as user name.
 */
package com.elvavo.connect.httptask;

import android.util.Base64;

import com.elvavo.connect.impl.HMACSHA256Signer;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AuthorizationHeaderGeneratorImpl implements AuthorizationHeaderGenerator {
    @Override
    public String generate(String carrierAlias, String deviceUid, String date, String nonce) {
        String hmacData = formatHmacData(deviceUid, date, nonce);
        String hmacValue = hmacSign(carrierAlias, hmacData);
        return buildBasicAuth(deviceUid, hmacValue);
    }

    @Override
    public String generate(@Nonnull String applicationKey, @Nonnull String developerKey, @Nonnull String deviceUid,
                    @Nullable String md5Value, @Nullable String contentType, @Nonnull String date, @Nonnull String nonce) {
        String signature = signRequest(developerKey, deviceUid, md5Value, contentType, date, nonce);
        return buildBasicAuth(applicationKey, signature);
    }

    private String hmacSign(@Nonnull String secret, @Nonnull String hmacData) {
        return HMACSHA256Signer.hmacSha256(secret, hmacData);
    }

    private String signRequest(@Nonnull String developerKey, @Nonnull String deviceUid, @Nullable String md5Value,
                               @Nullable String contentType, @Nonnull String date, @Nonnull String nonce) {
        return HMACSHA256Signer.sign(developerKey, deviceUid, md5Value, contentType, date, nonce);
    }

    private String formatHmacData(String deviceUniqueID, String date, String nonce) {
        // Fields are joined by bare newlines in the order device id, date, nonce. Changing the
        // order or the separator changes every signature.
        return String.format("%s\n%s\n%s", deviceUniqueID, date, nonce);
    }

    private String buildBasicAuth(String authName, String authPwd) {
        String formattedAuth = null;
        try {
            formattedAuth = authName + ":" + authPwd;
            byte[] auth = formattedAuth.getBytes("ISO-8859-1");
            // NO_WRAP keeps the Base64 text on one line so no newline enters the header. Example:
            // name a and password b give a:b, which encodes to YTpi, so the header is Basic YTpi.
            String encoded = Base64.encodeToString(auth, Base64.NO_WRAP);
            return "Basic " + encoded;
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this branch is not
            // expected to run.
            throw new AssertionError();
        }
    }
}
