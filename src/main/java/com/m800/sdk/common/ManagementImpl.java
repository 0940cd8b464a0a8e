/*
 * Manages one user's account and server connection for the SDK, all through a single
 * ElvavoConnectMassMarket object. That object is built lazily under connectionLock by
 * getOrCreateMarket and torn down by disposeConnection; signup, connect, presence, identity,
 * device, push and carrier-settings calls all go through it. The signedUp flag gates most
 * operations: it is seeded from stored credentials at construction, raised by a successful signup
 * and lowered once by signout. The inner ConnectionListener and PushListener receive events from
 * the connection object and pass them to the registered SDK listener sets, mostly by posting to
 * the main thread. The managementCallback, which is the M800SDKImpl passed in, is told about
 * signout, allocation updates, SSO tokens and each new connection object.
 */
package com.m800.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800Device;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.credit.impl.M800CreditManagerImpl;
import com.m800.sdk.notification.M800PushNotification;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBUserIdentity;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUMSActiveDeviceListResponse;
import com.elvavo.management.messages.MUMSDevice;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.notification.DeviceRegistrationNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.VersionUpgradeNotificationListener;
import com.elvavo.notification.utils.ElvavoNotificationFactory;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most failures found before a request goes out reach the caller's callback rather than being
 * thrown. doSignup's redundant-signup error is delivered synchronously on the calling thread, the
 * other pre-send errors are posted to the main thread, and updatePushToken throws
 * IllegalArgumentException for an empty token or an unknown push type.
 */
public class ManagementImpl implements IM800Management
{
    /**
     * Implemented by the SDK object given to the constructor. Its methods are called from
     * different threads: onSignout on signout's caller, onSSOTokenUpdated on the connection's
     * callback thread, onElvavoConnectCreated while connectionLock is held, and onAllocationUpdate
     * both from the signup completion and, posted to the main thread, from
     * channelAllocationUpdated.
     */
    interface ManagementInternalCallback {
        void onSignout();
        void onAllocationUpdate();
        void onSSOTokenUpdated(String accessToken);
        void onElvavoConnectCreated(ElvavoConnectMassMarket connectMassMarket);
    }

    private final static String logTag = ManagementImpl.class.getSimpleName();
    /**
     * Package-private so other classes in the package can read it. Signout lowers it with
     * compareAndSet, so only one caller ever runs the teardown for a given signed-up session.
     */
    final AtomicBoolean signedUp; //signed up or not
    private final M800SDKImpl sdkImpl;
    private boolean unusedFlag;
    /**
     * Written by ConnectionListener on the connection's callback thread. It is raised only by
     * serviceCreated and lowered by every disconnect or creation-failure callback; isConnected
     * also checks the connection object's own state.
     */
    private boolean connected = false;
    /**
     * Used for the signup servers in place of sdkImpl.httpSignupHosts only while enableDebugHosts
     * is true, and only when getOrCreateMarket next builds a configuration.
     */
    private String[] debugHosts;
    private boolean enableDebugHosts;

    /**
     * Guards every read and write of connectMassMarket done through getMarket, clearMarket,
     * getOrCreateMarket and disposeConnection.
     */
    private final Object connectionLock;
    /**
     * Copy-on-write, so the main-thread dispatch loops can iterate while other threads add or
     * remove listeners without ConcurrentModificationException.
     */
    private final Set<M800ManagementConnectionListener> connectionListeners;
    /**
     * A plain HashSet, so every access is wrapped in synchronized(deviceListeners), including the
     * dispatch in handleDeviceRegistration.
     */
    private final Set<DeviceListener> deviceListeners;
    /**
     * One instance is attached to each new connection object and removed from it in
     * disposeConnection; reusing the same instance lets the removal match the earlier add.
     */
    private final ConnectionListener connectionListener;
    private final PushListener pushListener;
    /**
     * Null before the first getOrCreateMarket and again after disposeConnection. A non-null value
     * is what the operations below treat as "connected enough to send a request".
     */
    private ElvavoConnectMassMarket connectMassMarket;
    /**
     * Claimed by compareAndSet in doSignup and released in both the success and the error path of
     * the signup callback, so at most one signup request is in flight.
     */
    private AtomicBoolean signingUp;
    private ManagementInternalCallback managementCallback;
    private final Set<M800PushNotificationListener> pushNotificationListeners;
    private final Set<M800UserSignoutListener> userSignoutListeners;
    /**
     * Read and written only inside synchronized(this), so bindSystemUpdateListener always sees the
     * latest value set.
     */
    private SystemUpdateListener systemUpdateListener;


    /**
     * Reads the stored credentials, so a process restart with a saved user comes up already signed
     * up, and connect() works without a new signup.
     */
    ManagementImpl(final M800SDKImpl sdkImpl)
    {
        Log.d(logTag, "ManagementImpl");

        this.sdkImpl = sdkImpl;

        connectionLock = new Object();
        connectionListeners = new CopyOnWriteArraySet<>();
        deviceListeners = new HashSet<>();
        connectionListener = new ConnectionListener();
        pushListener = new PushListener();
        pushNotificationListeners = new CopyOnWriteArraySet<>();
        userSignoutListeners = new CopyOnWriteArraySet<>();

        ElvavoDatabase.System.FreshStartup.set(true);

        // All three stored values must be non-empty. For example, a stored name and token with an
        // empty password leave signedUp false, so connect() returns false until signup succeeds.
        signedUp = new AtomicBoolean(!TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUserName())
                                     && !TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUserPassword())
                                     && !TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUserToken()));

        this.signingUp = new AtomicBoolean(false);
        // The SDK object serves both as the owner of configuration values and as the internal
        // callback target.
        this.managementCallback = sdkImpl;


        /**
         * Listen for airplane mode and network changes; reconnect M800 when the network becomes connected
         */
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkStateListener networkStateListener = new NetworkStateListener();
        // Registered on the application context, so it fires independently of any activity. It
        // only acts when a connection object already exists (see NetworkStateListener).
        sdkImpl.getAppContext().registerReceiver(networkStateListener, filter);
    }

    @Override
    public void addUserSignoutListener(final M800UserSignoutListener userSignoutListener)
    {
        // Listeners are notified on the main thread after a successful signout; adding the same
        // listener twice has no effect.
        userSignoutListeners.add(userSignoutListener);
    }

    @Override
    public void removeUserSignoutListener(M800UserSignoutListener userSignoutListener)
    {
        userSignoutListeners.remove(userSignoutListener);
    }

    @Override
    public void addPushNotificationListener(@NonNull M800PushNotificationListener listener)
    {
        pushNotificationListeners.add(listener);
    }

    @Override
    public void removePushNotificationListener(@NonNull M800PushNotificationListener listener)
    {
        pushNotificationListeners.remove(listener);
    }

    @Override
    public void addConnectionListener(M800ManagementConnectionListener connectionListener)
    {
        // CopyOnWriteArraySet accepts null, so this check keeps a null entry out of the set, where
        // the dispatch loops would otherwise call a method on null.
        if (connectionListener != null) {
            this.connectionListeners.add(connectionListener);
        }
    }

    @Override
    public void removeConnectionListener(M800ManagementConnectionListener connectionListener)
    {
        if (connectionListener != null) {
            this.connectionListeners.remove(connectionListener);
        }
    }

    /**
     * Returns true only when a reconnect was scheduled on a background thread, which requires
     * signedUp. True does not mean the connection is up: listeners learn that through
     * onConnectedToM800.
     */
    @Override
    public boolean connect()
    {
        return connectWithNotification((ElvavoNotification) null);
    }

    /**
     * Stored for future configurations and applied at once to a live connection object, so it
     * takes effect without recreating the connection.
     */
    public void setDebugHosts(String[] hosts) {
        debugHosts = hosts;
        if (connectMassMarket != null) {
            connectMassMarket.setDebugHosts(hosts);
        }
    }

    /**
     * The flag also decides, at the next getOrCreateMarket configuration build, whether debugHosts
     * replace the SDK's signup servers.
     */
    public void setEnableDebugHosts(boolean enable) {
        enableDebugHosts = enable;
        if (connectMassMarket != null) {
            connectMassMarket.setEnableDebugHost(enable);
        }
    }

    /**
     * Returns false without doing anything when no user is signed up. A non-null notification
     * comes from a push: getOrCreateMarket hands it to the connection object and
     * keep-connected-in-background is switched on, while plain connect() leaves that setting as it
     * is.
     */
    private boolean connectWithNotification(@Nullable final ElvavoNotification notification) {
        boolean result = false;
        if (signedUp.get()) {
            ElvavoServiceExecutor.submitToBackgroundThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // reloadConfig is false, so an existing connection object keeps its current
                    // configuration.
                    ElvavoConnectMassMarket connectMassMarket = getOrCreateMarket(notification, false);
                    if (notification != null) {
                        connectMassMarket.setKeepConnectedInBackground(true);
                    }

                    connectMassMarket.reconnect(false);
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Asynchronous: the teardown runs later on a background thread, so isConnected may still
     * report true right after this returns.
     */
    @Override
    public void disconnect()
    {
        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                disposeConnection();
            }
        });
    }

    /**
     * Detaches the connection object under the lock first, so concurrent callers see null and the
     * next getOrCreateMarket builds a fresh one. Listener removal and dispose then run outside the
     * lock, so other threads waiting on connectionLock are not held up by the disposal. The
     * connected flag is not reset here; isConnected still reports false because getMarket returns
     * null.
     */
    private void disposeConnection() {
        Log.v(logTag, "<disconnect> start...");
        ElvavoConnectMassMarket connectMassMarket;
        synchronized (connectionLock)
        {
            connectMassMarket = getMarket();
            // clearMarket takes connectionLock again; Java monitors are reentrant, so the same
            // thread can re-enter without blocking.
            clearMarket();
        }

        if (connectMassMarket != null)
        {
            // The listeners are detached before dispose, so events from this now-detached object
            // no longer reach the SDK listeners.
            connectMassMarket.removeServiceListener(connectionListener);
            connectMassMarket.removeSystemNotificationListener(pushListener);
            connectMassMarket.dispose();
        }
        Log.v(logTag, "<disconnect> end");
    }


    @Override
    public boolean isConnected()
    {
        // All three conditions must hold. For example, after disposeConnection the connected flag
        // may still be true, but the null connection object makes this return false.
        ElvavoConnectMassMarket market = getMarket();
        return market != null && market.isConnected() && connected;
    }

    @Override
    public M800ManagementConnectionState getConnectionState()
    {
        return isConnected() ?
                M800ManagementConnectionState.M800ManagementConnectionConnected :
                M800ManagementConnectionState.M800ManagementConnectionDisconnected;
    }

    /**
     * Sends an unavailable presence on the current connection object; it does not check signedUp,
     * and it only logs when no connection object exists.
     */
    @Override
    public void goOffline()
    {
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (connectMassMarket == null)
        {
            Log.w(logTag, "User already disconnected, no need to send offline presence");
        }
        else
        {
            Log.d(logTag, "Try to send offline presence...");
            ElvavoPresence presence = new ElvavoPresence();
            presence.setType(ElvavoPresence.Type.unavailable);
            connectMassMarket.sendPresence(presence);
        }
    }

    @Override
    public void goOnline()
    {
        goOnline(null);
    }

    /**
     * Leaves the presence type at the ElvavoPresence default and carries mood as the status text;
     * goOnline() passes a null mood.
     */
    @Override
    public void goOnline(String mood)
    {
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (connectMassMarket == null)
        {
            Log.w(logTag, "Not connected! Cannot go online!");
        }
        else
        {
            Log.d(logTag, "Try to send online presence....");
            ElvavoPresence presence = new ElvavoPresence();
            presence.setStatus(mood);
            connectMassMarket.sendPresence(presence);
        }
    }

    /**
     * The token decides the validation mode. A null token gives PASSIVE with skipped true and a
     * null request id and token. A token whose source is M800VerificationSDK gives
     * VERIFICATION_SDK, and any other source gives EXT_VERIFICATION_SDK. A null identity is passed
     * on as null.
     */
    @Override
    public void signup(@Nullable M800UserIdentity identity, @Nullable M800ValidationToken token,
                       @Nullable M800Language language, final @Nullable M800ManagementCallback callback)
    {
        final boolean skipped;
        final MUMSUserIdentity userIdentity;
        final String minor;
        final ValidationType verificationType;
        final String requestId;

        Log.d(logTag, "Start to signup...");
        if (identity != null) {
            userIdentity = toMumsUserIdentity(identity);
        } else {
            userIdentity = null;
        }

        if (token != null) {
            requestId = token.getRequestId();
            minor = token.getToken();
            skipped = false;
            if (token.getSource() == M800ValidationToken.ValidationSource.M800VerificationSDK) {
                verificationType = ValidationType.VERIFICATION_SDK;
            } else {
                verificationType = ValidationType.EXT_VERIFICATION_SDK;
            }
        } else {
            requestId = minor = null;
            skipped = true;
            verificationType = ValidationType.PASSIVE;
        }

        doSignup(userIdentity, requestId, minor, verificationType, skipped, language, callback);
    }

    /**
     * Already signed up is checked first, and because of short-circuit evaluation signingUp is
     * then left untouched. Otherwise compareAndSet claims signingUp, so a second concurrent call
     * fails and gets the Redundant error, delivered synchronously on the calling thread.
     */
    private void doSignup(final MUMSUserIdentity userIdentity, final String requestId, final String verificationResponse,
                          final ValidationType verificationType, final boolean skipped, final M800Language language,
                          final @Nullable M800ManagementCallback callback)
    {
        if (signedUp.get() || !signingUp.compareAndSet(false, true))
        {
            if (callback != null)
            {
                callback.complete(false, new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(), "User has signed up or is signing up!"), null);
            }
        }
        else
        {
            // Runs on a background thread because the HTTP signup and the possible creation of the
            // connection object must stay off the caller's thread. Signup needs the connection
            // object even before any connect.
            ElvavoServiceExecutor.submitToBackgroundThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Signup creates the connection object if needed, since no prior connect is
                    // required.
                    ElvavoConnectMassMarket connectMassMarket = getOrCreateMarket(null, false);
                    connectMassMarket.signup(
                        userIdentity,
                        requestId,
                        verificationResponse,
                        verificationType,
                        skipped,
                        toLanguageCode(language),
                        new HttpCallback<MUMSUserSignupResponseV2>(callback)
                        {
                            // The ordering matters. signedUp is raised before signingUp is
                            // released, so a concurrent doSignup is rejected at every moment. The
                            // language and allocation update are recorded before super posts
                            // success to the caller. The response value itself is not passed on.
                            @Override
                            public void onComplete(final MUMSUserSignupResponseV2 accessToken)
                            {
                            	signedUp.set(true);
                                signingUp.set(false);
                                sdkImpl.getUserPreference().setLanguage(language);
                                managementCallback.onAllocationUpdate();
                                super.onComplete(accessToken);
                            }

                            @Override
                            public void onError(final long errorCode, MUMSHttpErrorResponse errorResponse)
                            {
                                // Only signingUp is released; signedUp stays false, so the caller
                                // can retry signup.
                                signingUp.set(false);
                                super.onError(errorCode, errorResponse);
                            }
                        },
                        false);
                }
            });
        }
    }

    /**
     * compareAndSet lets exactly one caller tear down, and a second call returns false. Unlike
     * disconnect, the connection is disposed synchronously on the caller's thread, and onSignout
     * also runs there. Only the SDK signout listeners are posted to the main thread.
     */
    @Override
    public boolean signout()
    {
        Log.d(logTag, "<signout> start...");

        if (signedUp.compareAndSet(true, false))
        {
            disposeConnection();
            managementCallback.onSignout();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (M800UserSignoutListener listener : userSignoutListeners) {
                        listener.onUserSignout();
                    }
                }
            });
            return true;
        }
        else
        {
            Log.d(logTag, "<signout> end");
            return false;
        }
    }

    /**
     * Always runs on a background thread and creates the connection object if none exists, so it
     * works before signup. The second argument given to the connection object is the negation of
     * forceRefresh.
     */
    @Override
    public void retrieveCarrierSettings(@NonNull final String carrier, final boolean forceRefresh,
                                        final @Nullable M800ManagementCallback callback)
    {
        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                ElvavoConnectMassMarket connectMassMarket = getOrCreateMarket(null, false);
                connectMassMarket.retrieveCarrierSettings(
                    carrier,
                    !forceRefresh,
                    new ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException>()
                    {
                        @Override
                        public void onComplete(M800CarrierSettings result)
                        {
                            Log.d(logTag, "<signupWithCarrier> signupWithCarrier");

                            Bundle bundle = new Bundle();
                            // Readers of the bundle must use this same key, the carrier-settings
                            // class's full name, to get the settings back.
                            bundle.putSerializable("com.elvavo.connect.carriersettings.M800CarrierSettings", result);

                            // The settings are stored on sdkImpl before the callback runs, so the
                            // callback can already read them there; once a user has signed up the
                            // configuration is fixed and they come in the bundle only.
                            if (!signedUp.get()) sdkImpl.setCarrierSettings(result);

                            if (callback != null) {
                                // Called directly on whatever thread delivers the result, not
                                // posted to the main thread as HttpCallback and IQCallbackWrapper
                                // do.
                                callback.complete(true, null, bundle);
                            }
                        }

                        @Override
                        public void onError(RetrieveCarrierSettingsException error)
                        {
                            Log.d(logTag, "<signupWithCarrier> exception");
                            // With no error response, or no error object in it, the code becomes
                            // -1. getErrorMessage then uses the description of
                            // ElvavoError.fromCode(-1) when the response is null, or
                            // HTTP_INVALID_RESPONSE_CONTENT when only the error object is missing.
                            int code = (int) getErrorCode(error.getErrorResponse());
                            String msg = getErrorMessage(code, error.getErrorResponse());
                            if (callback != null) {
                                callback.complete(false, new M800Error(code, msg), null);
                            }
                        }
                    }
                );
            }
        });
    }

    /**
     * The checks run in order: signed up, then a live connection object, then the send result. Any
     * non-NO_ERROR result from addIdentity is reported as IllegalState "Not connected!" whatever
     * the actual code was. The server's reply comes back through IQCallbackWrapper, and a null
     * callback gets nothing.
     */
    @Override
    public void addAdditionalIdentity(@NonNull final M800UserIdentity identity,
                                      @Nullable final String verificationRequestId,
                                      @Nullable final M800ManagementCallback callback)
    {
        M800Error userError = null;
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (!signedUp.get())
        {
            userError = new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(), "User has not signed up yet!");
        }
        else if (connectMassMarket == null)
        {
            userError = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
        }
        else
        {
            // A null or empty request id means no verification: PASSIVE mode with skipped set.
            // Otherwise VERIFICATION_SDK is used. The verification response argument is always
            // null here.
            boolean skipped = TextUtils.isEmpty(verificationRequestId);
            int rc = connectMassMarket.addIdentity(
                    toMumsUserIdentity(identity),
                    verificationRequestId,
                    null,
                    skipped ? ValidationType.PASSIVE : ValidationType.VERIFICATION_SDK,
                    skipped,
                    new IQCallbackWrapper(callback));

            if (rc != ElvavoError.NO_ERROR.code()) {
                userError = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
            }
        }

        // Only failures found before or during the send reach this point; the server's answer is
        // delivered separately by IQCallbackWrapper.
        if (userError != null)
        {
            final M800Error error = userError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (callback != null)
                    {
                        callback.complete(false, error, null);
                    }
                }
            });
        }
    }

    /**
     * Same gating and error mapping as addAdditionalIdentity: not signed up, no connection object,
     * or a failed send all end in an error posted to the main thread.
     */
    @Override
    public void removeAdditionIdentity(@NonNull final M800UserIdentity identity,
                                       @Nullable final M800ManagementCallback callback)
    {
        M800Error userError = null;
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (!signedUp.get())
        {
            userError = new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(), "User has not signed up yet!");
        }
        else if (connectMassMarket == null)
        {
            userError = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
        }
        else
        {
            int rc = connectMassMarket.removeIdentity(
                    toMumsUserIdentity(identity),
                    new IQCallbackWrapper(callback));

            if (rc != ElvavoError.NO_ERROR.code())
            {
                userError = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
            }
        }

        if (userError != null)
        {
            final M800Error error = userError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (callback != null)
                    {
                        callback.complete(false, error, null);
                    }
                }
            });
        }
    }

    /**
     * The identity type is sent as the IdentityType constant's name; for example, PhoneNumber
     * becomes the string "PHONE_NUMBER". The display name is attached as a profile attribute only
     * when it is non-empty.
     */
    private MUMSUserIdentity toMumsUserIdentity(M800UserIdentity identity) {
        MUMSUserIdentity userIdentity = new MUMSUserIdentity();
        userIdentity.setIdentifier(identity.getIdentifier());
        userIdentity.setIdentifierType(toIdentityType(identity.getType()).name());
        userIdentity.setCountryCode(identity.getCountryCode());

        String displayName = identity.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            userIdentity.setProfileAttributes(toProfileAttributes(displayName));
        }

        return userIdentity;
    }

    /**
     * Reads only the local database, with no network and no signedUp check. Each call returns a
     * new list, which is empty when nothing is stored.
     */
    @Override
    public List<M800UserIdentity> getUserIdentities()
    {
        List<M800UserIdentity> identities = new ArrayList<>();
        for (DBUserIdentity identity : ManagedObjectFactory.UserIdentity.getIdentities())
        {
            M800UserIdentity info = toM800UserIdentity(identity);
            identities.add(info);
        }

        return identities;
    }

    private M800UserIdentity toM800UserIdentity(DBUserIdentity identity) {
        return new M800UserIdentity(identity.getIdentifier(), identity.getCountryCode(),
                                    toM800IdentityType(identity.getType()));
    }

    /**
     * Only SDK and PHONE_NUMBER are mapped; a null type or any other constant yields null in the
     * returned identity.
     */
    private M800UserIdentity.Type toM800IdentityType(IdentityType type)
    {
        M800UserIdentity.Type result = null;
        if (type != null)
        {
            switch (type)
            {
                case SDK:
                    result = M800UserIdentity.Type.SourceNetwork;
                    break;

                case PHONE_NUMBER:
                    result = M800UserIdentity.Type.PhoneNumber;
                    break;
            }
        }

        return result;
    }

    /**
     * The inverse of toM800IdentityType; a null type or any unmatched constant yields null.
     */
    private IdentityType toIdentityType(M800UserIdentity.Type type)
    {
        IdentityType result = null;
        if (type != null)
        {
            switch (type)
            {
                case SourceNetwork:
                    result = IdentityType.SDK;
                    break;

                case PhoneNumber:
                    result = IdentityType.PHONE_NUMBER;
                    break;
            }
        }

        return result;
    }

    /**
     * Returns -1 when there is no response or no error object, so callers always get a code to
     * build an M800Error.
     */
    private long getErrorCode(MUMSHttpErrorResponse errorResponse) {
        return (errorResponse != null && errorResponse.getError() != null) ? errorResponse.getError().getCode() : -1;
    }

    /**
     * Picks the message in three cases: the server's own message when an error object is present,
     * HTTP_INVALID_RESPONSE_CONTENT when a response came without one, and the description of
     * ElvavoError.fromCode(code) when there was no response at all.
     */
    private String getErrorMessage(long code, MUMSHttpErrorResponse errorResponse) {
        final String msg;
        if (errorResponse != null) {
            if (errorResponse.getError() != null) {
                msg = errorResponse.getError().getMessage();
            } else {
                msg = ElvavoError.HTTP_INVALID_RESPONSE_CONTENT.getDescription();
            }
        } else {
            msg = ElvavoError.fromCode((int)code).getDescription();
        }
        return msg;
    }


    /**
     * Every outcome is delivered on the main thread. Precondition failures and a failed send go
     * through the final rc check. A reply without a parsable device list becomes INVALID_PACKET,
     * and a packet error carries its own code and message.
     */
    @Override
    public void getDeviceList(@NonNull final GetDeviceListCallback callback)
    {
        int rc;
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (!signedUp.get())
        {
            rc = ElvavoError.UNAUTHORIZED_USER.code();
        }
        else if (connectMassMarket == null)
        {
            rc = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else
        {
            // Captured before the request, so each returned device can be flagged as the current
            // device when its id matches.
            final String currentDeviceId = connectMassMarket.getCurrentDeviceId();
            rc = connectMassMarket.getDeviceList(new ElvavoIQCallback()
            {
                @Override
                public void complete(String packetId, ElvavoIQ response)
                {
                    // A reply that is not an ElvavoResponse, does not parse as a device list, or
                    // has a null device collection falls through to the INVALID_PACKET error
                    // below. An empty collection still succeeds with an empty list.
                    if (response instanceof ElvavoResponse)
                    {
                        MUMSActiveDeviceListResponse newResponse =
                                ((ElvavoResponse) response).getElvavoResponse(MUMSActiveDeviceListResponse.class);
                        if (newResponse != null)
                        {
                            Collection<MUMSDevice> collection = newResponse.getDevices();
                            if (collection != null)
                            {
                                final List<M800Device> devices = new ArrayList<>();
                                for (MUMSDevice device : collection)
                                {
                                    devices.add(toM800Device(device, currentDeviceId));
                                }

                                ElvavoServiceExecutor.postOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onSuccess(devices);
                                    }
                                });

                                // Stops here so the INVALID_PACKET error below is not also sent
                                // after success.
                                return;
                            }
                        }
                    }

                    ElvavoServiceExecutor.postOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onError(ElvavoError.INVALID_PACKET.code(),
                                             ElvavoError.INVALID_PACKET.getDescription());
                        }
                    });
                }

                @Override
                public void error(final ElvavoIQ response)
                {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Starts from INVALID_PACKET and replaces the code and message with
                            // the packet error's own values when the reply carries one.
                            ElvavoPacketError err = response.getPacketError();
                            int rc = ElvavoError.INVALID_PACKET.code();
                            String desc = ElvavoError.INVALID_PACKET.getDescription();
                            if (err != null)
                            {
                                rc = err.getCode();
                                desc = err.getMessage();
                            }
                            callback.onError(rc, desc);
                        }
                    });
                }
            });
        }

        // Covers both the precondition codes set above and a non-NO_ERROR result from sending the
        // request; the description comes from ElvavoError.fromCode.
        if (rc != ElvavoError.NO_ERROR.code())
        {
            final int errorCode = rc;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onError(errorCode, ElvavoError.fromCode(errorCode).getDescription());
                }
            });
        }
    }

    /**
     * A device is marked current only when currentDeviceId is non-null and equal to the device id;
     * handleDeviceRegistration passes null, so pushed devices are never marked current. An
     * unrecognised platform identifier is logged and leaves the platform unset, but the device is
     * still returned.
     */
    private M800Device toM800Device(MUMSDevice mumsDevice, String currentDeviceId)
    {

        M800Device device = new M800Device();
        String deviceID = mumsDevice.getId();
        device.setId(deviceID);
        device.setIsCurrentDevice(currentDeviceId != null && currentDeviceId.equals(deviceID));
        device.setApplicationIdentifier(mumsDevice.getApplicationIdentifier());
        device.setCity(mumsDevice.getCity());
        device.setCountry(mumsDevice.getCountry());
        device.setCountry(mumsDevice.getCountry());
        device.setDeviceModel(mumsDevice.getDevice_model());
        device.setIp(mumsDevice.getIp());
        device.setLastSeenTimestamp(mumsDevice.getLast_seen_timestamp());
        device.setOSVersion(mumsDevice.getOs_version());
        try
        {
            M800ApplicationPlatform platform =
                    M800ApplicationPlatform.fromIdentifier(mumsDevice.getPlatform());
            device.setApplicationPlatform(platform);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(logTag, "Invalid platform!", e);
        }
        return device;
    }

    /**
     * Same pattern as getDeviceList, except the callback may be null, and then any error is
     * dropped. Success and server errors arrive through IQCallbackWrapper.
     */
    @Override
    public void validateDeviceCode(@NonNull String deviceCode,
                                   @Nullable final M800ManagementCallback callback)
    {
        int rc;
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (!signedUp.get())
        {
            rc = ElvavoError.UNAUTHORIZED_USER.code();
        }
        else if (connectMassMarket == null)
        {
            rc = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else
        {
            rc = connectMassMarket.validateDeviceCode(deviceCode,
                                                      new IQCallbackWrapper(callback));
        }

        // The M800Error code here is the ElvavoError code, such as UNAUTHORIZED_USER or
        // NOT_CONNECTED_SERVER, not an M800ErrorCode ordinal.
        if (rc != ElvavoError.NO_ERROR.code() && callback != null)
        {
            final int errorCode = rc;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.complete(false,
                                      new M800Error(errorCode, ElvavoError.fromCode(errorCode).getDescription()), null);
                }
            });
        }
    }

    /**
     * Requires signup and a live connection object; the reply is mapped by IQCallbackWrapper, and
     * pre-send errors are posted only when a callback was given.
     */
    @Override
    public void kickDevice(@NonNull String deviceID, @Nullable final M800ManagementCallback callback)
    {
        int rc;
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (!signedUp.get())
        {
            rc = ElvavoError.UNAUTHORIZED_USER.code();
        }
        else if (connectMassMarket == null)
        {
            rc = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else
        {

            rc = connectMassMarket.kickDevice(deviceID, new IQCallbackWrapper(callback));
        }

        if (rc != ElvavoError.NO_ERROR.code() && callback != null)
        {
            final int errorCode = rc;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.complete(false,
                                      new M800Error(errorCode, ElvavoError.fromCode(errorCode).getDescription()), null);
                }
            });
        }
    }

    /**
     * exceptSelf is passed straight to the connection object; the gating and error reporting match
     * kickDevice.
     */
    @Override
    public void kickAllDevices(boolean exceptSelf,
                               @Nullable final M800ManagementCallback callback)
    {
        int rc;
        ElvavoConnectMassMarket connectMassMarket = getMarket();
        if (!signedUp.get())
        {
            rc = ElvavoError.UNAUTHORIZED_USER.code();
        }
        else if (connectMassMarket == null)
        {
            rc = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else
        {
            rc = connectMassMarket.kickAllDevices(exceptSelf,
                                                  new IQCallbackWrapper(callback));
        }

        if (rc != ElvavoError.NO_ERROR.code() && callback != null)
        {
            final int errorCode = rc;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.complete(false,
                                      new M800Error(errorCode,
                                                    ElvavoError.fromCode(errorCode).getDescription()), null);
                }
            });
        }
    }

    /**
     * Returns Set.add's result, so adding a listener that is already registered returns false.
     */
    @Override
    public boolean addDeviceListener(@NonNull DeviceListener deviceListener)
    {
        synchronized (deviceListeners)
        {
            return deviceListeners.add(deviceListener);
        }
    }

    @Override
    public boolean removeDeviceListener(@NonNull DeviceListener deviceListener)
    {
        synchronized (deviceListeners)
        {
            return deviceListeners.remove(deviceListener);
        }
    }

    /**
     * Returns true whenever the bundle parses into a notification, even for a signed-out user.
     * connectWithNotification then schedules nothing, and its false result is ignored here.
     */
    @Override
    public boolean handlePushNotification(@NonNull Bundle pushBundle)
    {
        Log.d(logTag, "<handlePushNotification> " + pushBundle);

        boolean result;
        ElvavoNotification notification = ElvavoNotificationFactory.newNotification(pushBundle);
        if (notification == null)
        {
            result = false;
        }
        else
        {
            connectWithNotification(notification);
            result = true;
        }

        return result;
    }

    /**
     * Argument checks throw before any work is done. Only a connection object is required, with no
     * signedUp check. The push type is sent as one of the strings "JPUSH", "GCM" or "MQTT".
     */
    @Override
    public void updatePushToken(@NonNull String token, @NonNull PushType pushType,
                                M800ManagementCallback callback)
    {
        Log.v(logTag, "<updatePushToken>");
        if (TextUtils.isEmpty(token))
        {
            throw new IllegalArgumentException("Invalid push token: " + token);
        }

        String tokenType;
        if (pushType == PushType.JPUSH)
        {
            tokenType = "JPUSH";
        }
        else if (pushType == PushType.GCM)
        {
            tokenType = "GCM";
        }
        else if (pushType == PushType.MQTT)
        {
            tokenType = "MQTT";
        }
        else
        {
            throw new IllegalArgumentException("Invalid push type: " + pushType);
        }

        int rc;
        ElvavoConnectMassMarket market = getMarket();
        if (market == null)
        {
            rc = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else
        {
            rc = market.updatePushToken(token, tokenType, new IQCallbackWrapper(callback));
        }

        if (rc != ElvavoError.NO_ERROR.code() && callback != null)
        {
            final int code = rc;
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.complete(false,
                                      new M800Error(code, ElvavoError.fromCode(code).getDescription()),
                                      null);
                }
            });
        }
    }



    /**
     * Reads the token stored for that push type in the local database; a null or unmatched type
     * returns null.
     */
    @Override
    public String getUploadedPushToken(PushType type)
    {
        String token = null;
        if (type == PushType.JPUSH)
        {
            token = ElvavoDatabase.System.JPUSHPushToken.value();
        }
        else if (type == PushType.GCM)
        {
            token = ElvavoDatabase.System.GCMPushToken.value();
        }
        else if (type == PushType.MQTT)
        {
            token = ElvavoDatabase.System.MQTTPushToken.value();
        }
        return token;
    }

    /**
     * Matches the error that serviceCreationFailed sends for STREAM_NO_AUTHORIZED: the
     * NotAuthorized ordinal as the code and the Connect domain name.
     */
    @Override
    public boolean needKickUserForError(M800Error m800Error)
    {
        return (m800Error != null &&
                m800Error.getCode() == M800Error.M800ErrorCode.NotAuthorized.ordinal() &&
                m800Error.getDomain().equals(M800Error.M800ErrorDomain.Connect.name()));
    }

    /**
     * Stores the listener under this object's lock and binds it to the current connection object
     * at once. Connection objects created later get it from getOrCreateMarket. Passing null clears
     * the binding.
     */
    @Override
    public void setSystemVersionUpdateListener(IM800Management.SystemUpdateListener listener) {
        synchronized (this) {
            systemUpdateListener = listener;
        }
        IElvavoConnect connect = getMarket();
        if (connect != null) {
            bindSystemUpdateListener(connect);
        }
    }

    /**
     * Takes a snapshot of the listener under the lock, so the wrapper keeps calling the listener
     * that was current at bind time; a later setSystemVersionUpdateListener replaces the binding.
     */
    private void bindSystemUpdateListener(@NonNull IElvavoConnect connect) {
        IM800Management.SystemUpdateListener listener;
        synchronized (this) {
            listener = systemUpdateListener;
        }
        if (listener == null) {
            connect.setVersionUpgradeNotificationListener(null);
        } else {
            connect.setVersionUpgradeNotificationListener(new VersionUpgradeNotificationListener() {
                @Override
                public void processUpgradeNotification(MUMSVersionUpgrade upgradeObject) {
                    // Copies the upgrade fields into the SDK notification on the connection's
                    // thread, then delivers it to the listener on the main thread.
                    final M800SystemUpdateNotificationImpl notification = new M800SystemUpdateNotificationImpl();
                    notification.setUpdateUrl(upgradeObject.getUpdateUrl());
                    notification.setCritical(upgradeObject.isCritical());
                    notification.setReleaseNotes(upgradeObject.getReleaseNotes());
                    notification.setMajor(upgradeObject.getMajor());
                    notification.setMinor(upgradeObject.getMinor());
                    notification.setPatch(upgradeObject.getPatch());

                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSystemUpdateReceived(notification);
                        }
                    });
                }
            });
        }
    }

    /**
     * A static call that needs only the application context, so it works with or without a
     * connection object.
     */
    @Override
    public void ignoreSystemVersionUpdate(int major, int minor, int patch) {
        ElvavoConnectImpl.ignoreVersionUpgrade(major, minor, patch, sdkImpl.getAppContext());
    }

    /**
     * Runs synchronously on the caller's thread under connectionLock. It creates the connection
     * object if none exists; otherwise it gives the existing one a freshly built configuration.
     */
    public void refreshConfiguration()
    {
        getOrCreateMarket(null, true);
    }

    /**
     * Built entirely from values stored in the local database. iceEnabled is the negation of the
     * stored VoipIceDisabled flag.
     */
    M800ProvisionInformation createProvisionInformation() {
        return new M800ProvisionInformation.Builder()
                .allocations(buildAllocations())
                .packetLossThreshold(ElvavoDatabase.System.VoipPacketLossThreshold.intValue())
                .iceSettings(ElvavoDatabase.System.iceSettings.value())
                .iceEnabled(!ElvavoDatabase.System.VoipIceDisabled.booleanValue(true))
                .audioProcessingFeatures(ElvavoDatabase.System.VoipAudioProcessingFeatures.value())
                .build();
    }

    /**
     * Orders the list by priority in enum declaration order, with SBC before SBC_PUSH within each
     * priority. A missing allocation, or one with an empty host, is logged and skipped. For
     * example, if Priority had two constants and every entry existed, the result would be four
     * entries: first priority SBC, first priority SBC_PUSH, then the same pair for the second
     * priority.
     */
    private List<M800Allocation> buildAllocations() {
        List<M800Allocation> allocations = new ArrayList<>();
        for (MUMSInstanceAllocation.Priority priority : MUMSInstanceAllocation.Priority.values()) {
            for (MUMSInstanceAllocation.Type type : new MUMSInstanceAllocation.Type[]{MUMSInstanceAllocation.Type.SBC,
                                                                                      MUMSInstanceAllocation.Type.SBC_PUSH}) {
                MUMSInstanceAllocation instanceAllocation =
                        ElvavoDatabase.System.getAllocatedResource(type, priority);
                if (instanceAllocation != null) {
                    if (TextUtils.isEmpty(instanceAllocation.getHost())) {
                        Log.w(logTag, "MUMSInstanceAllocation has null host! Type: " +
                                      type + "  Priority: " + priority);
                        continue;
                    }

                    M800Allocation.Builder allocationBuilder = new M800Allocation.Builder();
                    allocationBuilder.host(instanceAllocation.getHost());
                    try {
                        // The port is stored as a string. A null or non-numeric value makes
                        // parseInt throw NumberFormatException, and the port falls back to 5222.
                        int port = Integer.parseInt(instanceAllocation.getPort());
                        allocationBuilder.port(port);
                    } catch (NumberFormatException e) {
                        Log.e(logTag, "No port info for SBC host, use default 5222");
                        allocationBuilder.port(5222);
                    }
                    allocationBuilder.protocol(instanceAllocation.getProtocol());
                    allocationBuilder.type(instanceAllocation.getType());
                    // The priority name comes from the loop variable, not from the stored
                    // allocation.
                    allocationBuilder.priority(priority.name());
                    allocations.add(allocationBuilder.build());
                } else {
                    Log.e(logTag, "Cannot get MUMSInstanceAllocation! Type: " +
                                  type + "  Priority: " + priority);
                }
            }
        }
        return allocations;
    }

    /**
     * The result goes back to the connection object through PushListener. Call, missed-call,
     * answered, conference and Unkonwn types build an M800PushNotification for the push listeners.
     * BalanceInfo, friend requests, new joiners, device registrations and any other type are
     * handled here and return false without reaching those listeners.
     */
    private boolean dispatchPushNotification(ElvavoNotification notification)
    {
        boolean result = false;
        ElvavoPushNotificationType notificationType = notification.getNotificationType();
        switch (notificationType)
        {
            case IncomingCall:
            case IncomingCallSocial:
            case IncomingWidgetCall:
            {
                Log.d(logTag, "received incoming call notification");
                break;
            }

            case MissedCall:
            case MissedCallSocial:
            case MissedWidgetCall:
            {
                Log.d(logTag, "received missed call notification");
                break;
            }

            case AnsweredCall:
            case AnsweredCallSocial:
            {
                Log.d(logTag, "received answered call notification");
                break;
            }

            case CallTerminated:
            {
                Log.d(logTag, "received call terminated notification");
                break;
            }

            // Refreshes the credit listeners through the SDK's credit manager, which must be an
            // M800CreditManagerImpl for the cast to succeed.
            case BalanceInfo:
            {
                Log.d(logTag, "received credit info notification");

                ((M800CreditManagerImpl) sdkImpl.getCreditManager()).notifyCreditListeners();
                return false;
            }

            case IncomingFriendRequest:
            {
                Log.d(logTag, "received add friend request notification");
                return false;
            }

            case NewJoiner:
            {
                Log.d(logTag, "received new joiner request notification");
                // A new joiner starts a native address-book sync through the user manager.
                sdkImpl.getUserManager().startSyncNativeAddressBook(true);
                return false;
            }

            case DeviceRegistration:
            {
                // Device listeners are notified on the main thread; push listeners are not
                // involved.
                handleDeviceRegistration((DeviceRegistrationNotification) notification);
                return false;
            }

            case MissedConferenceCall:
            {
                Log.d(logTag, "received missed conference notification");
                break;
            }

            case TerminatedConferenceCall:
            {
                Log.d(logTag, "received conference terminated notification");
                break;
            }

            case Unkonwn:
            {
                break;
            }

            default:
            {
                return false;
            }
        }

        M800PushNotification m800Notification = new M800PushNotification();
        m800Notification.setType(notification.getType());
        m800Notification.setAttributes(notification.getNotificationAttributes());
        m800Notification.setBody(notification.genMessageBody());

        // With no registered listeners the method returns false.
        for (M800PushNotificationListener listener : pushNotificationListeners) {
            // The non-short-circuit |= calls every listener, and the result is true if any one of
            // them returns true.
            result |= listener.onPushNotification(m800Notification);
        }

        return result;
    }

    /**
     * Converts the device on the calling thread with no current-device id. On the main thread it
     * iterates a copy of the set, so a listener that removes itself during the callback does not
     * trigger ConcurrentModificationException. The lock is held throughout, so add and remove
     * calls from other threads wait.
     */
    private void handleDeviceRegistration(final DeviceRegistrationNotification notification)
    {
        final M800Device device = toM800Device(notification.getDevice(), null);
        ElvavoServiceExecutor.postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (deviceListeners)
                {
                    for (DeviceListener listener : new HashSet<>(deviceListeners))
                    {
                        listener.onDeviceSignup(device);
                    }
                }
            }
        });
    }

    /**
     * The whole method holds connectionLock, so concurrent callers never create two connection
     * objects. A configuration is built on every call but is used only when creating an object or
     * when reloadConfig is true.
     */
    private ElvavoConnectMassMarket getOrCreateMarket(@Nullable ElvavoNotification notification, boolean reloadConfig)
    {
        synchronized (connectionLock)
        {
            ElvavoConnectConfiguration config =
                    new ElvavoConnectConfiguration.Builder(sdkImpl.getAppContext())
                                                 .setApplicationKey(sdkImpl.applicationKey)
                                                 .setApplicationCarrier(sdkImpl.carrier)
                                                 .setApplicationIdentifier(sdkImpl.applicationIdentifier)
                                                 .setApplicationVersion(sdkImpl.applicationVersion)
                                                 .setApplicationPlatform(sdkImpl.applicationPlatform.getPlatformIdentifier())
                                                 .setDeveloperKey(sdkImpl.developerKey)
                                                 .setCapabilities(sdkImpl.capabilities)
                                                 .setCapSig(sdkImpl.capabilitiesSignature)
                                                 .setExpires(sdkImpl.expiration)
                                                 .setSlimEnabled(!Log.sEnabledDefaultAndroidLogger)
                                                 .setCaCert(sdkImpl.certificateForIM)
                                                 .setDefaultIMHosts(sdkImpl.defaultIMHosts)
                                                 .setHttpSignupServers(!enableDebugHosts ? sdkImpl.httpSignupHosts : debugHosts)
                                                 .setDisableRoster(sdkImpl.m800RosterDisabled)
                                                 .setDisableNativeContactSync(sdkImpl.nativeContactSyncDisabled)
                                                 .setEnableSavingCallLog(sdkImpl.savingCallLogEnabled)
                                                 .setEnableSavingConferenceCallLog(sdkImpl.savingConferenceCallLogEnabled)
                                                 .setEnableCountingUnreadControlMessage(sdkImpl.countingUnreadControlMessageEnabled)
                                                 .build();


            // The new object gets its connection, push and version-upgrade listeners before it is
            // published to the field and to sdkImpl. onElvavoConnectCreated then runs while the
            // lock is still held.
            if (connectMassMarket == null)
            {
                ElvavoConnectMassMarket massMarket =
                        new ElvavoConnectMassMarketImpl(config, sdkImpl.getDbModuleManager());
                massMarket.addServiceListener(connectionListener);
                massMarket.addSystemNotificationListener(pushListener);
                bindSystemUpdateListener(massMarket);
                connectMassMarket = massMarket;
                sdkImpl.setElvavoConnect(connectMassMarket);
                managementCallback.onElvavoConnectCreated(connectMassMarket);
            }
            else if (reloadConfig)
            {
                connectMassMarket.setConfiguration(config);
            }

            // Handled after creation or reconfiguration, so the push reaches an object that is
            // fully set up.
            if (notification != null)
            {
                connectMassMarket.handleElvavoNotification(notification);
            }

            return connectMassMarket;
        }
    }

    /*
     * Be aware that this method may return null because creating connect object is an asynchronous action.
     */
    public ElvavoConnectMassMarket getElvavoConnectMassMarket ()
    {
        return connectMassMarket;
    }

    /**
     * Clears both references that getOrCreateMarket set, this field and sdkImpl's, so the two stay
     * in step.
     */
    private void clearMarket()
    {
        synchronized (connectionLock)
        {
            connectMassMarket = null;
            sdkImpl.setElvavoConnect((ElvavoConnectMassMarket) null);
        }
    }

    /**
     * Returns a snapshot taken under the lock. Callers use it after the lock is released, so a
     * concurrent disposeConnection may detach it in the meantime.
     */
    private ElvavoConnectMassMarket getMarket()
    {
        ElvavoConnectMassMarket market;
        synchronized (connectionLock)
        {
            market = connectMassMarket;
        }

        return market;
    }


    /**
     * Updates the connected flag on the connection's callback thread and forwards events to the
     * SDK connection listeners on the main thread.
     */
    private class ConnectionListener implements IElvavoServiceListener
    {
        @Override
        public void serviceDisconnected()
        {
            // A plain disconnect is reported with the None code and an empty description.
            connected = false;

            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (M800ManagementConnectionListener listener : connectionListeners)
                    {
                        listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, ""));
                    }
                }
            });
        }

        @Override
        public void serviceDisconnectedOnError(final String description)
        {
            // The connection's description is passed on as the message, still with the None code.
            connected = false;

            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (connectionListeners)
                    {
                        for (M800ManagementConnectionListener listener : connectionListeners)
                        {
                            listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, description));
                        }
                    }
                }
            });
        }

        @Override
        public void reconnectingIn(int seconds)
        {

        }

        @Override
        public void reconnectionSuccessful()
        {
            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (connectionListeners)
                    {
                        for (M800ManagementConnectionListener listener : connectionListeners)
                        {
                            listener.onConnectedToM800();
                        }
                    }
                }
            });
        }

        @Override
        public void reconnectionFailed(String description)
        {
        }

        @Override
        public void serviceCreated(@NonNull String jid, @Nullable Date connectedDate,
                                   @Nullable String ssoToken)
        {
            // Raised before the main-thread post, so listeners running onConnectedToM800 already
            // see isConnected as true as long as the connection object is live.
            connected = true;

            ElvavoServiceExecutor.postOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (connectionListeners)
                    {
                        for (M800ManagementConnectionListener listener : connectionListeners)
                        {
                            listener.onConnectedToM800();
                        }
                    }
                }
            });
            // Called on the callback thread, not posted; the token may be null.
            managementCallback.onSSOTokenUpdated(ssoToken);
        }

        @Override
        public void serviceCreationFailed(ElvavoError e, String desc)
        {
            // Every creation failure lowers the flag, but only STREAM_NO_AUTHORIZED is reported to
            // listeners, with the error that needKickUserForError recognises. Other failures reach
            // no SDK listener.
            connected = false;
            if (e.equals(ElvavoError.STREAM_NO_AUTHORIZED))
            {
                ElvavoServiceExecutor.postOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (connectionListeners)
                        {
                            for (M800ManagementConnectionListener listener : connectionListeners)
                            {
                                listener.onDisconnectedFromM800(
                                    new M800Error(M800Error.M800ErrorCode.NotAuthorized.ordinal(), M800Error.M800ErrorDomain.Connect.name(),
                                                  "Not authorized user, please clear user data and sign-up again!"));
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void channelAllocationUpdated() {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Posted so the SDK's allocation handling runs on the main thread.
                    managementCallback.onAllocationUpdate();
                }
            });
        }
    }

    private class PushListener implements ElvavoPushNotificationListener
    {
        @Override
        public boolean processSystemNotification(ElvavoNotification notification)
        {
            // The boolean tells the connection object whether an SDK push listener handled the
            // notification.
            return dispatchPushNotification(notification);
        }
    }

    /**
     * The result value is ignored: success reports a null error and a null bundle. On error the
     * long code is cast to int, and getErrorMessage uses that code when the response is null.
     */
    private class HttpCallback<T> implements HttpRequestManager.Callback<T>
    {
        private M800ManagementCallback callback;

        private HttpCallback(M800ManagementCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onComplete(T result)
        {
            if (callback != null)
            {
                ElvavoServiceExecutor.postOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.complete(true, null, null);
                    }
                });
            }
        }

        @Override
        public void onError(final long errorCode, final MUMSHttpErrorResponse errorResponse)
        {
            if (callback != null)
            {
                ElvavoServiceExecutor.postOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String errorMessage = getErrorMessage(errorCode, errorResponse);
                        callback.complete(false,
                                          new M800Error((int) errorCode, errorMessage),
                                          null);
                    }
                });
            }
        }
    }

    /**
     * Success ignores the reply IQ's contents. On error, a packet without a packet error is
     * reported with the INVALID_PACKET code, the "Connect" domain and a null message.
     */
    private class IQCallbackWrapper implements ElvavoIQCallback
    {
        private final M800ManagementCallback callback;

        private IQCallbackWrapper(M800ManagementCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void complete(String packetId, ElvavoIQ iq)
        {
            if (callback != null)
            {
                ElvavoServiceExecutor.postOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.complete(true, null, null);
                    }
                });
            }
        }

        @Override
        public void error(final ElvavoIQ iq)
        {
            if (callback != null)
            {
                ElvavoServiceExecutor.postOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ElvavoPacketError err = iq.getPacketError();
                        int code = ElvavoError.INVALID_PACKET.code();
                        String domain = "Connect";
                        String msg = null;
                        if (err != null)
                        {
                            code = err.getCode();
                            domain = err.getDomain();
                            msg = err.getMessage();
                        }

                        callback.complete(false, new M800Error(code, domain, msg), null);
                    }
                });
            }
        }
    }

    /**
     * Returns a single display-name attribute keyed by the ProfileName key, or an empty list for
     * an empty name.
     */
    private Collection<MUMSAttribute> toProfileAttributes(String displayName)
    {
        List<MUMSAttribute> attributes = new ArrayList<>();

        if (!TextUtils.isEmpty(displayName)) {
            MUMSAttribute displayNameAttr = new MUMSAttribute();
            displayNameAttr.setName(ElvavoDatabase.UserProfile.ProfileName.key());
            displayNameAttr.setValue(displayName);
            attributes.add(displayNameAttr);
        }

        return attributes;
    }

    /**
     * Null and unlisted languages both map to "en". Simplified Chinese maps to "zh_cn", while
     * Traditional Chinese maps to "zh".
     */
    private String toLanguageCode(M800Language language)
    {
        if (language == null)
        {
            return "en";
        }

        switch (language)
        {
            case M800LanguageEnglish:
            {
                return "en";
            }

            case M800LanguageArabic:
            {
                return "ar";
            }

            case M800LanguageEspanol:
            {
                return "es";
            }

            case M800LanguageTraditionalChinese:
            {
                return "zh";
            }

            case M800LanguageSimplifiedChinese:
            {
                return "zh_cn";
            }

            case M800LanguageIndonesian:
            {
                return "id";
            }

            case M800LanguageVietnamese:
            {
                return "vi";
            }

            case M800LanguageJapanese:
            {
                return "ja";
            }

            case M800LanguageThai:
            {
                return "th";
            }

            case M800LanguageKorean:
            {
                return "ko";
            }

            case M800LanguageFrench:
            {
                return "fr";
            }

            default:
            {
                return "en";
            }
        }
    }

    /**
     * Airplane-mode broadcasts reach this receiver but are ignored. A connectivity change triggers
     * connect() only when the active network is connected and a connection object exists, so after
     * disconnect or signout nothing reconnects. connect() still requires signedUp.
     */
    private class NetworkStateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null
                        && info.getState() == NetworkInfo.State.CONNECTED
                        && getMarket() != null) {
                    Log.d(logTag, "Network connected, reconnect now.");
                    connect();
                }
            }
        }
    }
}
