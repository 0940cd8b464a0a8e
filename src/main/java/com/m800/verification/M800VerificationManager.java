package com.m800.verification;

/**
 * M800VerificationManager performs phone verification.
 * <p>
 * Use {@link M800VerificationClient#getVerificationManager(android.content.Context)} to get the shared verification
 * manager. You can listen to verification results by {@link M800VerificationManagerCallback} through
 * {@link M800VerificationManager#addCallback(M800VerificationManagerCallback)}.
 */
public interface M800VerificationManager {
    /**
     * Load phone number information. The result is sent to
     * {@link M800VerificationManagerCallback#onLoadPhoneNumberInfoSuccess(PhoneNumberInfo)} or
     * {@link M800VerificationManagerCallback#onLoadPhoneNumberInfoFailed(int, String)}.
     */
    void loadPhoneNumberInfo();


    /**
     * Get phone number info loaded by {@link M800VerificationManager#loadPhoneNumberInfo()}.
     *
     * @return phone number info
     */
    PhoneNumberInfo getPhoneNumberInfo();

    /**
     * Start SMS verification for the provided country code and phone number.
     *
     * @param countryCallPrefix
     *            Country code of the phone number.
     * @param phoneNumber
     *            End user phone number.
     */
    void startSmsVerification(M800CountryCode countryCallPrefix, String phoneNumber);

    /**
     * Start MO verification for the provided country code and phone number.
     *
     * @param countryCallPrefix
     *            Country code of the phone number.
     * @param phoneNumber
     *            End user phone number.
     */
    void startMoVerification(M800CountryCode countryCallPrefix, String phoneNumber);

    /**
     * Start MT verification for the provided country code and phone number.
     *
     * @param countryCallPrefix
     *            Country code of the phone number.
     * @param phoneNumber
     *            End user phone number.
     */
    void startMtVerification(M800CountryCode countryCallPrefix, String phoneNumber);

    /**
     * Start IVR verification for the provided country code and phone number.
     *
     * @param countryCallPrefix
     *            Country code of the phone number.
     * @param phoneNumber
     *            End user phone number.
     */
    void startIvrVerification(M800CountryCode countryCallPrefix, String phoneNumber);

    /**
     * Check the SMS verification code entered by the user.
     *
     * @param code
     *            Received verification code.
     */
    void verifySmsCode(String code);

    /**
     * Check the IVR verification code entered by the user.
     *
     * @param code
     *            The code user entered.
     */
    void verifyIvrCode(String code);


    /**
     * Unlike the start methods above, this takes no country code or phone number.
     */
    void startMultiDeviceCodeVerification();

    /**
     * Here the country code is a plain string, not an M800CountryCode as in the phone verification
     * start methods.
     */
    void validateDeviceCode(String code, String countryCode, String phoneNumber);

    /**
     * Add callback to manager.
     */
    void addCallback(M800VerificationManagerCallback callback);

    /**
     * Remove callback from manager.
     */
    void removeCallback(M800VerificationManagerCallback callback);

    /**
     * Get current verification type for this manager.
     */
    M800VerificationType getCurrentVerificationType();


    /**
     * Abort the ongoing phone verification.
     */
    void abortPhoneVerification();


    /**
     * Set the verification configuration.
     */
    void setConfiguration(M800VerificationConfiguration configuration);


    /**
     * Abort the ongoing multi-device verification.
     */
    void abortMultiDeviceVerification();

    /**
     * Request SDK to resend verification code.
     */
    void requestResendCode();


    /**
     * @return True if configuration is performed.
     */
    boolean isConfigured();

    /**
     * @return true if phone verification is in progress
     */
    boolean isPhoneVerificationInProgress();
}
