package com.m800.verification.internal.callback;

/**
 * An interface used by other objects to listen to validation results.
 */
public interface DeviceValidationListener {
    /**
     * Called when validation has been successfully completed.
     */
    void onNewDeviceValidated();

    /**
     * Called if validation has failed.
     *
     * @param status The status of the verification process if validation has failed.
     * @param reason A {@link String} with an explanation of why verification has failed.
     */
    void onNewDeviceValidationFailure(int status, String reason);
}
