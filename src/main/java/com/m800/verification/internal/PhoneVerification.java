/*
 * Implements the phone verification run as three service calls sharing one requestId: a core
 * invoke, a method invoke and a result query. doVerification generates the id, calls coreInvoke
 * with host fallback in invokeWithRetry, passes the returned token and service URL into invoke,
 * then fetches the final result with a bounded retry in requestResult. State moves through 20, 21,
 * 22 and 23 and finally 10, and success is posted to the PhoneNumberInfoCallback unless cancel
 * interrupted the thread. Before any of this, checkPrerequisites adds phone number length and
 * country code checks to the base checks.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.PhoneNumberInfoCallback;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.PhoneVerificationService;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.util.StringUtils;

import java.io.IOException;

abstract public class PhoneVerification extends BaseVerification {
    private static final String TAG = PhoneVerification.class.getSimpleName();
    /**
     * Generated at the start of each doVerification; responses whose requestId differs are
     * rejected.
     */
    protected String requestId;
    private M800VerificationType verificationType;

    protected M800CountryCode countryCode;
    protected String phoneNumber;
    private PhoneNumberInfoCallback resultListener;
    protected PhoneVerificationService service;
    protected VerificationHost host;

    /**
     * Retries the result call on I/O, HTTP or validation errors. With MAX_RETRY_COUNT 2: try 1
     * fails and retryCnt goes 0 to 1, try 2 fails and it goes 1 to 2, try 3 fails and 2 >= 2
     * rethrows that last error, so at most three calls are made. A response with a different
     * requestId or a non-empty failureReason counts as an error and is retried too.
     */
    private CoreResultResponse requestResult(PhoneVerificationService.CoreResultArgs request)
            throws VerificationException {
        int retryCnt = 0;
        CoreResultResponse response = null;
        Exception error;
        do {
            try {
                response = service.getResult(request);
                if (response == null
                        || !requestId.equals(response.requestId)
                        || !StringUtils.isNullOrEmpty(response.failureReason)) {
                    throw new VerificationException(160, R.string.invalid_response);
                }

                error = null;
            } catch (IOException | HttpRequestException | VerificationException e) {
                error = e;
            }
            if (error != null) {
                if (retryCnt >= VerificationConstants.MAX_RETRY_COUNT) {
                    throw sneakyThrow(error);
                }
                retryCnt++;
            }
        } while (error != null);
        return response;
    }

    public PhoneVerification(M800VerificationType verificationType, M800CountryCode countryCode, String phoneNumber,
                             PhoneVerificationService service, VerificationHost host,
                             ClientInfo clientInfo, M800VerificationConfiguration configuration,
                             Dependencies dependencies, PhoneNumberInfoCallback listener) {
        super(clientInfo, configuration, dependencies, listener);
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.verificationType = verificationType;
        this.service = service;
        this.host = host;
        this.resultListener = listener;
    }

    /**
     * Accepts only a non-empty code made of ASCII letters, e.g. "US" passes while "1" or "U1" is
     * reported with 107.
     */
    private boolean isValidCountryCode(M800CountryCode countryCode) {
        String countryCodeCall = countryCode.getCountryCode();
        boolean valid = !StringUtils.isNullOrEmpty(countryCodeCall) && countryCodeCall.matches("[a-zA-Z]+");
        if (!valid) {
            reportErrorCode(107, R.string.invalid_country_call_code);
        }
        return valid;
    }

    /**
     * Inclusive range of 5 to 15 characters: "1234" fails with 106, while "12345" and a
     * 15-character number pass. Every character counts, not only digits.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        boolean valid = true;
        int phoneNumberLength = phoneNumber.length();
        if (!(phoneNumberLength >= VerificationConstants.MIN_PHONE_NUMBER_LENGTH &&
                phoneNumberLength <= VerificationConstants.MAX_PHONE_NUMBER_LENGTH)) {
            valid = false;
            reportErrorCode(106, R.string.phone_number_length_invalid);
        }
        return valid;
    }

    protected void onInvoked(CoreInvokeResponse response) {
        updateState(20);
    }

    /**
     * Fills the shared request fields first, then the values that exist only after the core
     * invoke: its token and service URL.
     */
    private PhoneVerificationService.InvokeArgs prepareInvokeRequest(PhoneVerificationService.InvokeArgs request,
                                                                     CoreInvokeResponse response) {

        fillInvokeRequest(request);
        request.authorizationToken = response.authorizationToken;
        request.verificationMode = getVerificationType().mode;
        request.serviceUrl = response.serviceUrl;
        return request;
    }

    protected void onCodeRequested(InvokeResponse response, String token, String serviceUrl)
            throws VerificationException, InterruptedException {
        updateState(21);
    }

    protected void onResultReceived(CoreResultResponse response) {
        updateState(23);
    }

    /**
     * Makes one service call with no resend handling and hands its response to onCodeRequested;
     * CodeInputVerification overrides this to repeat the request.
     */
    protected void invoke(PhoneVerificationService.InvokeArgs request, CoreInvokeResponse response)
            throws VerificationException, InterruptedException {
        onCodeRequested(service.invoke(request),
                response.authorizationToken, response.serviceUrl);
    }

    /**
     * Short-circuits: the phone number is checked only after the base checks pass, and the country
     * code only after that, so at most one error is reported.
     */
    @Override
    protected boolean checkPrerequisites() {
        return super.checkPrerequisites() && isValidPhoneNumber(phoneNumber) && isValidCountryCode(countryCode);
    }

    /**
     * On an I/O or HTTP failure, switches retryPolicy to its next host and tries again, rethrowing
     * the last error when no host is left. A response that fails validation throws
     * VerificationException 161 straight out of the loop, because the catch does not cover it, so
     * the host is never changed for it.
     */
    private CoreInvokeResponse invokeWithRetry(PhoneVerificationService.CoreInvokeArgs request) throws VerificationException {
        CoreInvokeResponse response = null;
        Exception error;
        do {
            try {
                response = service.coreInvoke(request);
                //check requestId from core response
                if (response == null || !requestId.equals(response.requestId)
                        || StringUtils.isNullOrEmpty(response.serviceUrl)) {
                    throw new VerificationException(161,
                            R.string.invalid_response);
                }
                error = null;
            } catch (IOException | HttpRequestException e) {
                error = e;
            }
            if (error != null) {
                if (retryPolicy.hasNextHost()) {
                    retryPolicy.moveToNextHost();
                } else {
                    throw sneakyThrow(error);
                }
            }
        } while (error != null);
        return response;
    }


    @Override
    protected void doVerification() throws VerificationException, InterruptedException {
        // Has to come first: fillInvokeRequest and both response checks use this id.
        requestId = requestIdGenerator.generateRequestId();

        CoreInvokeResponse coreInvokeResponse = invokeWithRetry(fillInvokeRequest(new PhoneVerificationService.CoreInvokeArgs()));

        onInvoked(coreInvokeResponse);

        invoke(prepareInvokeRequest(new PhoneVerificationService.InvokeArgs(), coreInvokeResponse), coreInvokeResponse);

        // Reached only after invoke returns, that is, after the code step has finished.
        updateState(22);


        PhoneVerificationService.CoreResultArgs result = new PhoneVerificationService.CoreResultArgs();
        result.authorizationToken = coreInvokeResponse.authorizationToken;
        result.requestId = requestId;

        // Throws when every result attempt fails; onComplete is then not reached and
        // runVerification reports the error.
        onResultReceived(requestResult(result));

        onComplete();
    }

    /**
     * Writes the fields common to core and method invoke requests; prepareInvokeRequest passes an
     * InvokeArgs through here too.
     */
    private PhoneVerificationService.CoreInvokeArgs fillInvokeRequest(PhoneVerificationService.CoreInvokeArgs request) {
        request.mode = getVerificationType().mode;
        request.requestId = requestId;
        request.countryCode = countryCode;
        request.phoneNumber = phoneNumber;

        request.deviceId = host.getDeviceId();
        request.sessionInfo = host.getSessionInfo();
        request.line1Number = host.getLine1Number();
        request.clientName = clientInfo.getName();
        return request;
    }

    /**
     * Sets the complete state via super, then posts the success callback with this run's requestId
     * unless cancel interrupted the thread.
     */
    @Override
    protected void onComplete() {
        super.onComplete();
        if (!Thread.currentThread().isInterrupted()) {
            postToExecutor(new Runnable() {
                @Override
                public void run() {
                    resultListener.onSuccess(getVerificationType(), requestId);
                }
            });
        }
    }


    @Override
    protected M800VerificationType getVerificationType() {
        return verificationType;
    }

    // rethrows the given exception as it is, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Four immutable strings from the host, sent as sessionInfo each time a request is filled.
     */
    public static class VerificationInfo {
        private String homeMnc;
        private String homeMcc;
        private String currentMnc;
        private String currentMcc;

        public VerificationInfo(String homeMnc, String homeMcc, String currentMnc, String currentMcc) {
            this.homeMnc = homeMnc;
            this.homeMcc = homeMcc;
            this.currentMnc = currentMnc;
            this.currentMcc = currentMcc;
        }

        public String getHomeMnc() {
            return homeMnc;
        }

        public String getHomeMcc() {
            return homeMcc;
        }

        public String getCurrentMnc() {
            return currentMnc;
        }

        public String getCurrentMcc() {
            return currentMcc;
        }
    }

    /**
     * Only getLine1Number, getSessionInfo and getDeviceId are called in this class, each time
     * fillInvokeRequest runs.
     */
    public interface VerificationHost {
        String getLine1Number();

        VerificationInfo getSessionInfo();

        String getDeviceId();

        void addCallback(SuccessListener successListener);

        void removeCallback(SuccessListener successListener);

        boolean isDualSimReady();

        boolean isNetworkRoaming();

        boolean endCall();

        boolean isSimReady();

        boolean isInCall();

        boolean hasMobileNetwork();

        boolean isAutoDetecting();

        boolean canPlaceCall();

        void placeCall(String phoneNumber);

        void eraseFromCallLog(String number);

        void setAutoDetect(boolean autoDetect);

        boolean hasCallLogPermissions();
    }

    public interface SuccessListener {
        void onSuccess(PhoneState state, String requestId);
    }

    public enum PhoneState {
        IDLE,
        INCOMING,
        END,
        DIALED,
        OUTGOING
    }

}
