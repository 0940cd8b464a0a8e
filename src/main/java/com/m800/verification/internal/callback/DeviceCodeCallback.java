package com.m800.verification.internal.callback;

import com.m800.verification.PhoneNumberInfo;

/**
 * Receives the phone number info (country list, SIM country, line-1 number) once loaded.
 */
public interface DeviceCodeCallback {
    void onLoadPhoneNumberInfoSuccess(PhoneNumberInfo phoneNumberInfo);

    void onLoadPhoneNumberInfoFailed(int errorCode, String errorMessage);
}
