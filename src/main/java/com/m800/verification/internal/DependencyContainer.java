/*
 * Builds the collaborators a VerificationManagerImpl needs and hands them out through the getters
 * of VerificationManagerImpl.Dependencies. The constructor wires everything from the application
 * context and the given logger, and each getter returns that same instance on every call.
 * Background work goes to one cached thread pool and callbacks go to a CallbackExecutor; shutdown
 * stops only the pool. The phone and multi-device services are given the same HttpRequestManager
 * and VerificationHelper, so timeouts set later on the request manager apply to both.
 */
package com.m800.verification.internal;

import android.content.Context;

import com.m800.verification.internal.PhoneVerification.VerificationHost;
import com.m800.verification.internal.BaseVerification.ClientInfo;
import com.m800.verification.internal.BaseVerification.ErrorMessages;
import com.m800.verification.internal.BaseVerification.NetworkChecker;
import com.m800.verification.internal.BaseVerification.PermissionChecker;
import com.m800.verification.internal.BaseVerification.RequestIdGenerator;
import com.m800.verification.internal.network.HttpRequestManagerImpl;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.service.MultiDeviceVerificationService;
import com.m800.verification.internal.service.MultiDeviceVerificationServiceImpl;
import com.m800.verification.internal.service.PhoneVerificationService;
import com.m800.verification.internal.service.PhoneVerificationServiceImpl;
import com.m800.verification.internal.service.VerificationHelper;
import com.m800.verification.internal.util.CallbackExecutor;
import com.m800.verification.internal.util.ContextNetworkChecker;
import com.m800.verification.internal.util.ContextPermissionChecker;
import com.m800.verification.internal.util.DeviceIdProvider;
import com.m800.verification.internal.util.Logger;
import com.m800.verification.internal.util.RequestIdGeneratorImpl;
import com.m800.verification.internal.util.RequestSigner;
import com.m800.verification.internal.util.StringResourceProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DependencyContainer implements VerificationManagerImpl.Dependencies {

    /**
     * Kept as ExecutorService, not Executor, so that shutdown can call shutdown on it; getExecutor
     * exposes it only as an Executor.
     */
    private ExecutorService executor;

    private Executor callbackExecutor;

    private PermissionChecker permissionChecker;

    private ErrorMessages errorMessages;

    private NetworkChecker networkChecker;

    private PhoneNumberInfoLoader infoLoader;

    private Logger logger;

    private PhoneVerificationService phoneVerificationService;

    private HttpRequestManager requestManager;

    private VerificationHost verificationHost;

    private ClientInfo clientInfo;

    private RequestIdGenerator requestIdGenerator;

    private MultiDeviceVerificationService multiDeviceVerificationService;

    DependencyContainer(Context context, Logger logger) {
        // Only the application context is passed on, so these long-lived objects do not keep a
        // reference to whatever shorter-lived Context the caller supplied.
        Context ctx = context.getApplicationContext();

        executor = Executors.newCachedThreadPool();
        callbackExecutor = new CallbackExecutor();
        // The loader receives both executors: the pool for its background work and the callback
        // executor for its results.
        infoLoader = new PhoneNumberInfoLoader(ctx, callbackExecutor, executor);
        permissionChecker = new ContextPermissionChecker(ctx, logger);
        errorMessages = new StringResourceProvider(ctx);
        networkChecker = new ContextNetworkChecker(ctx);

        // One DeviceIdProvider is shared by the VerificationHelper and M800TelephonyManager, so
        // both read device ids from the same source.
        DeviceIdProvider deviceIdProvider = new DeviceIdProvider(ctx, logger);
        // Default timeouts in milliseconds: 10 * 1000 = 10000 and 30 * 1000 = 30000.
        // VerificationManagerImpl.setConfiguration replaces them through setReadTimeout and
        // setConnectTimeout only when the configured values are above zero.
        requestManager = new HttpRequestManagerImpl(logger, 10 * 1000, 30 * 1000);
        VerificationHelper verificationHelper = new VerificationHelper(logger, deviceIdProvider);
        // Each service gets its own RequestSigner but shares the request manager and helper with
        // the multi-device service below.
        phoneVerificationService = new PhoneVerificationServiceImpl(requestManager,
                verificationHelper, new RequestSigner(logger));
        verificationHost = new M800TelephonyManager(ctx, logger, deviceIdProvider);
        clientInfo = new ClientInfo(ctx.getPackageName());
        // Assigned after the collaborators above have already received the logger parameter
        // directly, so getLogger returns that same instance.
        this.logger = logger;
        requestIdGenerator = new RequestIdGeneratorImpl();

        multiDeviceVerificationService = new MultiDeviceVerificationServiceImpl(requestManager,
                verificationHelper, new RequestSigner(logger));
    }

    @Override
    public PhoneNumberInfoLoader getPhoneNumberInfoLoader() {
        return infoLoader;
    }

    @Override
    public PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    @Override
    public ErrorMessages getErrorMessages() {
        return errorMessages;
    }

    @Override
    public NetworkChecker getNetworkChecker() {
        return networkChecker;
    }

    @Override
    public HttpRequestManager getRequestManager() {
        return requestManager;
    }

    @Override
    public PhoneVerificationService getPhoneVerificationService() {
        return phoneVerificationService;
    }

    @Override
    public VerificationHost getVerificationHost() {
        return verificationHost;
    }

    @Override
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public RequestIdGenerator getRequestIdGenerator() {
        return requestIdGenerator;
    }

    @Override
    public MultiDeviceVerificationService getMultiDeviceVerificationService() {
        return multiDeviceVerificationService;
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }
}
