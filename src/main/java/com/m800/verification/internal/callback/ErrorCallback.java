package com.m800.verification.internal.callback;

import com.m800.verification.M800VerificationType;

/**
 * Receives the failure of a verification.
 */
public interface ErrorCallback {
    void onError(M800VerificationType type, int errorCode, String errorMessage);
}
