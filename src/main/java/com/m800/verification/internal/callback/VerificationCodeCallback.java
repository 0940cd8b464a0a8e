package com.m800.verification.internal.callback;

/**
 * Receives the steps of a code-based (SMS, IVR) verification.
 */
public interface VerificationCodeCallback extends VerificationCallback {
    void onWaitingToReceiveCode(int codeLength);

    void onCodeCheckedIncorrect(String code);
}
