/*
 * Runs mobile-originated verification. After the invoke step it fetches an access number from the
 * service, has the host place an outgoing call to that number and waits for the host to report the
 * dial. It then tells the service about the call-out, including the dial time. onInvoked registers
 * this object with the host as its SuccessListener and creates a one-shot latch, and onSuccess
 * releases that latch on a DIALED report. onCodeRequested blocks on the latch, so it relies on
 * onInvoked having run first. The access number is kept so it can be erased from the call log when
 * a result arrives or an error is reported.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.VerificationCallback;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.PhoneVerificationService;
import com.m800.verification.internal.service.response.AccessNumberResponse;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MoVerification extends PhoneVerification implements
        PhoneVerification.SuccessListener {

    /**
     * Last state the host passed to onSuccess; null until the first report.
     */
    private PhoneVerification.PhoneState phoneState;
    /**
     * Wall-clock milliseconds of the first DIALED report after the latch exists. It stays 0 if no
     * such report comes, and it is sent as the dial time either way.
     */
    private long dialedTime;
    /**
     * Set only in onCodeRequested once the number passes validation. Any call-log erase before
     * that point passes null.
     */
    private String accessNumber;
    /**
     * Created with a count of 1 in onInvoked and null until then. Counting it down once marks the
     * call as dialed.
     */
    private CountDownLatch dialedLatch;
    private PhoneStateChecker phoneStateChecker;

    public MoVerification(M800CountryCode countryCode,
                          String phoneNumber, PhoneVerificationService service, VerificationHost host, ClientInfo clientInfo,
                          M800VerificationConfiguration configuration, Dependencies dependencies,
                          VerificationCallback callback) {
        super(M800VerificationType.MO, countryCode,
                phoneNumber, service, host, clientInfo, configuration, dependencies, callback);

        // The checker is given this verification and is consulted in checkPrerequisites.
        phoneStateChecker = new PhoneStateChecker(this);
    }

    private static boolean isValidPhoneNumber(String phoneNumber) {
        // matches tests the whole string: five or more digits only. For example "12345" passes,
        // while "1234" and "+85212345" fail.
        return phoneNumber.matches("\\d{5,}");
    }

    // True when the call was not dialed within the configured MO outgoing timeout.
    private boolean isDialTimedOut() throws InterruptedException {
        // await returns true at once if onSuccess has already released the latch, so a DIALED
        // report that arrives before this wait still counts.
        return !dialedLatch.await(configuration.getMoOutGoingTimeout(), TimeUnit.MILLISECONDS);
    }

    PhoneVerification.PhoneState getPhoneState() {

        return phoneState;
    }

    @Override
    protected void reportError(int code, String message) {
        // Erasing is attempted only when call-log permission is held, then the base class reports
        // the error. accessNumber is still null if the failure happened before it was fetched.
        if (host.hasCallLogPermissions()) {
            host.eraseFromCallLog(accessNumber);
        }
        super.reportError(code, message);
    }

    @Override
    public void onSuccess(PhoneVerification.PhoneState state, String extra) {
        phoneState = state;

        // The state is recorded for every report, but only the first DIALED report after onInvoked
        // sets dialedTime. The getCount check stops later DIALED reports from overwriting it, and
        // the null check covers reports that arrive before the latch exists.
        if (state == PhoneState.DIALED && ((dialedLatch != null) && dialedLatch.getCount() > 0)) {
            dialedTime = new Date().getTime();
            dialedLatch.countDown();
        }
    }

    @Override
    protected void onInvoked(CoreInvokeResponse response) {
        // After base handling, auto-detect is turned on and this object is registered, so the
        // host's call-state reports reach onSuccess.
        super.onInvoked(response);

        host.setAutoDetect(true);
        host.addCallback(this);

        // A fresh latch is made for each invoke, so a dial from an earlier invoke cannot satisfy
        // this one.
        dialedLatch = new CountDownLatch(1);
    }

    @Override
    protected void onResultReceived(CoreResultResponse response) {
        super.onResultReceived(response);

        // Once a result arrives, the access number is removed from the call log when permission
        // allows.
        if (host.hasCallLogPermissions()) {
            host.eraseFromCallLog(accessNumber);
        }
    }

    @Override
    protected void onCodeRequested(InvokeResponse response, String token, String
            serviceUrl) throws VerificationException, InterruptedException {
        super.onCodeRequested(response, token, serviceUrl);

        // If the server has not accepted the request as in process, verification stops with code
        // 162 before any access number is fetched.
        if (!response.requestInProcess) {
            throw new VerificationException(162, R.string.connection_error);
        }

        PhoneVerificationService.AccessNumberArgs args = new PhoneVerificationService
                .AccessNumberArgs();
        AccessNumberResponse anRes;

        args.countryCode = countryCode.getCountryCode();
        // The roaming flag is taken from the host at request time.
        args.roaming = host.isNetworkRoaming();
        args.serviceUrl = serviceUrl;

        // Network and HTTP failures are mapped to the same code 151 as an empty response, so
        // callers cannot tell these cases apart by code.
        try {
            anRes = service.getAccessNumber(args);
        } catch (IOException | HttpRequestException e) {
            throw new VerificationException(151, R.string.cannot_get_access_number);
        }

        String accessNumber;

        // A null response or an empty number gives 151. A number that is present but not five or
        // more digits gives 167.
        if (anRes == null || StringUtils.isNullOrEmpty(anRes.accessNumber)) {
            throw new VerificationException(151, R.string.cannot_get_access_number);
        } else if (!isValidPhoneNumber(anRes.accessNumber)) {
            throw new VerificationException(167, R.string.invalid_access_number);
        }

        accessNumber = anRes.accessNumber;
        this.accessNumber = accessNumber;

        // Both checks fail with the same code 152: the host cannot place calls, or a call is
        // already active.
        if (!host.canPlaceCall()) {
            throw new VerificationException(152, R.string.cannot_make_mooutgoingcall);
        }
        if (host.isInCall()) {
            throw new VerificationException(152, R.string.cannot_make_mooutgoingcall);
        }

        // Waits up to the MO outgoing timeout. If the wait times out and no call is active, it
        // fails with 152. If the wait times out while a call is active, the call is ended and the
        // flow continues with dialedTime still 0.
        host.placeCall(accessNumber);
        if (isDialTimedOut()) {
            if (!host.isInCall()) {
                throw new VerificationException(152, R.string.cannot_make_mooutgoingcall);
            }
            host.endCall();
        }
        // Reached only when nothing above threw, whether the dial was confirmed or the call was
        // ended after a timeout.
        host.setAutoDetect(false);

        PhoneVerificationService.NotifyCallOutArgs callOutArgs = new PhoneVerificationService
                .NotifyCallOutArgs();
        callOutArgs.authorizationToken = token;
        // The country calling code is sent as a decimal string, for example 852 becomes "852".
        callOutArgs.callCode = String.valueOf(countryCode.getCallCode());
        callOutArgs.accessNumber = accessNumber;
        callOutArgs.phoneNumber = phoneNumber;
        callOutArgs.invokeRequestId = response.requestId;
        callOutArgs.serviceUrl = serviceUrl;
        callOutArgs.dialTime = dialedTime;
        // Only a null reply is treated as failure (165); the content of the reply is not checked
        // here.
        if (service.notifyCallOut(callOutArgs) == null) {
            throw new VerificationException(165, R.string.invalid_response);
        }
    }

    @Override
    protected boolean checkPrerequisites() {

        // Checks run in order, and the first failure stops the rest: base prerequisites, then
        // device readiness from PhoneStateChecker, then the dual-SIM check.
        if (!super.checkPrerequisites())
            return false;
        if (!phoneStateChecker.checkDeviceReady()) {
            return false;
        }
        // Fails with 104 when host.isDualSimReady() returns true.
        if (host.isDualSimReady()) {
            reportErrorCode(104, R.string.dual_sim_not_available);
            return false;
        }
        return true;
    }
}
