package com.m800.verification.internal.service;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.PhoneVerification;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.service.response.AccessNumberResponse;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.service.response.NotifyResponse;
import com.m800.verification.internal.service.response.TwoFactorMethodConfirmationResponse;

import java.io.IOException;

/**
 * The verification server's phone verification API. The argument fields are named as the
 * verification flows fill them.
 */
public interface PhoneVerificationService {

    class CoreInvokeArgs {
        public String mode;
        public String requestId;
        public M800CountryCode countryCode;
        public String phoneNumber;
        public String deviceId;
        /** Home and current MCC/MNC. */
        public PhoneVerification.VerificationInfo sessionInfo;
        /** The SIM's line-1 number. */
        public String line1Number;
        /** The app's package name. */
        public String clientName;
    }

    class InvokeArgs extends CoreInvokeArgs {
        public String authorizationToken;
        public String verificationMode;
        public String serviceUrl;
        public String language;
    }

    class CoreResultArgs {
        public String authorizationToken;
        public String requestId;
    }

    class AccessNumberArgs {
        public String countryCode;
        /** Whether the phone is roaming. */
        public boolean roaming;
        public String serviceUrl;
    }

    class NotifyCallOutArgs {
        public String authorizationToken;
        public String callCode;
        public String accessNumber;
        public String phoneNumber;
        public String invokeRequestId;
        public String serviceUrl;
        public long dialTime;
    }

    class NotifyCallIncomingArgs {
        public String authorizationToken;
        public String callCode;
        public String callerNumber;
        public String phoneNumber;
        public String requestId;
        public String serviceUrl;
    }

    class NotifyCallEndArgs extends NotifyCallIncomingArgs {
        public long incomingCallTime;
    }

    class TwoFactorConfirmArgs {
        public String authorizationToken;
        public String serviceUrl;
        public String code;
        public String requestId;
    }

    CoreInvokeResponse coreInvoke(CoreInvokeArgs args) throws IOException, HttpRequestException;

    CoreResultResponse getResult(CoreResultArgs args) throws IOException, HttpRequestException;

    InvokeResponse invoke(InvokeArgs args);

    AccessNumberResponse getAccessNumber(AccessNumberArgs args) throws IOException, HttpRequestException;

    NotifyResponse notifyCallOut(NotifyCallOutArgs args);

    NotifyResponse notifyCallIncoming(NotifyCallIncomingArgs args);

    NotifyResponse notifyCallEnd(NotifyCallEndArgs args);

    TwoFactorMethodConfirmationResponse confirmTwoFactorMethod(TwoFactorConfirmArgs args);

    void setConfiguration(M800VerificationConfiguration configuration);

    void setEndpointProvider(HostSelector endpointProvider);
}
