package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the answer to validating a multi-device code.
 */
public class DeviceCodeValidateResponse {
    public boolean success;
}
