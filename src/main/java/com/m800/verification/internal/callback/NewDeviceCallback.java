package com.m800.verification.internal.callback;

import com.m800.verification.MultiDeviceCode;

/**
 * Receives the steps of a multi-device verification.
 */
public interface NewDeviceCallback extends ErrorCallback {
    void onDeviceCodeGenerated(MultiDeviceCode multiDeviceCode);

    /**
     * @return true to generate a new code, false to stop.
     */
    boolean onDeviceCodeExpired(MultiDeviceCode multiDeviceCode);

    void onSuccess(MultiDeviceCode multiDeviceCode, String validationToken, String countryCode, String phoneNumber);
}
