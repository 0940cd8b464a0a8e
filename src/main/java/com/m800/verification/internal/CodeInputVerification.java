/*
 * Extends the phone flow with a step where the worker thread waits for the user to enter a
 * received code. invoke asks the service to send a code, then onCodeRequested blocks on codeLatch
 * until setCode or requestResend releases it or the configured timeout passes. An entered code is
 * checked with confirmTwoFactorMethod: a wrong code is reported and the wait starts again, while a
 * resend request makes onCodeRequested return so invoke's loop requests a new code. setCode and
 * requestResend share state with the waiting thread only through LOCK, the latch and the atomic
 * resend flag.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.VerificationCodeCallback;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.PhoneVerificationService;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.service.response.TwoFactorMethodConfirmationResponse;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class CodeInputVerification extends PhoneVerification {


    /**
     * Set by requestResend, read by both loops, and cleared at the start of each invoke pass so a
     * new code request starts without a pending resend.
     */
    private AtomicBoolean resendRequested = new AtomicBoolean(false);

    /**
     * Last code passed to setCode, read under LOCK when the confirmation request is built.
     */
    private String smsCode;
    /**
     * Replaced for every code request and before every code check. setCode and requestResend
     * release the current one.
     */
    private CountDownLatch codeLatch;
    private final Object LOCK = new Object();
    private VerificationCodeCallback codeListener;
    /**
     * Milliseconds to wait for each code entry; reread from configuration on every code request.
     */
    private int codeInputTimeout;

    private void storeCode(String code) {
        synchronized (LOCK) {
            smsCode = code;
        }
    }

    private String getCode() {
        synchronized (LOCK) {
            return smsCode;
        }
    }

    /**
     * True when the wait ran out before the latch was released; an interrupt from cancel
     * propagates as InterruptedException instead.
     */
    private boolean isCodeTimedOut() throws InterruptedException {
        return !codeLatch.await(codeInputTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Stores the code before releasing the latch, so the woken worker reads this code; a second
     * call before the worker renews the latch only replaces the stored code.
     */
    public void setCode(String code) {
        synchronized (LOCK) {
            storeCode(code);
            if (codeLatch != null && codeLatch.getCount() > 0) {
                codeLatch.countDown();
            }
        }
    }

    public CodeInputVerification(M800VerificationType type, M800CountryCode countryCode, String phoneNumber,
                                 PhoneVerificationService service, VerificationHost host,
                                 ClientInfo clientInfo, M800VerificationConfiguration configuration,
                                 Dependencies dependencies, VerificationCodeCallback listener) {
        super(type, countryCode, phoneNumber, service, host, clientInfo, configuration, dependencies, listener);
        this.codeListener = listener;
    }

    /**
     * Sets the flag before releasing the latch, so the woken worker sees it and leaves the code
     * loop.
     */
    public void requestResend() {
        resendRequested.set(true);
        logger.verbose("", "request resend");
        if (codeLatch != null && codeLatch.getCount() > 0) {
            codeLatch.countDown();
        }
    }

    /**
     * Repeats the code request until a pass ends without a resend. Each pass clears the flag, asks
     * the service to send a code, fails with 162 if the response has no result, then waits in
     * onCodeRequested. For example, one resend followed by a correct code gives two service.invoke
     * calls.
     */
    @Override
    protected void invoke(PhoneVerificationService.InvokeArgs request, CoreInvokeResponse coreInvokeResponse)
            throws VerificationException, InterruptedException {
        InvokeResponse response;
        request.language = Locale.getDefault().getLanguage();
        do {
            resendRequested.set(false);
            logger.verbose("", "invoke");
            response = service.invoke(request);
            if (!response.result)
                throw new VerificationException(162, R.string.invalid_response);
            onCodeRequested(response, coreInvokeResponse.authorizationToken, coreInvokeResponse.serviceUrl);
            logger.verbose("", "invoke resend? " + resendRequested);
        } while (resendRequested.get());
    }

    @Override
    protected void onCodeRequested(InvokeResponse response, String token, String serviceUrl)
            throws VerificationException, InterruptedException {
        super.onCodeRequested(response, token, serviceUrl);
        codeInputTimeout = configuration.getSmsIvrCodeInputTimeout();
        codeLatch = new CountDownLatch(1);
        if (response != null) {
            final int codeLength = response.codeLength;
            postToExecutor(new Runnable() {
                @Override
                public void run() {
                    codeListener.onWaitingToReceiveCode(codeLength);
                }
            });
        }
        boolean confirmed = false;
        // Each pass waits the full timeout again, so a wrong code followed by no input fails with
        // 158 only after a second complete wait.
        do {
            updateState(24);
            // A resend already flagged skips the wait, because it may have released a latch that
            // has since been replaced.
            if (!resendRequested.get() && isCodeTimedOut()) {
                throw new VerificationException(158, R.string.code_input_timeout);
            }
            // A resend was requested rather than a code entered. Return to invoke so
            // it sends a new one.
            if (resendRequested.get()) {
                break;
            }
            // A fresh latch before the code is read, so a code or resend that arrives while this
            // one is checked releases the next wait instead of the spent latch.
            codeLatch = new CountDownLatch(1);
            final PhoneVerificationService.TwoFactorConfirmArgs request = new PhoneVerificationService.TwoFactorConfirmArgs();
            request.authorizationToken = token;
            request.serviceUrl = serviceUrl;
            request.code = getCode();
            request.requestId = requestId;

            TwoFactorMethodConfirmationResponse confirmationResponse = service.confirmTwoFactorMethod(request);
            // A null response counts as a wrong code, so the user is told it was incorrect and the
            // loop waits for another.
            if (confirmationResponse != null && confirmationResponse.result) {
                confirmed = true;
            } else {
                postToExecutor(new Runnable() {
                    @Override
                    public void run() {
                        codeListener.onCodeCheckedIncorrect(request.code);
                    }
                });
            }
        } while (!confirmed);
    }
}
