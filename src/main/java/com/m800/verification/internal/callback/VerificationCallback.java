package com.m800.verification.internal.callback;

/**
 * Receives the outcome of a call-based (MO) verification.
 */
public interface VerificationCallback extends PhoneNumberInfoCallback {
}
