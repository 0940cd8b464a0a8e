package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the identity that confirmed a multi-device code, with its token.
 */
public class DeviceCodeValidationStatusResponse {
    public Identity identity;
    public String verificationToken;

    public static class Identity {
        public String countryCode;
        public String identifier;
    }
}
