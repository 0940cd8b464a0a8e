package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: a new multi-device code.
 */
public class DeviceCodeGenerateResponse {
    public String qrCode;
    public String verificationCode;
}
