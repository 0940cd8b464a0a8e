/*
 * Links a new device by a code shown on screen and polls the server until another session
 * validates it. Each round requests a code, checks that the QR and verification parts are present
 * and posts the code to the callback. It then polls the validation status at the configured
 * interval until a reply arrives or the code's valid time passes. On expiry it asks the callback
 * whether to renew. A renewal starts a new round, while a refusal or no answer within one second
 * ends the run with no success callback. A validated identity is posted to the callback through
 * the executor.
 */
package com.m800.verification.internal;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.MultiDeviceCode;
import com.m800.verification.R;
import com.m800.verification.internal.callback.NewDeviceCallback;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.MultiDeviceVerificationService;
import com.m800.verification.internal.service.response.DeviceCodeGenerateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidationStatusResponse;
import com.m800.verification.internal.util.StringUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiDeviceVerification extends BaseVerification {

    /**
     * volatile because the executor runnables and runVerification may read it from other threads
     * than the one writing it.
     */
    private volatile MultiDeviceCode multiDeviceCode;
    private MultiDeviceVerificationService verificationService;
    private NewDeviceCallback callback;
    /**
     * Recreated each time a code expires, and counted down by the callback runnable once it has
     * answered.
     */
    private CountDownLatch validationLatch;

    public MultiDeviceVerification(MultiDeviceVerificationService verificationService, ClientInfo clientInfo,
                                   M800VerificationConfiguration configuration, Dependencies dependencies, NewDeviceCallback callback) {
        super(clientInfo, configuration, dependencies, callback);
        this.verificationService = verificationService;
        this.callback = callback;
    }

    private void notifySuccess(final MultiDeviceCode multiDeviceCode, final String verificationToken, final String countryCode, final String identifier) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(multiDeviceCode, verificationToken, countryCode, identifier);
            }
        });
    }

    public MultiDeviceCode runVerification() {
        return multiDeviceCode;
    }

    @Override
    protected void doVerification() throws VerificationException, InterruptedException {
        DeviceCodeGenerateResponse response;

        // Written by the executor's runnable and read by this thread. It steers both loops: true
        // restarts the outer loop with a new code.
        final AtomicBoolean renewed = new AtomicBoolean();

        ValidatedIdentity validatedIdentity = null;
        do {
            renewed.set(false);

            // Request a new device code
            response = verificationService.generateDeviceCode();

            // Validate response
            if (response == null ||
                    StringUtils.isNullOrEmpty(response.qrCode) ||
                    StringUtils.isNullOrEmpty(response.verificationCode)) {
                // Code 165 is reported when the reply or either code string is null or empty.
                throw new VerificationException(165, R.string.invalid_response);
            }

            // Compose a MultiDeviceCode
            multiDeviceCode = new MultiDeviceCode(response.qrCode, response.verificationCode);

            postToExecutor(new Runnable() {
                @Override
                public void run() {
                    callback.onDeviceCodeGenerated(multiDeviceCode);
                }
            });

            // Poll multi-device verification status
            long startTime, reqElapseTime;

            startTime = System.currentTimeMillis();
            // Ends when an identity arrives or the callback agrees to renew; in the second case
            // the outer loop requests a fresh code.
            while (validatedIdentity == null && !renewed.get()) {
                long requestStartTime = System.currentTimeMillis();
                DeviceCodeValidationStatusResponse statusResponse = verificationService.getValidationStatus(multiDeviceCode.getQrCode());

                // Any non-null status reply counts as validated; its token and identity are copied
                // out.
                if (statusResponse != null) {
                    validatedIdentity = new ValidatedIdentity(statusResponse.verificationToken, statusResponse.identity.countryCode, statusResponse.identity.identifier);
                    break;
                }

                // Until timed out
                if (System.currentTimeMillis() - startTime <= configuration.getMultiDeviceCodeValidTime()) {
                    // Wait if request is called too quickly
                    reqElapseTime = System.currentTimeMillis() - requestStartTime;
                    // For example, with a 2000 ms interval and a 300 ms request it sleeps 1700 ms.
                    // A 2500 ms request gives 0 and polls again at once.
                    long waitTime = configuration.getMultiDevicePollingValidateStatusInterval() - reqElapseTime;
                    Thread.sleep(Math.max(0, waitTime));
                    continue;
                }

                // Ask the callback whether the expired code should be renewed
                validationLatch = new CountDownLatch(1);
                postToExecutor(new Runnable() {
                    @Override
                    public void run() {
                        renewed.set(callback.onDeviceCodeExpired(multiDeviceCode));
                        validationLatch.countDown();
                    }
                });
                // Wait at most one second for the callback's answer
                long maximumWaitWhenExpire = 1000L;
                // The return value is ignored. If the callback has not answered within one second,
                // renewed is still false and the run ends below.
                validationLatch.await(maximumWaitWhenExpire, TimeUnit.MILLISECONDS);
                if (!renewed.get()) {
                    // Returns with no success or error callback when renewal is refused or not
                    // confirmed in time.
                    return;
                }
            }
        } while (renewed.get());

        // validatedIdentity is non-null here, because the outer loop ends only after the inner
        // loop broke out with an identity.
        notifySuccess(multiDeviceCode, validatedIdentity.verificationToken, validatedIdentity.countryCode, validatedIdentity.identifier);
    }

    @Override
    protected M800VerificationType getVerificationType() {
        return M800VerificationType.MULTI_DEVICE;
    }

    private static class ValidatedIdentity {
        String verificationToken;
        String countryCode;
        String identifier;

        public ValidatedIdentity(String verificationToken, String countryCode, String identifier) {
            this.verificationToken = verificationToken;
            this.countryCode = countryCode;
            this.identifier = identifier;
        }
    }
}
