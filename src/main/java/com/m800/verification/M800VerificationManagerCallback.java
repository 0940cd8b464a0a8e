package com.m800.verification;

import com.m800.verification.internal.callback.DeviceCodeCallback;
import com.m800.verification.internal.callback.DeviceValidationListener;
import com.m800.verification.internal.callback.NewDeviceCallback;
import com.m800.verification.internal.callback.PhoneNumberInfoCallback;
import com.m800.verification.internal.callback.VerificationCodeCallback;

/**
 * Callback listener to receive {@link M800VerificationManager}'s verification events.
 */
public abstract class M800VerificationManagerCallback implements VerificationCodeCallback, DeviceCodeCallback, NewDeviceCallback, PhoneNumberInfoCallback, DeviceValidationListener {
    /**
     * Every event has an empty default, so a subclass overrides only the events it cares about.
     */
    @Override
    public void onWaitingToReceiveCode(int secondsToWait) {
    }

    @Override
    public void onSuccess(MultiDeviceCode multiDeviceCode, String countryCode, String phoneNumber, String validationToken) {
    }

    @Override
    public void onSuccess(M800VerificationType type, String phoneNumber) {
    }

    @Override
    public void onError(M800VerificationType type, int error, String errorMsg) {
    }

    @Override
    public void onLoadPhoneNumberInfoFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onLoadPhoneNumberInfoSuccess(PhoneNumberInfo phoneNumberInfo) {
    }

    /**
     * The remaining time arrives as a string, not as a number.
     */
    @Override
    public void onCodeCheckedIncorrect(String remainingSeconds) {
    }

    @Override
    public void onDeviceCodeGenerated(MultiDeviceCode multiDeviceCode) {

    }

    /**
     * The only event that returns a value. Unless a subclass overrides it, the answer is false.
     */
    @Override
    public boolean onDeviceCodeExpired(MultiDeviceCode multiDeviceCode) {
        return false;
    }


    @Override
    public void onNewDeviceValidationFailure(int errorCodeResId, String errorMsg) {
    }

    @Override
    public void onNewDeviceValidated() {

    }
}
