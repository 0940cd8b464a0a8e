/*
 * Phone verification in which the user enters the code they receive. It passes the SMS type, with
 * every other argument unchanged, to the shared code-input logic.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.internal.callback.VerificationCodeCallback;
import com.m800.verification.internal.service.PhoneVerificationService;

public class SmsVerification extends CodeInputVerification {
    public SmsVerification(M800CountryCode countryCode, String phoneNumber, PhoneVerificationService verificationService, VerificationHost verificationHost, ClientInfo clientInfo, M800VerificationConfiguration configuration, Dependencies dependencies, VerificationCodeCallback codeCallback) {
        // All the flow lives in CodeInputVerification; this type differs only in the verification
        // type it passes up.
        super(M800VerificationType.SMS, countryCode, phoneNumber, verificationService, verificationHost, clientInfo, configuration, dependencies, codeCallback);
    }
}
