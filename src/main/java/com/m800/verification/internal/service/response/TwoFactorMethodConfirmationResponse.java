package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the answer to a code confirmation.
 */
public class TwoFactorMethodConfirmationResponse {
    public boolean result;
}
