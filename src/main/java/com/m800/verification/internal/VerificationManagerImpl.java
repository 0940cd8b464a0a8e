/*
 * Implements the public verification manager. It allows at most one phone verification (IVR, MO,
 * MT or SMS) and one multi-device verification at a time, runs each on the background executor and
 * sends every result to registered callbacks through CallbackDispatcher. setDependencies copies
 * the collaborators into fields. initialize then builds the HostSelector, points both services at
 * it and bundles the shared pieces into the BaseVerification.Dependencies given to each
 * verification. setConfiguration must precede any start call and is refused while a phone
 * verification is active. After a background run ends, a runnable posted to the callback executor
 * clears the current reference only if it still points at that run.
 */
package com.m800.verification.internal;

import android.content.Context;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationManager;
import com.m800.verification.M800VerificationManagerCallback;
import com.m800.verification.M800VerificationType;
import com.m800.verification.MultiDeviceCode;
import com.m800.verification.PhoneNumberInfo;
import com.m800.verification.R;
import com.m800.verification.internal.PhoneVerification.VerificationHost;
import com.m800.verification.internal.BaseVerification.ClientInfo;
import com.m800.verification.internal.BaseVerification.ErrorMessages;
import com.m800.verification.internal.BaseVerification.NetworkChecker;
import com.m800.verification.internal.BaseVerification.PermissionChecker;
import com.m800.verification.internal.BaseVerification.RequestIdGenerator;
import com.m800.verification.internal.BaseVerification.StateListener;
import com.m800.verification.internal.callback.DeviceCodeCallback;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.service.MultiDeviceVerificationService;
import com.m800.verification.internal.service.PhoneVerificationService;
import com.m800.verification.internal.service.response.DeviceCodeValidateResponse;
import com.m800.verification.internal.util.ArgumentChecks;
import com.m800.verification.internal.util.ErrorHandler;
import com.m800.verification.internal.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class VerificationManagerImpl implements M800VerificationManager {

    private static final String TAG = VerificationManagerImpl.class.getSimpleName();

    /**
     * Message of the IllegalStateException thrown when a start method is called before
     * setConfiguration.
     */
    static final String CONFIG_NOT_SET_MESSAGE = "Verification configuration has to be set before starting verification";

    /**
     * Message of the IllegalStateException thrown by setConfiguration while a phone verification
     * is active.
     */
    static final String CONFIG_IN_PROGRESS_MESSAGE = "Verification configuration cannot be set when there's a verification in progress";

    private Executor executor;

    private Executor callbackExecutor;

    private PermissionChecker permissionChecker;

    private ErrorMessages errorMessages;

    /**
     * Given to every verification as its single callback, and also called directly by the manager,
     * so everything reaches all registered callbacks through one path.
     */
    private CallbackDispatcher callbackDispatcher;

    private PhoneNumberInfoLoader infoLoader;

    private VerificationHost verificationHost;

    private NetworkChecker networkChecker;

    private Logger logger;

    private ClientInfo clientInfo;

    private RequestIdGenerator requestIdGenerator;

    private HostSelector hostSelector;

    private HttpRequestManager requestManager;

    /**
     * Kept only so that shutdown can reach the container's shutdown.
     */
    private Dependencies dependencyContainer;

    /**
     * Null until setConfiguration; start methods check it before running anything.
     */
    private M800VerificationConfiguration configuration;

    private BaseVerification.Dependencies verificationDependencies;

    /**
     * Set by the loader listener on each successful load. A failed load leaves the previous value,
     * and it is null before any success.
     */
    private PhoneNumberInfo phoneNumberInfo;

    private ErrorHandler errorHandler;

    private PhoneVerificationService phoneVerificationService;

    private MultiDeviceVerificationService multiDeviceVerificationService;

    /**
     * Volatile because caller threads, abort methods and the clear runnable on the callback
     * executor all read and write it without locks.
     */
    private volatile PhoneVerification phoneVerification;

    /**
     * Volatile for the same reasons as phoneVerification.
     */
    private volatile MultiDeviceVerification multiDeviceVerification;

    /**
     * Package-level view of the manager's current verifications, its host selector and its
     * dependency swap.
     */
    interface VerificationState {

        HostSelector getHostSelector();

        void setPhoneVerification(PhoneVerification phoneVerification);

        void setDependencies(Dependencies dependencyContainer);

        void setMultiDeviceVerification(MultiDeviceVerification multiDeviceVerification);

        PhoneVerification getPhoneVerification();

        MultiDeviceVerification getMultiDeviceVerification();
    }

    /**
     * Reads and writes the outer fields directly. setDependencies here replaces only the copied
     * collaborators; the HostSelector, BaseVerification.Dependencies, dispatcher and loader
     * listener built in initialize stay as they are.
     */
    private class VerificationStateImpl implements VerificationState {

        @Override
        public HostSelector getHostSelector() {
            return hostSelector;
        }

        @Override
        public void setPhoneVerification(final PhoneVerification phoneVerification) {
            VerificationManagerImpl.this.phoneVerification = phoneVerification;
        }

        @Override
        public void setDependencies(final Dependencies dependencyContainer) {
            VerificationManagerImpl.this.setDependencies(dependencyContainer);
        }

        @Override
        public void setMultiDeviceVerification(final MultiDeviceVerification multiDeviceVerification) {
            VerificationManagerImpl.this.multiDeviceVerification = multiDeviceVerification;
        }

        @Override
        public PhoneVerification getPhoneVerification() {
            return phoneVerification;
        }

        @Override
        public MultiDeviceVerification getMultiDeviceVerification() {
            return multiDeviceVerification;
        }
    }

    /**
     * The source of every collaborator; DependencyContainer supplies the production set. shutdown
     * stops its background work.
     */
    public static interface Dependencies {

        PhoneNumberInfoLoader getPhoneNumberInfoLoader();

        PermissionChecker getPermissionChecker();

        ErrorMessages getErrorMessages();

        NetworkChecker getNetworkChecker();

        HttpRequestManager getRequestManager();

        PhoneVerificationService getPhoneVerificationService();

        VerificationHost getVerificationHost();

        ClientInfo getClientInfo();

        Executor getExecutor();

        Executor getCallbackExecutor();

        Logger getLogger();

        RequestIdGenerator getRequestIdGenerator();

        MultiDeviceVerificationService getMultiDeviceVerificationService();

        void shutdown();
    }

    /**
     * Extends the callback type so it can be passed to verifications as a single callback. Each
     * method relays the event to every registered callback in order, on the calling thread.
     */
    private static class CallbackDispatcher extends M800VerificationManagerCallback {

        private Logger logger;

        private abstract static class CallbackAction {

            abstract void dispatch(M800VerificationManagerCallback callback);
        }

        /**
         * CopyOnWriteArrayList lets callbacks be added or removed during a dispatch without
         * ConcurrentModificationException, because each loop iterates a snapshot. Adding the same
         * callback twice makes it fire twice.
         */
        private final List<M800VerificationManagerCallback> callbacks = new CopyOnWriteArrayList<M800VerificationManagerCallback>();

        public CallbackDispatcher(Logger logger) {
            this.logger = logger;
        }

        /**
         * An exception thrown by one callback propagates out of the loop, so the callbacks after
         * it are not called for that event.
         */
        private void dispatch(final CallbackAction callbackAction) {
            for (M800VerificationManagerCallback callback : callbacks) {
                callbackAction.dispatch(callback);
            }
        }

        void addCallback(M800VerificationManagerCallback callback) {
            callbacks.add(callback);
        }

        void removeCallback(M800VerificationManagerCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void onLoadPhoneNumberInfoSuccess(final PhoneNumberInfo phoneNumberInfo) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onLoadPhoneNumberInfoSuccess(phoneNumberInfo);
                }
            });
        }

        @Override
        public void onLoadPhoneNumberInfoFailed(final int errorCode, final String errorMessage) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onLoadPhoneNumberInfoFailed(errorCode, errorMessage);
                }
            });
        }

        @Override
        public void onSuccess(final M800VerificationType type, final String verifiedPhoneNumber) {
            logger.debug(TAG, "onSuccess:");
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onSuccess(type, verifiedPhoneNumber);
                }
            });
        }

        @Override
        public void onError(final M800VerificationType type, final int errCode, final String errorMessage) {
            logger.debug(TAG, "onError:" + errCode);
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onError(type, errCode, errorMessage);
                }
            });
        }

        @Override
        public void onWaitingToReceiveCode(final int timeout) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onWaitingToReceiveCode(timeout);
                }
            });
        }

        @Override
        public void onCodeCheckedIncorrect(final String remainingAttempts) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onCodeCheckedIncorrect(remainingAttempts);
                }
            });
        }

        @Override
        public void onDeviceCodeGenerated(final MultiDeviceCode code) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onDeviceCodeGenerated(code);
                }
            });
        }

        /**
         * Unlike the other relays, this one needs a return value. Every callback is asked and the
         * result is true if any returns true. For example, replies false, true, false give true
         * after all three run; with no callbacks the result is false.
         */
        @Override
        public boolean onDeviceCodeExpired(MultiDeviceCode previousCode) {
            boolean confirmed = false;

            for (M800VerificationManagerCallback callback : callbacks) {
                if (callback.onDeviceCodeExpired(previousCode)) {
                    confirmed = true;
                }
            }

            return confirmed;
        }

        @Override
        public void onSuccess(final MultiDeviceCode deviceCode, final String accountId, final String myself, final String
                session) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onSuccess(deviceCode, accountId, myself, session);
                }
            });
        }

        @Override
        public void onNewDeviceValidationFailure(final int errCode, final String errorMessage) {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onNewDeviceValidationFailure(errCode, errorMessage);
                }
            });
        }

        @Override
        public void onNewDeviceValidated() {
            dispatch(new CallbackAction() {

                @Override
                void dispatch(M800VerificationManagerCallback callback) {
                    callback.onNewDeviceValidated();
                }
            });
        }
    }

    /**
     * Clears the field only if it still holds the run this runnable was created for. For example,
     * if run A was aborted and run B started, A's runnable later finds B and leaves it in place.
     */
    private class ClearMultiDeviceRunnable implements Runnable {

        private MultiDeviceVerification multiDeviceVerification;

        public ClearMultiDeviceRunnable(MultiDeviceVerification multiDeviceVerification) {
            this.multiDeviceVerification = multiDeviceVerification;
        }

        @Override
        public void run() {
            if (VerificationManagerImpl.this.multiDeviceVerification == multiDeviceVerification) {
                VerificationManagerImpl.this.multiDeviceVerification = null;
            }
        }
    }

    /**
     * Identity check as in ClearMultiDeviceRunnable, so a newer phone verification is not cleared
     * by an older run's runnable.
     */
    private class ClearPhoneVerificationRunnable implements Runnable {

        private PhoneVerification phoneVerification;

        public ClearPhoneVerificationRunnable(PhoneVerification phoneVerification) {
            this.phoneVerification = phoneVerification;
        }

        @Override
        public void run() {
            if (VerificationManagerImpl.this.phoneVerification == phoneVerification) {
                VerificationManagerImpl.this.phoneVerification = null;
            }
        }
    }

    /**
     * The service URL is scheme + "://" + host, both read from string resources. No StateListener
     * is passed.
     */
    public VerificationManagerImpl(Context context, Logger logger) {
        Dependencies dependencies = new DependencyContainer(context, logger);
        initialize(dependencies.getErrorMessages().getErrorMessageByCode(R.string.m800_sdk_ivs_server_scheme) + "://" + dependencies
                .getErrorMessages().getLocalizedMessage("m800_sdk_service_ip"), dependencies, null);
    }

    /**
     * Lets package code supply its own URL, dependencies and state listener.
     */
    VerificationManagerImpl(String serviceUrl, Dependencies dependencies, StateListener
            stateListener) {
        initialize(serviceUrl, dependencies, stateListener);
    }

    /**
     * Looks up the message text inside the runnable, so resource resolution happens on the
     * callback executor.
     */
    private void reportErrorAsync(final M800VerificationType type, final int errCode, final int
            msgId) {
        runOnCallbackExecutor(new Runnable() {

            @Override
            public void run() {
                callbackDispatcher.onError(type, errCode, errorMessages.getErrorMessageByCode(msgId));
            }
        });
    }

    /**
     * Rejects a missing configuration, then rejects a second verification with the localized
     * in-progress message. The field is set on the calling thread before the run is queued, so
     * isPhoneVerificationInProgress reports true immediately.
     */
    private void startPhoneVerification(PhoneVerification phoneVerification) {
        if (configuration == null) {
            throw new IllegalStateException(CONFIG_NOT_SET_MESSAGE);
        }

        if (this.phoneVerification != null) {
            String retval = errorMessages.getErrorMessageByCode(R.string.verification_in_progress);
            throw new IllegalStateException(retval);
        }

        this.phoneVerification = phoneVerification;

        // Captures this exact instance, so that the clear step compares against the run it belongs
        // to and not against whatever the field holds later.
        final PhoneVerification phoneVerificationToClear = phoneVerification;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                // start runs on the pool thread, and the clear step is posted only after start
                // returns.
                phoneVerificationToClear.start();

                callbackExecutor.execute(new ClearPhoneVerificationRunnable(phoneVerificationToClear));
            }
        });
    }

    private void runOnCallbackExecutor(Runnable runnable) {
        callbackExecutor.execute(runnable);
    }

    /**
     * Only a CodeInputVerification accepts a code. When no verification is running the field is
     * null, instanceof is false, and the call throws.
     */
    private void confirmCode(String code) {
        if (phoneVerification instanceof CodeInputVerification) {
            ((CodeInputVerification) phoneVerification).setCode(code);
        } else {
            throw new IllegalStateException("You cannot confirm SMS/IVR code as there's no SMS/IVR verification in progress");
        }
    }

    /**
     * Order matters: the fields must be filled by setDependencies before anything below reads
     * them, and the HostSelector must exist before the services are pointed at it and it is
     * bundled into verificationDependencies.
     */
    private void initialize(String serviceUrl, Dependencies dependencies, StateListener
            stateListener) {
        setDependencies(dependencies);

        hostSelector = new HostSelector(serviceUrl);

        phoneVerificationService.setEndpointProvider(hostSelector);
        multiDeviceVerificationService.setEndpointProvider(hostSelector);

        verificationDependencies = new BaseVerification.Dependencies(
                permissionChecker, errorMessages, networkChecker, hostSelector, logger,
                requestIdGenerator, callbackExecutor, stateListener);

        callbackDispatcher = new CallbackDispatcher(logger);

        // On success the info is stored before it is relayed, so callbacks can call
        // getPhoneNumberInfo and see the new value.
        infoLoader.setListener(new DeviceCodeCallback() {

            @Override
            public void onLoadPhoneNumberInfoSuccess(final PhoneNumberInfo phoneNumberInfo) {
                VerificationManagerImpl.this.phoneNumberInfo = phoneNumberInfo;
                callbackDispatcher.onLoadPhoneNumberInfoSuccess(phoneNumberInfo);
            }

            @Override
            public void onLoadPhoneNumberInfoFailed(int errCode, String errMessage) {
                callbackDispatcher.onLoadPhoneNumberInfoFailed(errCode, errMessage);
            }
        });

        // Both report paths resolve to onNewDeviceValidationFailure on the callback executor;
        // validateDeviceCode gives this handler first chance at any exception.
        errorHandler = new ErrorHandler() {
            @Override
            public void reportErrorCode(final int errCode, final int errMessageId) {
                runOnCallbackExecutor(new Runnable() {

                    @Override
                    public void run() {
                        callbackDispatcher.onNewDeviceValidationFailure(errCode, errorMessages.getErrorMessageByCode(errMessageId));
                    }
                });
            }

            @Override
            public void reportErrorMessage(final int errCode, final String errMessage) {
                runOnCallbackExecutor(new Runnable() {

                    @Override
                    public void run() {
                        callbackDispatcher.onNewDeviceValidationFailure(errCode, errMessage);
                    }
                });
            }
        };
    }

    /**
     * The service call is synchronous and runs on the calling pool thread. Success requires a
     * non-null response whose success flag is true; anything else reports code 166.
     */
    private void validateNewDevice(String deviceCode, String accountId, String myself) {
        DeviceCodeValidateResponse response = multiDeviceVerificationService.validateCode(deviceCode,
                accountId, myself);
        if (response != null && response.success) {
            runOnCallbackExecutor(new Runnable() {

                @Override
                public void run() {
                    callbackDispatcher.onNewDeviceValidated();
                }
            });
        } else {
            runOnCallbackExecutor(new Runnable() {

                @Override
                public void run() {
                    callbackDispatcher.onNewDeviceValidationFailure(166, errorMessages.getErrorMessageByCode(R
                            .string.failed_validate_new_device));
                }
            });
        }
    }

    void shutdown() {
        dependencyContainer.shutdown();
    }

    /**
     * Copies each collaborator out of the container once; later changes in the container are not
     * seen until this is called again.
     */
    void setDependencies(Dependencies dependencyContainer) {
        this.dependencyContainer = dependencyContainer;

        infoLoader = dependencyContainer.getPhoneNumberInfoLoader();
        permissionChecker = dependencyContainer.getPermissionChecker();
        errorMessages = dependencyContainer.getErrorMessages();
        networkChecker = dependencyContainer.getNetworkChecker();
        phoneVerificationService = dependencyContainer.getPhoneVerificationService();
        clientInfo = dependencyContainer.getClientInfo();
        verificationHost = dependencyContainer.getVerificationHost();
        callbackExecutor = dependencyContainer.getCallbackExecutor();
        executor = dependencyContainer.getExecutor();
        logger = dependencyContainer.getLogger();
        requestIdGenerator = dependencyContainer.getRequestIdGenerator();
        requestManager = dependencyContainer.getRequestManager();
        multiDeviceVerificationService = dependencyContainer.getMultiDeviceVerificationService();
    }

    /**
     * Does nothing when no multi-device verification is running. Otherwise it cancels the run,
     * clears the field and reports error 600 with "<type> verification aborted" directly on the
     * calling thread. The aborted run's clear runnable later finds the field changed and leaves it
     * alone.
     */
    @Override
    public void abortMultiDeviceVerification() {
        if (multiDeviceVerification != null) {
            M800VerificationType type = multiDeviceVerification.getVerificationType();
            multiDeviceVerification.cancel();
            multiDeviceVerification = null;

            callbackDispatcher.onError(type, 600, type + " verification aborted");
        }
    }

    /**
     * Same flow as abortMultiDeviceVerification for the phone verification, so a new start is
     * allowed as soon as this returns.
     */
    @Override
    public void abortPhoneVerification() {
        if (phoneVerification != null) {
            M800VerificationType type = phoneVerification.getVerificationType();
            phoneVerification.cancel();
            phoneVerification = null;

            callbackDispatcher.onError(type, 600, type + " verification aborted");
        }
    }

    @Override
    public void addCallback(M800VerificationManagerCallback callback) {
        callbackDispatcher.addCallback(callback);
    }

    VerificationState createVerificationState() {
        return new VerificationStateImpl();
    }

    /**
     * Reflects only the phone verification and returns null when none is running; a running
     * multi-device verification is not reported here.
     */
    @Override
    public M800VerificationType getCurrentVerificationType() {
        M800VerificationType type = null;

        if (phoneVerification != null) {
            type = phoneVerification.getVerificationType();
        }

        return type;
    }

    @Override
    public PhoneNumberInfo getPhoneNumberInfo() {
        return phoneNumberInfo;
    }

    @Override
    public boolean isConfigured() {
        return this.configuration != null;
    }

    @Override
    public boolean isPhoneVerificationInProgress() {
        return phoneVerification != null;
    }

    /**
     * Results arrive through the listener installed in initialize, not through a return value.
     */
    @Override
    public void loadPhoneNumberInfo() {
        infoLoader.load();
    }

    @Override
    public void removeCallback(M800VerificationManagerCallback callback) {
        callbackDispatcher.removeCallback(callback);
    }

    @Override
    public void requestResendCode() {
        if (phoneVerification instanceof CodeInputVerification) {
            ((CodeInputVerification) phoneVerification).requestResend();
        } else {
            throw new IllegalStateException("You cannot request resend code as there's no SMS/IVR verification in progress");
        }
    }

    /**
     * Rejected while a phone verification is active, but not while a multi-device one runs.
     * Timeouts are changed only for values above zero, so 0 or a negative value keeps the current
     * ones, for example the 10000 and 30000 ms defaults.
     */
    @Override
    public void setConfiguration(M800VerificationConfiguration configuration) {
        ArgumentChecks.checkNotNull(configuration);

        if (this.phoneVerification != null) {
            throw new IllegalStateException(CONFIG_IN_PROGRESS_MESSAGE);
        }

        this.configuration = configuration;
        hostSelector.configure(configuration);

        if (configuration.getSocketTimeout() > 0) {
            requestManager.setReadTimeout(configuration.getSocketTimeout());
        }

        if (configuration.getConnectionTimeout() > 0) {
            requestManager.setConnectTimeout(configuration.getConnectionTimeout());
        }

        phoneVerificationService.setConfiguration(configuration);
        multiDeviceVerificationService.setConfiguration(configuration);
    }

    @Override
    public void startIvrVerification(M800CountryCode countryCode, String phoneNumber) {
        ArgumentChecks.checkNotNull(countryCode);
        ArgumentChecks.checkNotNull(phoneNumber);

        // The verification object is built before startPhoneVerification checks the configuration,
        // so with no configuration it is created and then dropped when that check throws.
        startPhoneVerification(new IvrVerification(countryCode,
                phoneNumber, phoneVerificationService, verificationHost, clientInfo,
                configuration, verificationDependencies, callbackDispatcher));
    }

    @Override
    public void startMoVerification(M800CountryCode countryCode, String phoneNumber) {
        ArgumentChecks.checkNotNull(countryCode);
        ArgumentChecks.checkNotNull(phoneNumber);

        startPhoneVerification(new MoVerification(countryCode, phoneNumber,
                phoneVerificationService, verificationHost, clientInfo, configuration,
                verificationDependencies, callbackDispatcher));
    }

    @Override
    public void startMtVerification(M800CountryCode countryCode, String phoneNumber) {
        ArgumentChecks.checkNotNull(countryCode);
        ArgumentChecks.checkNotNull(phoneNumber);

        startPhoneVerification(new MtVerification(countryCode, phoneNumber,
                phoneVerificationService, verificationHost, clientInfo, configuration,
                verificationDependencies, callbackDispatcher));
    }

    /**
     * If a multi-device run already exists it is not restarted. runVerification is called instead,
     * and a non-null code it returns is delivered again through onDeviceCodeGenerated on the
     * callback executor.
     */
    @Override
    public void startMultiDeviceCodeVerification() {
        if (configuration == null) {
            throw new IllegalStateException(CONFIG_NOT_SET_MESSAGE);
        }

        if (multiDeviceVerification != null) {
            final MultiDeviceCode existingCode = multiDeviceVerification.runVerification();
            if (existingCode != null) {
                runOnCallbackExecutor(new Runnable() {

                    @Override
                    public void run() {
                        callbackDispatcher.onDeviceCodeGenerated(existingCode);
                    }
                });
            }
        } else {
            multiDeviceVerification = new MultiDeviceVerification(
                    multiDeviceVerificationService, clientInfo, configuration, verificationDependencies,
                    callbackDispatcher);

            // Captured so that the clear step clears only this run, as in startPhoneVerification.
            final MultiDeviceVerification multiDeviceVerificationToClear = multiDeviceVerification;

            executor.execute(new Runnable() {

                @Override
                public void run() {
                    multiDeviceVerificationToClear.start();

                    callbackExecutor.execute(new ClearMultiDeviceRunnable(multiDeviceVerificationToClear));
                }
            });
        }
    }

    @Override
    public void startSmsVerification(M800CountryCode countryCode, String phoneNumber) {
        ArgumentChecks.checkNotNull(countryCode);
        ArgumentChecks.checkNotNull(phoneNumber);

        startPhoneVerification(new SmsVerification(countryCode, phoneNumber,
                phoneVerificationService, verificationHost, clientInfo, configuration,
                verificationDependencies, callbackDispatcher));
    }

    @Override
    public void validateDeviceCode(final String deviceCode, final String accountId, final String myself) {
        ArgumentChecks.checkNotEmpty(deviceCode);
        ArgumentChecks.checkNotEmpty(accountId);
        ArgumentChecks.checkNotEmpty(myself);

        // Validation runs on the pool thread and the method returns at once. The outcome arrives
        // as onNewDeviceValidated or onNewDeviceValidationFailure.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    validateNewDevice(deviceCode, accountId, myself);
                } catch (Exception e) {
                    // Exceptions the handler does not handle split two ways. RuntimeExceptions are
                    // logged and rethrown on the pool thread. Checked exceptions are reported as
                    // failure -1 with their message, directly on the pool thread rather than
                    // through the callback executor.
                    if (!errorHandler.handleException(e)) {
                        if (e instanceof RuntimeException) {
                            logger.error(TAG, null, e);
                            throw (RuntimeException) e;
                        } else {
                            callbackDispatcher.onNewDeviceValidationFailure(-1, e.getMessage());
                        }
                    }
                }
            }
        });
    }


    @Override
    public void verifyIvrCode(String code) {
        // SMS and IVR codes take the same path, so either method works for whichever code-input
        // verification is running.
        confirmCode(code);
    }

    @Override
    public void verifySmsCode(String code) {
        confirmCode(code);
    }
}
