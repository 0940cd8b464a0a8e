/*
 * Runs one verification attempt on the caller's thread and turns its outcome into state changes
 * and callbacks. start records the calling thread, runs checkPrerequisites, then runVerification,
 * which calls the subclass's doVerification and routes any failure to reportError or
 * reportErrorCode. Each state change goes through the synchronized updateState to the
 * StateListener, while error callbacks are posted through the injected Executor. cancel may be
 * called from another thread: it interrupts the thread recorded by start and sets the abort state,
 * and an interrupted thread gets no error callback. Collaborators arrive bundled in Dependencies
 * and are copied into fields by the constructor.
 */
package com.m800.verification.internal;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.ErrorCallback;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.util.ErrorHandler;
import com.m800.verification.internal.util.Logger;
import com.m800.verification.internal.util.StringUtils;

import java.io.InterruptedIOException;
import java.util.concurrent.Executor;

/**
 * Subclasses supply doVerification and getVerificationType; start, cancel and the error routing
 * stay here.
 */
abstract public class BaseVerification {
    private static final String PERMISSION_INTERNET = "android.permission.INTERNET";
    private static final String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";

    private static final String TAG = BaseVerification.class.getSimpleName();
    protected PermissionChecker permissionChecker;
    protected Logger logger;
    /**
     * Set by start to the thread running the verification, so a cancel from another thread can
     * interrupt it; null until start is called.
     */
    private Thread verificationThread;
    protected NetworkChecker networkChecker;
    protected ErrorMessages errorMessages;
    protected ErrorCallback errorListener;
    private ErrorHandler errorHandler;
    protected ClientInfo clientInfo;
    private Executor executor;
    private StateListener stateListener;
    protected HostSelector retryPolicy;
    protected M800VerificationConfiguration configuration;
    protected RequestIdGenerator requestIdGenerator;
    /**
     * Last value stored by updateState, starting at 0; updateState and getState share this
     * object's monitor to read and write it.
     */
    private int state = 0;

    /**
     * Sets state 2, then maps each failure of doVerification onto a callback. A
     * VerificationException becomes an error report, using its string resource when its message is
     * null or empty. Other exceptions are first offered to errorHandler, and only if it returns
     * false are they rethrown (runtime), logged (interrupts from cancel) or reported with code -1.
     */
    private void runVerification() throws InterruptedException {
        updateState(2);
        try {
            doVerification();
        } catch (VerificationException e) {
            logger.warn(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
            if (StringUtils.isNullOrEmpty(e.getMessage())) {
                reportErrorCode(e.getErrorCode(), e.getErrorMessageResource());
            } else {
                reportError(e.getErrorCode(), e.getMessage());
            }
        } catch (Exception e) {
            if (!errorHandler.handleException(e)) {
                if (e instanceof RuntimeException) {
                    logger.error(TAG, null, e);
                    // Rethrown to start's caller after logging, so a runtime failure the handler
                    // declines escapes start instead of reaching the error callback.
                    throw (RuntimeException) e;
                } else if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
                    //can be interrupted due to abort, ignore
                    logger.error(TAG, null, e);
                } else {
                    reportError(-1, e.getMessage());
                }
            }
        }
    }

    /**
     * Only changes state; stopping the running work relies on the interrupt that cancel sends
     * first.
     */
    private void abort() {
        updateState(12);
        logger.debug(TAG, "onAbort");
    }

    /**
     * Synchronized with getState so a state written on the verification thread is seen by getState
     * callers on other threads.
     */
    protected synchronized void updateState(int state) {
        if (stateListener != null) {
            logger.info(TAG, "[Verification State] " + state);
            this.state = state;
            stateListener.onStateChanged(state);
        }
    }

    /**
     * errorMessageId is a string resource id, so ErrorMessages is asked for the text of that
     * resource, not of the error code.
     */
    protected final void reportErrorCode(int errorCode, int errorMessageId) {
        reportError(errorCode, errorMessages.getErrorMessageByCode(errorMessageId));
    }

    /**
     * State 11 is set and logged every time, but the listener call is skipped when the current
     * thread is interrupted, as after a cancel from another thread. Otherwise the callback runs on
     * the injected executor rather than on the verification thread.
     */
    protected void reportError(final int errorCode, final String message) {
        updateState(11);
        logger.verbose(TAG, "errorCode:" + errorCode + ", errorMessage:" + message);
        if (!Thread.currentThread().isInterrupted()) {
            postToExecutor(new Runnable() {
                @Override
                public void run() {
                    errorListener.onError(getVerificationType(), errorCode, message);
                }
            });

        }
    }

    /**
     * Holds the client name that is copied into each core invoke request.
     */
    public static class ClientInfo {
        private String name;

        public ClientInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Bundles the collaborators that the constructor copies into fields; its private fields are
     * readable there because it is a nested class.
     */
    public static class Dependencies {
        private PermissionChecker permissionChecker;
        private ErrorMessages errorMessages;
        private NetworkChecker networkChecker;
        private Executor executor;

        private StateListener stateListener;
        private HostSelector retryPolicy;
        private Logger logger;

        private RequestIdGenerator requestIdGenerator;

        public Dependencies(PermissionChecker permissionChecker, ErrorMessages messages,
                            NetworkChecker checker, HostSelector retryPolicy,
                            Logger logger, RequestIdGenerator requestIdGenerator,
                            Executor executor, StateListener listener) {
            this.permissionChecker = permissionChecker;
            this.errorMessages = messages;
            this.networkChecker = checker;
            this.executor = executor;
            this.retryPolicy = retryPolicy;
            this.requestIdGenerator = requestIdGenerator;
            this.logger = logger;
            this.stateListener = listener;
        }

    }

    /**
     * Receives every value passed to updateState, on whichever thread called it: the verification
     * thread, or the cancelling thread for the abort state.
     */
    public interface StateListener {
        void onStateChanged(int state);
    }

    public interface PermissionChecker {
        boolean hasPermission(String permission);
    }

    public interface NetworkChecker {
        boolean isNetworkAvailable();
    }

    public interface ErrorMessages {
        String getErrorMessageByCode(int errorCode);

        String getLocalizedMessage(String key);
    }

    /**
     * Called once per doVerification; the id goes into each request and must equal the requestId
     * echoed in core responses.
     */
    public interface RequestIdGenerator {
        String generateRequestId();
    }

    public BaseVerification(ClientInfo clientInfo, M800VerificationConfiguration configuration, Dependencies dependencies, ErrorCallback listener) {
        this.permissionChecker = dependencies.permissionChecker;
        this.errorListener = listener;
        this.errorMessages = dependencies.errorMessages;
        this.networkChecker = dependencies.networkChecker;
        this.executor = dependencies.executor;
        this.clientInfo = clientInfo;
        this.retryPolicy = dependencies.retryPolicy;
        this.requestIdGenerator = dependencies.requestIdGenerator;
        this.stateListener = dependencies.stateListener;
        this.logger = dependencies.logger;
        this.configuration = configuration;

        // Routes the handler's reports back into this instance, so errors it recognises still set
        // state 11 and reach errorListener through the executor.
        this.errorHandler = new ErrorHandler() {
            @Override
            public void reportErrorCode(int errorCode, int errorMessageId) {
                BaseVerification.this.reportErrorCode(errorCode, errorMessageId);
            }

            @Override
            public void reportErrorMessage(int errorCode, String errorMessage) {
                BaseVerification.this.reportError(errorCode, errorMessage);
            }
        };
    }

    /**
     * Every callback of the verification classes is posted here, so the Executor decides which
     * thread callbacks run on.
     */
    protected void postToExecutor(Runnable update) {
        executor.execute(update);
    }

    protected abstract void doVerification() throws VerificationException, InterruptedException;

    /**
     * Runs synchronously: it returns only after the verification completes, fails or is
     * interrupted. When a prerequisite fails, its error has already been reported and nothing more
     * runs.
     */
    public void start() {
        verificationThread = Thread.currentThread();
        // A cancel() before the run began has already set state 12, and the run is skipped.
        if (getState() != 12 && checkPrerequisites()) {
            try {
                runVerification();
            } catch (InterruptedException e) {
                logger.debug(TAG, "Interrupted");
            }
        }
    }

    public void cancel() {
        // Calling from the verification thread itself, or before the run began, skips the
        // interrupt. State 12 is set either way.
        if (verificationThread != null && !(verificationThread == Thread.currentThread())) {
            verificationThread.interrupt();
        }
        abort();
    }

    /**
     * Checks in a fixed order and stops at the first failure, so only one error is reported:
     * network-state permission (131), internet permission (130), then network availability (101).
     */
    protected boolean checkPrerequisites() {
        updateState(1);
        if (!permissionChecker.hasPermission(PERMISSION_ACCESS_NETWORK_STATE)) {
            reportErrorCode(131,
                    R.string.missing_permission_access_network_state);
            return false;
        }
        if (!permissionChecker.hasPermission(PERMISSION_INTERNET)) {
            reportErrorCode(130,
                    R.string.missing_permission_internet);
            return false;
        }
        if (!networkChecker.isNetworkAvailable()) {
            reportErrorCode(101, R.string.no_network);
            return false;
        }
        return true;
    }

    /**
     * Sets state 10; PhoneVerification calls this last in doVerification and adds its success
     * callback.
     */
    protected void onComplete() {
        updateState(10);
    }

    public synchronized int getState() {
        return state;
    }

    abstract protected M800VerificationType getVerificationType();
}
