package com.m800.verification;

/**
 * A code a new device shows (as QR code and as digits) for an already verified device to confirm.
 */
public class MultiDeviceCode {
    private final String qrCode;
    private final String verificationCode;

    public MultiDeviceCode(String qrCode, String verificationCode) {
        this.qrCode = qrCode;
        this.verificationCode = verificationCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getVerificationCode() {
        return verificationCode;
    }
}
