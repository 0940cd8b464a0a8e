/*
 * Code-input verification with its type fixed to IVR; it adds no behaviour and passes every other
 * argument through to CodeInputVerification.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.internal.callback.VerificationCodeCallback;
import com.m800.verification.internal.service.PhoneVerificationService;

public class IvrVerification extends CodeInputVerification {


    public IvrVerification(M800CountryCode countryCode, String phoneNumber,
                           PhoneVerificationService service, VerificationHost host,
                           ClientInfo clientInfo, M800VerificationConfiguration configuration,
                           Dependencies dependencies, VerificationCodeCallback listener) {
        // getVerificationType returns this IVR value, whose mode is written into the core and
        // invoke requests.
        super(M800VerificationType.IVR, countryCode, phoneNumber, service,
                host, clientInfo, configuration, dependencies, listener);
    }

}
