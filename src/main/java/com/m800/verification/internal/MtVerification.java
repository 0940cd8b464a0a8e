/*
 * Verifies a phone number by a call to the device, driven by call-state callbacks from the host.
 * checkPrerequisites adds a device check: phone permissions, SIM and mobile network. onInvoked
 * turns on auto-detect, registers this object as the host's listener and creates two one-shot
 * latches. onCodeRequested then blocks on those latches in turn. It waits for the incoming call,
 * tells the server about it, ends the call, waits for the end state and tells the server again.
 * onSuccess runs on the host's side and releases each latch as the matching state arrives.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.PhoneNumberInfoCallback;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.PhoneVerificationService;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.InvokeResponse;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MtVerification extends PhoneVerification implements PhoneVerification.SuccessListener {

    /**
     * Receives this verification so it can read its host and permission checker and report errors
     * through it.
     */
    private PhoneStateChecker phoneStateChecker = new PhoneStateChecker(this);
    /**
     * Each latch is created with a count of one in onInvoked and is null before that. Callbacks
     * that arrive earlier only record the state.
     */
    private CountDownLatch incomingCallLatch;
    private CountDownLatch endCallLatch;
    /**
     * Milliseconds since the epoch when the first INCOMING callback arrived. It is sent with the
     * call-end notification.
     */
    private long incomingCallTime;
    private String callerNumber;
    private PhoneState phoneState;

    public MtVerification(M800CountryCode countryCode, String phoneNumber, PhoneVerificationService verificationService, final VerificationHost verificationHost, ClientInfo clientInfo, M800VerificationConfiguration configuration, Dependencies dependencies, PhoneNumberInfoCallback callback) {
        super(M800VerificationType.MT, countryCode, phoneNumber, verificationService, verificationHost, clientInfo, configuration, dependencies, callback);
    }

    /**
     * Waits for the incoming PSTN call.
     *
     * @return true if no call arrives before the timeout
     * @throws InterruptedException
     */
    private boolean isIncomingCallTimedOut() throws InterruptedException {
        // await returns false when the timeout passes with the count still at one, so the negation
        // is true only on timeout.
        return !incomingCallLatch.await(configuration.getMtIncomingCallTimeout(),
                TimeUnit.MILLISECONDS);
    }

    private boolean isEndCallTimedOut() throws InterruptedException {
        // The end wait uses the same configured incoming-call timeout, not a separate value.
        return !endCallLatch.await(configuration.getMtIncomingCallTimeout(),
                TimeUnit.MILLISECONDS);
    }

    PhoneState runVerification() {
        // Returns the most recent state that onSuccess recorded, or null if no callback has
        // arrived yet.
        return phoneState;
    }

    @Override
    protected void reportError(int errorCode, String errorMessage) {
        super.reportError(errorCode, errorMessage);
    }

    @Override
    public void onSuccess(PhoneState phoneState, String phoneNumber) {
        this.phoneState = phoneState;
        // The getCount check makes only the first INCOMING after onInvoked count; repeated
        // INCOMING callbacks do not overwrite the caller number or time.
        if (phoneState == PhoneState.INCOMING && incomingCallLatch != null && incomingCallLatch.getCount() > 0) {
            incomingCallTime = new Date().getTime();
            callerNumber = phoneNumber;
            incomingCallLatch.countDown();
        } else if (phoneState == PhoneState.END && endCallLatch != null && endCallLatch.getCount() > 0) {
            // Auto-detect is switched off once the call has ended, undoing the setting made in
            // onInvoked.
            host.setAutoDetect(false);
            endCallLatch.countDown();
        }
    }

    @Override
    protected boolean checkPrerequisites() {
        boolean result = super.checkPrerequisites();
        // The device check runs only when the base checks pass, so at most one set of errors is
        // reported.
        return result ? phoneStateChecker.checkDeviceReady() : false;
    }

    @Override
    protected void onInvoked(CoreInvokeResponse response) {
        super.onInvoked(response);
        // The latches must exist before onCodeRequested waits on them; otherwise the await calls
        // would hit null.
        host.setAutoDetect(true);
        host.addCallback(this);
        incomingCallLatch = new CountDownLatch(1);
        endCallLatch = new CountDownLatch(1);
    }

    @Override
    protected void onCodeRequested(InvokeResponse response, final String token, final String serviceUrl) throws VerificationException, InterruptedException {
        super.onCodeRequested(response, token, serviceUrl);

        // Code 162 is reported when the server says no request is in progress, before any wait
        // begins.
        if (!response.requestInProcess) {
            throw new VerificationException(162, R.string.connection_error);
        }

        // Blocks the calling thread until onSuccess counts the latch down or the timeout passes. A
        // timeout fails with code 157.
        if (isIncomingCallTimedOut()) {
            throw new VerificationException(157, R.string.mt_call_timeout);
        }

        PhoneVerificationService.NotifyCallIncomingArgs notifyCallIncomingArgs = new PhoneVerificationService.NotifyCallIncomingArgs();
        notifyCallIncomingArgs.authorizationToken = token;
        notifyCallIncomingArgs.callCode = String.valueOf(countryCode.getCallCode());
        notifyCallIncomingArgs.callerNumber = callerNumber;
        notifyCallIncomingArgs.phoneNumber = phoneNumber;
        notifyCallIncomingArgs.requestId = response.requestId;
        notifyCallIncomingArgs.serviceUrl = serviceUrl;

        // A null reply counts as a connection failure with code 163.
        if (service.notifyCallIncoming(notifyCallIncomingArgs) == null) {
            throw new VerificationException(163, R.string.connection_error);
        }

        // The call is ended only after the server has been told it arrived; the code then waits
        // for the END callback.
        host.endCall();

        if (isEndCallTimedOut()) {
            throw new VerificationException(157, R.string.mt_call_timeout);
        }

        final PhoneVerificationService.NotifyCallEndArgs notifyCallEndArgs = new PhoneVerificationService.NotifyCallEndArgs();
        notifyCallEndArgs.authorizationToken = token;
        notifyCallEndArgs.callCode = String.valueOf(countryCode.getCallCode());
        notifyCallEndArgs.callerNumber = callerNumber;
        notifyCallEndArgs.phoneNumber = phoneNumber;
        notifyCallEndArgs.requestId = response.requestId;
        notifyCallEndArgs.serviceUrl = serviceUrl;
        notifyCallEndArgs.incomingCallTime = incomingCallTime;
        if (service.notifyCallEnd(notifyCallEndArgs) == null) {
            throw new VerificationException(163, R.string.connection_error);
        }
    }
}
