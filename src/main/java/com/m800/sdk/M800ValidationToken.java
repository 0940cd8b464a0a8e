/*
 * Holds a serializable validation token whose required field depends on its source: a Custom
 * source needs a non-empty token, while an M800VerificationSDK source needs a non-empty request
 * ID.
 */
package com.m800.sdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class M800ValidationToken implements Serializable {
    public static enum ValidationSource {
        M800VerificationSDK,
        Custom
    }

    private String requestId;
    private final String token;
    private final ValidationSource source;

    public M800ValidationToken(
            @Nullable String requestId,
            @Nullable String token,
            @Nonnull ValidationSource source) {
        // TextUtils.isEmpty treats null and empty alike, so a Custom token with either is
        // rejected, while a verification-SDK token may carry no token at all.
        if (TextUtils.isEmpty(token) && source == ValidationSource.Custom) {
            throw new IllegalArgumentException("Empty token!");
        }

        // The verification-SDK source is keyed by request ID, so only it must be present there; a
        // Custom token may omit it.
        if (TextUtils.isEmpty(requestId) && source == ValidationSource.M800VerificationSDK) {
            throw new IllegalArgumentException("Empty token!");
        }

        this.requestId = requestId;
        this.token = token;
        this.source = source;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @Nullable
    public ValidationSource getSource() {
        return source;
    }

    @Nullable
    public String getRequestId() {
        return requestId;
    }
}
