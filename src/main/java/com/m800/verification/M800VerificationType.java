package com.m800.verification;

/**
 * The ways a phone number or device can be verified; mode is the method name the verification
 * server knows it by.
 */
public enum M800VerificationType {
    SMS("SMS"),
    MO("MO"),
    MT("MT"),
    IVR("IVR"),
    MULTI_DEVICE("MULTI_DEVICE");

    public final String mode;

    M800VerificationType(String mode) {
        this.mode = mode;
    }
}
