package com.m800.verification.internal.callback;

import com.m800.verification.M800VerificationType;

/**
 * Receives the outcome of a phone verification: success with the verification request id, or an
 * error.
 */
public interface PhoneNumberInfoCallback extends ErrorCallback {
    void onSuccess(M800VerificationType type, String requestId);
}
