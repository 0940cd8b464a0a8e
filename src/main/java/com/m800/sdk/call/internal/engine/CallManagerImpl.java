/*
 * Manages voice and video call sessions on top of a call engine, for calls the app places and for
 * calls that arrive as push notifications. Outgoing requests pass a chain of checks, then wait for
 * the needed runtime permissions, then wait for the engine to reach STARTED before a
 * CallRequestTask creates, caches and dials the session. Push bundles are routed to one of four
 * handlers, which start, suppress, terminate or record a call in the shared session cache and the
 * recent-call map. The engine configuration is built from the SDK's provisioning data, and on
 * sign-out, provisioning changes or SSO token changes it is cleared or rebuilt, restarting the
 * engine as needed. Listener callbacks are mostly posted to the injected executor, and
 * constructing the object is not enough: initialize() must run afterwards, as create() does.
 */
package com.m800.sdk.call.internal.engine;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.client.ClientFactory;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800IncomingCallCustomHeadersAdapter;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.call.internal.CallEngineUser;
import com.m800.sdk.call.internal.CallManager;
import com.m800.sdk.call.internal.CallSessionCache;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.CallSessionWrapper;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.CallEnvironment;
import com.m800.sdk.call.internal.ClientProvider;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.M800SDKCallInternal;
import com.m800.sdk.call.internal.PendingCallParser;
import com.m800.sdk.call.internal.media.AudioController;
import com.m800.sdk.call.internal.media.CachedSurfaceProvider;
import com.m800.sdk.call.internal.media.ControllerFactory;
import com.m800.sdk.call.internal.media.HeadsetMonitor;
import com.m800.sdk.call.internal.media.MediaFactory;
import com.m800.sdk.call.internal.media.VideoCameraController;
import com.m800.sdk.call.internal.media.VideoController;
import com.m800.sdk.call.internal.util.AlertController;
import com.m800.sdk.call.internal.util.NetworkMonitor;
import com.m800.sdk.call.internal.util.PlatformHelper;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;
import com.m800.sdk.common.M800Allocation;
import com.m800.sdk.common.M800ProvisionInformation;
import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.common.M800SDKInternalAccessor;
import com.m800.sdk.common.M800SDKInternalListener;
import com.m800.sdk.notification.M800PushNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves as session-state manager, internal call API, headset listener and call
 * manager at once, so the engine callbacks, the push listener and the phone-state listener all
 * share its fields.
 */
public class CallManagerImpl implements CallSessionStateManager, M800SDKCallInternal, HeadsetMonitor.HeadsetListener,
        CallManager {
    private static final String TAG = CallManagerImpl.class.getSimpleName();

    /**
     * Capacity handed to the CallSessionCache that create() builds.
     */
    private static final int MAX_CALL_COUNT = 20;

    /**
     * Joined with "." and a call id to form the key each CallSessionListener passes to
     * setKeepConnectedInBackground, so every session requests and releases its own background
     * connection.
     */
    private static final String SESSION_KEY_PREFIX = "com.m800.sdk.call.internal.impl.M800CallManagerImpl.CALL_SESSION";

    private static final String CAMERA_PERMISSION_HINT = "Have you added android.permission.CAMERA " +
            "and android.permission.RECORD_AUDIO permissions in your app manifest?";

    static final String NOTIFICATION_DELAY_KEY = "com.elvavo.notification.delay";

    private static final String MISSING_CONFIG_MESSAGE = "missing call configuration.";

    private static final String UNKNOWN_FAILURE_MESSAGE = "failed to create incoming call session for unknown reason.";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int; IncomingCallHandler uses it as
     * the window for treating a repeated push as a duplicate.
     */
    private static final int ONE_DAY_MS = 24 * 60 * 60 * 1000;
    /**
     * 60,000 ms, the window in which a call id recorded by PendingCallHandler suppresses a later
     * incoming push for that id.
     */
    private static final int ONE_MINUTE_MS = 60 * 1000;

    /**
     * Bundle keys are read with the long name first and the one-letter name only as the default
     * value, so a bundle carrying both uses the long key.
     */
    static final String CALL_ID_KEY = "callId";
    static final String FALLBACK_CALL_ID_KEY = "c";

    static final String CALLER_KEY = "caller";
    static final String FALLBACK_CALLER_KEY = "f";

    /**
     * Also serves as the lock object in applyConfiguration and isEngineReady, so setting and
     * clearing the configuration cannot interleave.
     */
    private final AtomicBoolean engineConfigured = new AtomicBoolean(false);

    private AbstractLogger logger;
    private Executor executor;
    private M800CallConfiguration callConfiguration;
    private M800CallEngineConfiguration engineConfiguration;
    private CallEngine callEngine;

    /**
     * Id of the session treated as current; cacheSession sets it, and getCurrentCallSession or
     * removeSession clear it when that session ends or is removed.
     */
    private String currentCallId;
    private final CallSessionCache sessionCache;

    private M800SDKInternal sdkInternal;
    private Context context;

    private NetworkMonitor provisionHelper;

    private PendingCallParser pushParser;
    private M800IncomingCallCustomHeadersAdapter customHeadersAdapter;
    /**
     * Four handler instances, each with its own rule for a push; dispatch picks one by the first
     * matching push flag.
     */
    private PushHandler incomingHandler;
    private PushHandler pendingHandler;
    private PushHandler missedHandler;
    private PushHandler terminateHandler;

    /**
     * Copy-on-write so a listener can be added or removed while a notification loop is iterating.
     */
    private Set<M800CallEngineStateListener> stateListeners = new CopyOnWriteArraySet<M800CallEngineStateListener>();

    /**
     * Work deferred either until the engine reaches STARTED or until the missing permissions are
     * granted; only one is kept, and a newer one replaces it.
     */
    private Runnable pendingRunnable;
    /**
     * The call that is waiting for permissions; dispatchPendingCall compares against it so that
     * listeners are told about missing permissions only once per distinct call.
     */
    private M800PendingCallInfo pendingCallInfo;

    private ControllerFactory callEngineFactory;
    private MediaFactory mediaFactory;
    private AudioController audioController;
    private VideoCameraController callInitiator;

    private PhoneStateHandler phoneStateHandler;
    private AlertController audioRouteController;
    private File ringtoneFile;
    /**
     * Both flags are read only by startAudioControls when an incoming-call alert starts.
     */
    private boolean ringtoneEnabled = true;
    private boolean vibrationEnabled = true;

    private final DefaultCallEngineUser defaultCallEngineUser = new DefaultCallEngineUser();

    /**
     * Starts as the default user; setCallEngineUser can install another, and isCallEngineUserBusy
     * switches back to the default once that user's call is no longer alive.
     */
    private CallEngineUser callEngineUser = defaultCallEngineUser;
    /**
     * Push call id of the incoming call from a reconciliation this side won; MissedCallHandler
     * compares it with a missed-call id.
     */
    private String pushCallId;
    private final Set<M800CallListener> callListeners = new CopyOnWriteArraySet<M800CallListener>();

    private CallEnvironment telephonyHelper;

    /**
     * Call id to wall-clock millis, written by PendingCallHandler when no session exists yet and
     * consumed (removed) by IncomingCallHandler and MissedCallHandler.
     */
    private final Map<String, Long> recentCallTimes;

    /**
     * Gives package code read-only access to the manager's engineConfigured flag.
     */
    static class ConfigurationState {
        private CallManagerImpl manager;

        ConfigurationState(CallManagerImpl manager) {
            this.manager = manager;
        }

        boolean isConfigured() {
            return manager.engineConfigured.get();
        }
    }

    /**
     * Constructor takes every collaborator so it can be replaced; it creates the audio and
     * video-camera controllers from the factory and makes this object the headset listener, but
     * registers no engine, phone or SDK listeners, which initialize() must still do.
     */
    CallManagerImpl(Context context, M800CallConfiguration configuration, M800Audio audioFacade,
                    CallSessionCache sessionCache, AbstractLogger logger, CallEngine callEngine,
                    CallEnvironment telephonyHelper, PendingCallParser parser, ControllerFactory controllerFactory,
                    M800SDKInternalAccessor sdkInternalAccessor, Executor executor, HeadsetMonitor headsetMonitor,
                    MediaFactory mediaFactory, NetworkMonitor provisionHelper, AlertController audioRouteController) {

        Preconditions.checkNotNull(configuration);

        this.callConfiguration = configuration;
        // The call configuration goes to the engine right away, before any engine configuration
        // exists.
        callEngine.setCallConfiguration(configuration);
        this.logger = logger;
        this.provisionHelper = provisionHelper;
        this.audioRouteController = audioRouteController;
        this.telephonyHelper = telephonyHelper;
        this.pushParser = parser;
        this.callEngineFactory = controllerFactory;
        this.mediaFactory = mediaFactory;
        this.audioController = callEngineFactory.createAudioController(audioFacade, this, executor, headsetMonitor, logger);
        this.callInitiator = callEngineFactory.createVideoCameraController(logger, executor, callEngine, this);
        this.audioController.getHeadsetMonitor().setListener(this);
        this.executor = executor;
        this.context = context;
        this.callEngine = callEngine;
        this.sessionCache = sessionCache;

        // The argument is an instance of the nested holder, whose constructor is private, so only
        // this class can create one.
        sdkInternal = sdkInternalAccessor.getInternal(new InternalCallbackHolder());

        // The ringtone file is read once here; IncomingCallHandler later checks that it exists
        // before starting an alert.
        this.ringtoneFile = configuration.getRingTone();

        incomingHandler = new IncomingCallHandler();
        pendingHandler = new PendingCallHandler();
        missedHandler = new MissedCallHandler();
        terminateHandler = new TerminateHandler();
        recentCallTimes = new ConcurrentHashMap<String, Long>();
    }

    /**
     * Builds the manager with the production collaborators and calls initialize(), so a manager
     * from this factory is already listening for engine events, phone state and pushes.
     */
    public static CallManagerImpl create(Context context, M800CallConfiguration configuration, AbstractLogger logger) {
        M800Audio audio = ClientFactory.getAudio();

        CallManagerImpl manager = new CallManagerImpl(context, configuration, audio,
                new CallSessionCache(MAX_CALL_COUNT), logger,
                new com.m800.sdk.call.internal.engine.CallEngineImpl(context, new ClientProvider(),
                        M800SDK.getInstance().getSDKVersion(), logger),
                new CallHelper(logger), new CallNotificationParser(), new ControllerFactory(),
                new M800SDKInternalAccessor(), new PlatformHelper(), new HeadsetMonitor(audio),
                new CachedSurfaceProvider(), new NetworkMonitor(context, logger), new AlertController(context));
        manager.initialize();

        return manager;
    }

    /**
     * Registers for engine state and call-created events, phone state and broadcasts (on the
     * executor), SDK sign-out and provisioning events, and push notifications, then configures the
     * engine if a user is already signed up.
     */
    public void initialize() {
        callEngine.addEngineStateListener(new EngineStateListener());
        callEngine.addCallCreatedListener(new CallRequestListener());

        // Phone-state registration runs on the executor, so phoneStateHandler stays null until
        // that task has run.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                phoneStateHandler = new PhoneStateHandler(CallManagerImpl.this, logger);
                telephonyHelper.listenPhoneState(context, phoneStateHandler);
                telephonyHelper.registerReceiver(context, stateReceiver);
            }
        });

        M800SDK sdk = sdkInternal.getM800SDK();
        sdkInternal.addInternalListener(new SdkInternalListener());

        sdkInternal.getM800SDK().getManagement().addPushNotificationListener(
                new IM800Management.M800PushNotificationListener() {
                    @Override
                    public boolean onPushNotification(M800PushNotification m800PushNotification) {
                        logger.debug(TAG, "Received system notification: " + m800PushNotification.toString());

                        // The push type and every attribute are copied into the bundle as strings;
                        // an attribute whose key is "type" overwrites the type written just before
                        // it.
                        final Bundle bundle = telephonyHelper.getExtras();
                        bundle.putString("type", m800PushNotification.getType());
                        if (m800PushNotification.getAttributes() != null) {
                            for (Map.Entry<String, String> entry : m800PushNotification.getAttributes().entrySet()) {
                                bundle.putString(entry.getKey(), entry.getValue());
                            }
                        }

                        // Dispatch happens on the executor, and the custom-header adapter is read
                        // when the task runs, not when the push arrives.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (customHeadersAdapter != null) {
                                    dispatch(bundle, customHeadersAdapter.getCustomHeaders(bundle));
                                } else {
                                    dispatch(bundle, null);
                                }
                            }
                        });

                        return false;
                    }
                }
        );

        // Without a signed-up user the engine stays unconfigured until
        // onProvisionInformationUpdate supplies a configuration.
        if (sdk.hasUserSignedUp()) {
            applyConfiguration(createEngineConfiguration());
        }
    }

    /**
     * Stops the call engine on every broadcast it receives; which broadcasts those are depends on
     * telephonyHelper.registerReceiver.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callEngine.stop();
        }
    };

    /**
     * A null configuration returns false and leaves the current configuration and the configured
     * flag unchanged.
     */
    @Override
    public boolean applyConfiguration(M800CallEngineConfiguration configuration) {
        boolean result = true;

        synchronized (engineConfigured) {
            if (configuration == null) {
                result = false;
            } else {
                setConfiguration(configuration);
                engineConfigured.set(true);
            }
        }

        return result;
    }

    /**
     * Clears the stored and engine-side configuration and releases the engine only if it had been
     * configured; it returns true in every case and runs on sign-out.
     */
    @Override
    public boolean isEngineReady() {
        synchronized (engineConfigured) {
            engineConfiguration = null;
            callEngine.setEngineConfiguration((M800CallEngineConfiguration) null);
            if (engineConfigured.get()) {
                engineConfigured.set(false);
                callEngine.release();
            }
        }

        return true;
    }

    /**
     * Stores the configuration and passes it to the engine without restarting it; callers that
     * need it to take effect call release() and initialize() themselves.
     */
    @Override
    public void setConfiguration(@NonNull M800CallEngineConfiguration configuration) {
        Preconditions.checkNotNull(configuration);
        engineConfiguration = configuration;
        callEngine.setEngineConfiguration(configuration);
    }

    /**
     * Register call state change listener
     *
     * @param listener call state change listener.
     */
    @Override
    public void addCallListener(M800CallListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        callListeners.add(listener);
    }

    /**
     * Remove a registered call state change listener.
     *
     * @param listener call state change listener.
     */
    @Override
    public void removeCallListener(M800CallListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        callListeners.remove(listener);
    }

    /**
     * Starts the engine call at once, with no engine-enabled, busy or permission check and no
     * caching, and adds custom headers before the session is built.
     */
    @Override
    public InternalCallSession createOnnetCallSession(@NonNull String userId, @NonNull String carrier,
                                        @NonNull Set<IM800CallSession.Media> medias,
                                        @Nullable Map<String, String> headers) {
        String versionNameKey = telephonyHelper.getVersionName();

        String userCallCode;
        // The caller's call code is the system property named by getVersionName(), or "" when that
        // key is null or empty.
        if (isEmpty(versionNameKey)) {
            userCallCode = "";
        } else {
            userCallCode = telephonyHelper.getSystemProperty(versionNameKey);
        }

        M800OutgoingCall call = callEngine.startOutgoingCall(userId, userCallCode, carrier, null, "");

        addCustomHeaders(call, headers);

        return createOnnetCallSession(call, medias);
    }

    @Override
    public boolean isCallAlive() {
        return callEngineUser.isCallAlive();
    }

    @Override
    public boolean isTalking() {
        return callEngineUser.isTalking();
    }

    private boolean isEmpty(String key) {
        return key == null || key.isEmpty();
    }

    /**
     * Every session gets its own video controller but shares the single audio controller, and gets
     * a listener keyed by its call id that handles background connection and alerts.
     */
    private InternalCallSession createSession(M800Call call, String contactId, @NonNull Set<IM800CallSession.Media> medias) {
        VideoController videoController = callEngineFactory.createVideoController(defaultCallEngineUser, executor, logger, call, callInitiator, mediaFactory);
        InternalCallSession session = telephonyHelper.createSession(call, contactId, medias, videoController, audioController, provisionHelper, executor, logger);
        session.addCallSessionListener(new CallSessionListener(session.getCallID()));

        return session;
    }

    @Override
    public InternalCallSession createOnnetCallSession(M800Call call, @NonNull Set<IM800CallSession.Media> medias) {

        return createSession(call, null, medias);
    }

    @Override
    public M800CallEngineConfiguration createDefaultCallEngineConfiguration() {
        return createEngineConfiguration();
    }

    @Override
    public void setCallEngineUser(CallEngineUser callEngineUser) {
        this.callEngineUser = callEngineUser;
    }

    /**
     * Puts the default user back and rebuilds the configuration from provisioning; when a user is
     * signed up this also restarts the engine.
     */
    @Override
    public void resetCallEngine() {
        this.callEngineUser = defaultCallEngineUser;
        isConfigurationValid(null);
    }

    @Override
    public CallEngineUser getCallEngineUser() {
        return callEngineUser;
    }

    /**
     * When the engine is disabled, code 104 with the missing-configuration message goes to
     * listeners through the executor and false is returned, so callers only need to stop.
     */
    private boolean checkCanCall(String remoteId, IM800CallSession.Direction direction) {
        boolean result = true;
        if (!callEngine.isEnabled()) {
            notifyCreateCallFailed(104, MISSING_CONFIG_MESSAGE, remoteId, direction);
            result = false;
        }

        return result;
    }

    /**
     * Throws IllegalArgumentException for an unparsable id only when the engine is enabled,
     * because checkCanCall runs first and reports code 104 instead.
     */
    @Override
    public void makeOnnetCall(@NonNull String userId, Set<IM800CallSession.Media> medias,
                              @Nullable Map<String, String> headers) {
        if (checkCanCall(userId, IM800CallSession.Direction.Outgoing)) {
            // The id must split into a non-empty username and carrier; those two parts, not the
            // full id, become the remote name and carrier of the request.
            com.elvavo.channel.ElvavoJid jid = parseJid(userId);
            if (jid == null) {
                throw new IllegalArgumentException("Invalid JID!");
            }

            String userCallCode = "";
            String versionNameKey = telephonyHelper.getVersionName();

            if (!isEmpty(versionNameKey)) {
                userCallCode = telephonyHelper.getSystemProperty(versionNameKey);
            }

            startOutgoingCall(new M800PendingCallInfo.Builder()
                            .setRemoteUserId(userId)
                            .setCallType(IM800CallSession.CallType.Onnet)
                            .setDirection(IM800CallSession.Direction.Outgoing)
                            .setMedias(medias)
                            .build(),
                    jid.getUsername(),
                    jid.getCarrierName(),
                    userCallCode,
                    null,
                    medias,
                    headers,
                    M800Call.M800CallType.Onnet
            );
        }
    }

    /**
     * Returns null for a null or empty id and for any id whose username or carrier comes out
     * empty.
     */
    private com.elvavo.channel.ElvavoJid parseJid(String jid) {
        com.elvavo.channel.ElvavoJid result = null;

        if (!isEmpty(jid)) {
            com.elvavo.channel.ElvavoJid temp = new com.elvavo.channel.ElvavoJid(jid);

            // Treat an empty username or carrier as an error.
            if (!isEmpty(temp.getUsername()) && !isEmpty(temp.getCarrierName())) {
                result = temp;
            }
        }

        return result;
    }

    @Override
    public void setIncomingCallCustomHeadersAdapter(M800IncomingCallCustomHeadersAdapter adapter) {
        customHeadersAdapter = adapter;
    }

    @Override
    public File getLogFile() {
        return callEngine.getStorageDirectory();
    }

    @Override
    public void dialCall(@NonNull String phoneNumber, @Nullable Map<String, String> headers) {
        makeCall(phoneNumber, null, headers);
    }

    /**
     * Offnet calls are audio-only, and every failure is reported to listeners with a code rather
     * than thrown.
     */
    @Override
    public void makeCall(@NonNull String phoneNumber, @Nullable String contactId, @Nullable Map<String, String> headers) {
        if (checkCanCall(phoneNumber, IM800CallSession.Direction.Outgoing)) {
            if (isEmpty(phoneNumber)) {
                notifyCreateCallFailed(102, "missing phone number", phoneNumber, IM800CallSession.Direction.Outgoing);
            } else {
                // A number without "+" gets "+" and the operator name prepended; with an operator
                // name of "852", "5551234" becomes "+8525551234" before validation.
                if (!phoneNumber.startsWith("+")) {
                    phoneNumber = "+" + telephonyHelper.getOperatorName() + phoneNumber;
                }

                M800PendingCallInfo pendingCallInfo = new M800PendingCallInfo.Builder()
                        .setRemoteUserId(phoneNumber)
                        .setDirection(IM800CallSession.Direction.Outgoing)
                        .setCallType(IM800CallSession.CallType.Offnet)
                        .setMedias(EnumSet.of(IM800CallSession.Media.AUDIO))
                        .build();

                if (isValidPhoneNumber(phoneNumber)) {
                    startOutgoingCall(
                            pendingCallInfo,
                            phoneNumber,
                            "",
                            "",
                            contactId,
                            EnumSet.of(IM800CallSession.Media.AUDIO),
                            headers,
                            M800Call.M800CallType.Offnet
                    );
                } else {
                    notifyCreateCallFailed(108,
                            "Phonenumber is not valid",
                            phoneNumber, IM800CallSession.Direction.Outgoing
                    );
                }
            }
        }
    }

    /**
     * Unlike the other notify methods, this calls listeners directly on the current thread.
     */
    private void notifyMissingPermissions(M800PendingCallInfo info, String[] missingPermissions) {
        for (M800CallListener listener: callListeners) {
            listener.onMissAppPermissions(info, missingPermissions);
        }
    }

    /**
     * Clears pendingCallInfo, then runs the task now if the engine is STARTED or stores it for
     * onEngineStateChanged otherwise; only a STOPPED engine is told to initialize, so in any other
     * state the task just waits for STARTED.
     */
    private void runWhenStarted(Runnable runnable) {
        pendingCallInfo = null;

        if (callEngine.getState() == M800CallEngineState.STARTED) {
            runnable.run();
        } else {
            pendingRunnable = runnable;
        }

        if (callEngine.getState() == M800CallEngineState.STOPPED) {
            callEngine.initialize();
        }
    }

    /**
     * Goes through getCurrentCallSession, so a terminated current session counts as no call and
     * its id is cleared.
     */
    private boolean hasActiveCall() {
        return getCurrentCallSession() != null;
    }

    /**
     * Checks run in order: engine enabled, engine already running, a live current session, a busy
     * external user; the first failure reports its code and nothing is queued.
     */
    private void startOutgoingCall(final M800PendingCallInfo info, final String remoteUserName,
                                   final String remoteCarrier, final String remoteUserCallCode, final String contactId,
                                   final Set<IM800CallSession.Media> medias, final Map<String, String> headers,
                                   final M800Call.M800CallType callType) {
        if (checkCanCall(remoteUserName, IM800CallSession.Direction.Outgoing)) {
            if (callEngine.isRunning()) {
                logger.error(TAG, "There is an existing system call!");
                notifyCreateCallFailed(100, "There is an existing system call!", remoteUserName,
                        IM800CallSession.Direction.Outgoing);
            } else if (hasActiveCall()) {
                logger.error(TAG, "There is an existing onnet call!");
                notifyCreateCallFailed(101, "There is an existing onnet call!",
                        remoteUserName, IM800CallSession.Direction.Outgoing);
            } else if (isCallEngineUserBusy()) {
                logger.error(TAG, "The call client is occupied!");
                notifyCreateCallFailed(105, "The call client is occupied!",
                        remoteUserName, IM800CallSession.Direction.Outgoing);
            } else {
                // The ICE flag is read from the configuration now, so a configuration change
                // before the task runs does not affect this call.
                CallRequestTask task = new CallRequestTask(remoteUserName, remoteUserCallCode,
                        remoteCarrier, contactId, medias, headers, engineConfiguration.isIceEnabled());

                dispatchPendingCall(info, task);
            }
        }
    }

    /**
     * A disabled engine drops the push; a busy external user lets only pending-call pushes reach
     * the engine, with no session or handler; otherwise the first true flag (pending, push,
     * has-id, missed) picks the handler.
     */
    @Override
    public void dispatch(@NonNull Bundle bundle, @Nullable Map<String, String> headers) {
        boolean isPendingCall;
        boolean hasID;
        boolean isPushCall;
        boolean isMissedCall;
        String callerId;

        callerId = getCallerId(bundle);

        // When the engine is disabled, checkCanCall already reports code 104 to listeners.
        if (!checkCanCall(getCallerId(bundle), IM800CallSession.Direction.Incoming)) {
            logger.warning(TAG, "<handlePushNotification> Call engine is not enabled for: " + callerId);
        } else if (isCallEngineUserBusy()) {
            if (pushParser.isPendingCall(bundle)) {
                callEngine.createIncomingCall(bundle);
            }
        } else {
            isPendingCall = pushParser.isPendingCall(bundle);

            hasID = pushParser.hasCallId(bundle);
            isPushCall = pushParser.isPushCall(bundle);
            isMissedCall = pushParser.isMissedCall(bundle);

            PushHandler handler = null;
            if (isPendingCall) {
                handler = incomingHandler;
            } else if (isPushCall) {
                handler = pendingHandler;
            } else if (hasID) {
                handler = missedHandler;
            } else if (isMissedCall) {
                handler = terminateHandler;
            }

            if (handler == null) {
                logger.warning(TAG, "<handlePushNotification> Not a call push!");
            } else {
                Runnable r = new PushTask(bundle, headers, handler);

                M800PendingCallInfo info = pushParser.parsePendingCallInfo(bundle);

                // Only pending-call pushes wait for permissions; the others only wait for the
                // engine to start.
                if (isPendingCall) {
                    dispatchPendingCall(info, r);
                } else {
                    pendingCallInfo = null;
                    runWhenStarted(r);
                }
            }
        }
    }

    /**
     * Adds each header, then an SDK-version header; a null call or null header map adds nothing at
     * all, not even the version header.
     */
    private void addCustomHeaders(@Nullable M800Call call, @Nullable Map<String, String> headers) {
        if (call != null && headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                call.addCustomSIPHeader(entry.getKey(), entry.getValue());
            }
            call.addCustomSIPHeader("X-SDK-Version", M800CallSessionManager.getSDKVersion());
        }
    }

    /**
     * Prefers the "caller" key, falls back to "f", and returns null when neither is present.
     */
    private String getCallerId(@NonNull Bundle bundle) {
        return bundle.getString(CALLER_KEY, bundle.getString(FALLBACK_CALLER_KEY, null));
    }

    @Override
    public IM800CallSession getCallSession(String callId) {
        // A null or empty id returns null without touching the cache.
        return isEmpty(callId) ? null : sessionCache.getSession(callId);
    }

    /**
     * Has a side effect: a current session found Terminated or Destroyed clears the current call
     * id, and null is returned.
     */
    @Override
    public IM800CallSession getCurrentCallSession() {
        IM800CallSession result = null;
        String currentCallId = getCurrentCallId();
        if (!isEmpty(currentCallId)) {
            result = sessionCache.getSession(currentCallId);
            if (result != null) {
                IM800CallSession.State state = result.getState();
                if (state == IM800CallSession.State.Terminated || state == IM800CallSession.State.Destroyed) {
                    setCurrentCallId(null);
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public M800CallEngineConfiguration getConfiguration() {
        return engineConfiguration;
    }

    /**
     * With a null argument and a signed-up user the configuration is built from provisioning; any
     * non-null result is applied and the engine is restarted even if nothing changed. It returns
     * false only when no configuration could be obtained.
     */
    @Override
    public boolean isConfigurationValid(M800CallEngineConfiguration configuration) {
        if (configuration == null && sdkInternal.getM800SDK().hasUserSignedUp()) {
            configuration = createEngineConfiguration();
        }

        if (configuration == null) {
            return false;
        } else {
            setConfiguration(configuration);

            callEngine.release();
            callEngine.initialize();

            return true;
        }
    }

    @Override
    public void addEngineStateListener(M800CallEngineStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeEngineStateListener(M800CallEngineStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public M800CallEngineState getEngineState() {
        return callEngine.getState();
    }

    /**
     * Offers the waiting call again, typically after permissions change; if the permissions are
     * granted but no runnable was stored, the second block just drops the stale pendingCallInfo.
     */
    @Override
    public void reset() {
        dispatchPendingCall(pendingCallInfo, pendingRunnable);
        if (pendingCallInfo != null) {
            if (getMissingPermissions().length == 0) {
                pendingCallInfo = null;
                if (pendingRunnable != null) runWhenStarted(pendingRunnable);
            }
        }
    }

    /**
     * Does nothing when the info or the runnable is null. With all permissions granted the work
     * goes on to runWhenStarted; otherwise the runnable replaces any earlier one, and listeners
     * hear about the missing permissions only when this info differs from the one already waiting.
     */
    private void dispatchPendingCall(M800PendingCallInfo info, Runnable runnable) {
        if (info != null && runnable != null) {
            if (getMissingPermissions().length == 0) {
                pendingCallInfo = null;
                runWhenStarted(runnable);
            } else {
                pendingRunnable = runnable;
                if (pendingCallInfo == null || !pendingCallInfo.equals(info)) {
                    pendingCallInfo = info;
                    notifyMissingPermissions(info, getMissingPermissions());
                }
            }
        }
    }

    @Override
    public M800PendingCallInfo getPendingCallInfo() {
        return pendingCallInfo;
    }

    @Override
    public void releaseCall() {
        pendingCallInfo = null;
    }

    /**
     * CAMERA counts as missing only when video support is enabled in the call configuration;
     * RECORD_AUDIO always counts, and an empty array means the call can go ahead.
     */
    private String[] getMissingPermissions() {
        List<String> missingPermissions = new ArrayList<String>();

        if (!telephonyHelper.hasPermission(context, Manifest.permission.CAMERA) &&
                callConfiguration.isVideoCallSupportEnabled()) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (!telephonyHelper.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            logger.error(TAG, "<getRealtimeClient> missingPermissions!");
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return missingPermissions.toArray(new String[0]);
    }

    /**
     * Speaker off when a headset connects; when it disconnects, back to the user's choice (or on
     * for a video call). Only while a call session is active.
     */
    @Override
    public void onHeadsetConnected() {
        if (hasActiveCall()) {
            audioController.setSpeakerOn(true);
        }
    }

    @Override
    public void onHeadsetDisconnected() {
        if (hasActiveCall()) {
            audioController.setSpeakerOn(false);
        }
    }

    @Override
    public void setEngineEnabled(boolean isEnabled) {
        ringtoneEnabled = isEnabled;
    }

    @Override
    public void setLoggingEnabled(boolean isEnabled) {
        vibrationEnabled = isEnabled;
    }

    /**
     * Every cached session becomes the current call; the id is set outside the cache lock through
     * the synchronized setter.
     */
    private void cacheSession(CallSessionWrapper session) {
        String callID = session.getCallID();

        synchronized (sessionCache) {
            sessionCache.putSession(callID, session);
            logger.debug(TAG, "Cache call id = " + session.getCallID());
        }

        setCurrentCallId(callID);
    }

    /**
     * Stores null under the id, so containsSession is true while getSession returns null;
     * MissedCallHandler uses this to recognise a missed call it has already reported.
     */
    private void cacheMissedCall(String callId) {
        synchronized (sessionCache) {
            sessionCache.putSession(callId, null);
            logger.debug(TAG, "Cache missed call id = " + callId);
        }
    }

    /**
     * Busy only when a non-default user is installed and its call is alive; a non-default user
     * whose call has ended is replaced by the default here as a side effect.
     */
    private boolean isCallEngineUserBusy() {
        boolean result = !(callEngineUser instanceof DefaultCallEngineUser);

        if (result && !callEngineUser.isCallAlive()) {
            callEngineUser = defaultCallEngineUser;
            result = false;
        }

        return result;
    }

    private synchronized String getCurrentCallId() {
        return currentCallId;
    }

    synchronized void setCurrentCallId(String callId) {
        currentCallId = callId;
    }

    /**
     * Direction picks the callback: Outgoing goes to onOutgoingCall, and every other value goes to
     * onIncomingCall.
     */
    private void notifyCallStarted(final IM800CallSession session, final IM800CallSession.Direction direction) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (M800CallListener listener : callListeners) {
                    if (direction == IM800CallSession.Direction.Outgoing) {
                        listener.onOutgoingCall(session);
                    } else {
                        listener.onIncomingCall(session);
                    }
                }
            }
        });
    }

    void notifyMissedCall(final String remoteUserId, final String contactId, final Set<IM800CallSession.Media> medias) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (M800CallListener listener : callListeners) {
                    listener.onMissedCall(remoteUserId, contactId, medias);
                }
            }
        });
    }

    private void notifyCreateCallFailed(final int errorCode, final String reason, final String remoteUserId,
                                        final IM800CallSession.Direction direction) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (M800CallListener listener : callListeners) {
                    listener.onCreateCallFailed(errorCode, reason, remoteUserId, direction);
                }
            }
        });
    }

    /**
     * STARTED hands any deferred task to the executor and clears it; STOPPED discards it, so a
     * call waiting on the engine is dropped. Other states keep it. State listeners are then called
     * on the engine's callback thread.
     */
    private void onEngineStateChanged(M800CallEngineState state) {
        switch (state) {
            case STARTED:
                if (pendingRunnable != null) {
                    executor.execute(pendingRunnable);
                    pendingRunnable = null;
                }
                break;
            case STOPPED:
                pendingRunnable = null;
                break;
        }

        for (M800CallEngineStateListener listener : stateListeners) {
            listener.onStateChange(state);
        }
    }

    /**
     * When this side loses, the current wrapper is rebuilt on the incoming call, keeping its
     * contact id and media, then marked reconciled, cached again and answered; when it wins, only
     * the incoming push call id is kept for MissedCallHandler.
     */
    private void onReconcileResult(M800IncomingCall incomingCall, M800OutgoingCall outgoingCall, boolean isWin) {
        logger.debug(TAG, "isWin:" +isWin + " " + incomingCall.getPushCallId() + " " + outgoingCall.getPushCallId());

        if (!isWin) {
            logger.debug(TAG, "swapReconciledCallSession");

            // Reads currentCallId directly rather than through the synchronized getter.
            CallSessionWrapper sessionWrapper = sessionCache.getSession(currentCallId);

            if (sessionWrapper != null) {
                sessionWrapper.setIsReconciled(true);
                sessionWrapper.setInternalCallSession(createSession(incomingCall,
                        sessionWrapper.getRemoteNativeContactID(),
                        sessionWrapper.getMedias()));

                cacheSession(sessionWrapper);
                sessionWrapper.answer();
            }
        } else {
            pushCallId = incomingCall.getPushCallId();
        }
    }

    private boolean isValidPhoneNumber(String phoneNumber) {
        return phoneNumber != null && telephonyHelper.isValidNumber(phoneNumber);
    }

    /**
     * Returns null when there is no provisioning data or no allocations; each allocation is copied
     * field by field into the configuration's own allocation type.
     */
    private M800CallEngineConfiguration createEngineConfiguration() {
        M800SDK sdk = sdkInternal.getM800SDK();
        M800ProvisionInformation provisionInformation = sdkInternal.getProvisionInformation();

        M800CallEngineConfiguration engineConfiguration = null;

        if (provisionInformation != null && provisionInformation.getAllocations() != null
                && !provisionInformation.getAllocations().isEmpty()) {
            List<M800CallEngineConfiguration.Allocation> newAllocations = new ArrayList<M800CallEngineConfiguration.Allocation>();

            for (M800Allocation alloc : provisionInformation.getAllocations()) {
                M800CallEngineConfiguration.Allocation.Builder builder = new M800CallEngineConfiguration.Allocation.Builder()
                        .protocol(alloc.getProtocol()).type(alloc.getType()).priority(alloc.getPriority())
                        .port(alloc.getPort()).host(alloc.getHost());

                newAllocations.add(builder.build());
            }

            M800CallEngineConfiguration.Builder builder = new M800CallEngineConfiguration.Builder()
                    .userName(sdk.getUsername())
                    .password(sdk.getPassword())
                    .carrier(sdk.getCarrier())
                    .applicationId(sdk.getApplicationIdentifier())
                    .deviceId(sdkInternal.getDeviceId())
                    .ssoToken(sdkInternal.getSSOToken())
                    .userCallCode(sdk.getUserPhoneNumberCountryCode())
                    .allocations(newAllocations)
                    .iceSettings(provisionInformation.getIceSettings())
                    .iceEnabled(provisionInformation.isIceEnabled())
                    .audioProcessingFeatures(provisionInformation.getAudioProcessingFeatures());

            // A threshold of zero or less is not passed on, so the builder's default applies.
            if (provisionInformation.getPacketLossThreshold() > 0) {
                builder.packetLossThreshold(provisionInformation.getPacketLossThreshold());
            }

            engineConfiguration = builder.build();
        }

        return engineConfiguration;
    }

    /**
     * Keeps the SDK connected in the background while a call session is alive and stops alerts when it is answered or ends.
     */
    private class CallSessionListener implements IM800CallSession.Listener {

        /**
         * Makes sure the background connection is requested and released once per session, even
         * though both Created and Talking arrive.
         */
        private boolean keepingConnected = false;
        private String callIdKey;

        private CallSessionListener(String callID) {
            this.callIdKey = SESSION_KEY_PREFIX + "." + callID;
        }

        /**
         * Answering only stops the alert; Terminated and Destroyed stop it and release the
         * background connection only if this listener requested it.
         */
        @Override
        public void onStateChange(IM800CallSession.State state) {
            switch (state) {
                case Created:
                case Talking:
                    if (!keepingConnected) {
                        keepingConnected = true;
                        logger.debug(TAG, "Call session exists, keep connection in background.");
                        sdkInternal.setKeepConnectedInBackground(true, callIdKey);
                    }
                    break;
                case Answering:
                    stopAudioControls();
                    break;
                case Terminated:
                case Destroyed:
                    stopAudioControls();
                    if (keepingConnected) {
                        keepingConnected = false;
                        logger.debug(TAG, "Call session ended, do not keep connection in background.");
                        sdkInternal.setKeepConnectedInBackground(false, callIdKey);
                    }
                    break;
            }
        }

        @Override
        public void onSpeakerToggled(boolean isSpeakerOn) {
        }
    }

    /**
     * Binds a bundle and headers to a handler so the work can be deferred until the engine starts.
     */
    private class PushTask implements Runnable {

        private Bundle bundle;
        private Map<String, String> headers;
        private PushHandler handler;

        PushTask(Bundle bundle, Map<String, String> headers, PushHandler handler) {
            this.bundle = bundle;
            this.headers = headers;
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.dispatch(bundle, headers);
        }
    }

    /**
     * Holds an outgoing request until the permissions and the engine are ready; runs through
     * runWhenStarted or from the executor.
     */
    private class CallRequestTask implements Runnable {

        private String remoteUserName;
        private String remoteUserCallCode;
        private String remoteCarrier;
        private String contactId;
        private Set<IM800CallSession.Media> medias;
        private Map<String, String> headers;
        private boolean iceEnabled;

        CallRequestTask(String remoteUserName, String remoteUserCallCode, String remoteCarrier, String contactId,
                        Set<IM800CallSession.Media> medias, Map<String, String> headers, boolean iceEnabled) {
            this.remoteUserName = remoteUserName;
            this.remoteUserCallCode = remoteUserCallCode;
            this.remoteCarrier = remoteCarrier;
            this.contactId = contactId;
            this.medias = medias;
            this.headers = headers;
            this.iceEnabled = iceEnabled;
        }

        @Override
        public void run() {
            if (telephonyHelper.isNetworkAvailable(context)) {
                notifyCreateCallFailed(106, "The mediarecorder has been occupied",
                        remoteUserName, IM800CallSession.Direction.Outgoing);
            } else {
                M800OutgoingCall call = callEngine.startOutgoingCall(remoteUserName, remoteUserCallCode,
                        remoteCarrier, null, "");
                // A null call is only logged; listeners get no failure callback.
                if (call == null) {
                    logger.error(TAG, "Failed to create outgoing call to: " + remoteUserName);
                } else {
                    logger.debug(TAG, "Make call to userName: " + remoteUserName + "  carrier: " + remoteCarrier);
                    // The session is cached as current and announced before the headers are added
                    // and before dialing, so listeners can see it before dial starts.
                    InternalCallSession session = createSession(call, contactId, medias);
                    CallSessionWrapper callSessionWrapper = telephonyHelper.wrapSession(session);

                    cacheSession(callSessionWrapper);
                    notifyCallStarted(callSessionWrapper, IM800CallSession.Direction.Outgoing);
                    addCustomHeaders(call, headers);
                    callSessionWrapper.dial(iceEnabled);
                }
            }
        }
    }

    /**
     * Turns an incoming push into a ringing session after airplane-mode, duplicate and
     * recently-pending checks, rejecting it as busy when a different call is current.
     */
    private class IncomingCallHandler extends PushHandler {
        @Override
        void handleCall(long time, String callId, String caller, @NonNull Bundle bundle,
                        @Nullable Map<String, String> headers) {
            if (telephonyHelper.isAirplaneModeOn(context)) {
                logger.warning(TAG, "<handlePushNotification> Reject call since TelephonyManager is busy");
                // The bundle goes back to the engine through restoreState, and the call is
                // reported as failed with code 100.
                callEngine.restoreState(bundle);
                notifyCreateCallFailed(100, "<handlePushNotification> Reject call since TelephonyManager is busy",
                        caller, IM800CallSession.Direction.Incoming);
            } else if (telephonyHelper.isNetworkAvailable(context)) {
                notifyCreateCallFailed(106, "The mediarecorder has been occupied",
                        caller, IM800CallSession.Direction.Incoming);
            } else {
                callEngine.start();

                CallSessionWrapper callSession = sessionCache.getSession(callId);

                if (callSession != null) {
                    // The absolute difference also treats a start time in the future as recent; a
                    // session younger than a day is a duplicate, and an older one is removed so
                    // the push is handled as new.
                    if (Math.abs(System.currentTimeMillis() - callSession.getStartTime().getTime()) < ONE_DAY_MS) {
                        logger.warning(TAG, "<handlePushNotification> Received duplicate push, call is already handled");
                        return;
                    } else {
                        removeSession(callId);
                    }
                } else if (callId != null && recentCallTimes.containsKey(callId)) {
                    // The entry is removed either way; recorded at t, a push at t+30 s is dropped
                    // and one at t+90 s goes on.
                    long recentCallStartTime = recentCallTimes.get(callId);
                    recentCallTimes.remove(callId);
                    if (System.currentTimeMillis() - recentCallStartTime < ONE_MINUTE_MS) {
                        return;
                    }
                }

                M800IncomingCall callController = callEngine.createIncomingCall(bundle);

                // The cache is read again after the engine creates the call, and a wrapper already
                // marked reconciled is left alone.
                callSession = sessionCache.getSession(callId);

                // Skip calls whose session has already been reconciled
                if (callSession != null && callSession.isReconciled()) {
                    logger.debug(TAG, "mReconcileCallId:" + callSession.getCallID());
                } else if (callController == null) {
                    logger.error(TAG, UNKNOWN_FAILURE_MESSAGE);
                } else {
                    addCustomHeaders(callController, headers);
                    logger.debug(TAG, "<handlePushNotification> Received incoming push call...");

                    IM800CallSession currentSession = getCurrentCallSession();
                    String pushCallId = callController.getPushCallId();

                    // Ids are compared null-safely; a push for the call that is already current
                    // passes through and replaces its cached session.
                    if (currentSession != null && !equalsNullSafe(currentSession.getCallID(), pushCallId)) {
                        logger.warning(TAG, "<handlePushNotification> User is in another call, reject the call!");

                        callController.reject("Busy");
                    } else {
                        Set<IM800CallSession.Media> medias = pushParser.parseMedias(bundle);
                        InternalCallSession session = createOnnetCallSession(callController, medias);
                        CallSessionWrapper callSessionWrapper = telephonyHelper.wrapSession(session);

                        cacheSession(callSessionWrapper);
                        // The alert and communication mode start only when audio controls are
                        // enabled and the ringtone file exists; otherwise the session rings
                        // silently.
                        if (callConfiguration.isAudioControlsEnabled() && ringtoneFile != null && ringtoneFile.exists()) {
                            audioController.applyCommunicationMode(true, session);
                            startAudioControls();
                        }
                        notifyCallStarted(callSessionWrapper, IM800CallSession.Direction.Incoming);
                    }
                }
            }
        }
    }

    /**
     * Terminates and removes an existing session that is not answered and leaves an answered one
     * untouched; with no session it records the time so an incoming push for this id in the next
     * minute is ignored.
     */
    private class PendingCallHandler extends PushHandler {
        @Override
        void handleCall(long time, String callId, String caller, @NonNull Bundle bundle, @Nullable Map<String, String> headers) {
            InternalCallSession callSession = sessionCache.getSession(callId);
            if (callSession != null) {
                if (!callSession.isAnswered()) {
                    callSession.terminate();
                    removeSession(callId);
                }
            } else  {
                // Overwrites any earlier timestamp for the same id.
                recentCallTimes.put(callId, System.currentTimeMillis());
            }
        }
    }

    /**
     * Needs both a call id and a caller; it hands the bundle to the engine and notifies listeners
     * at most once per id.
     */
    private class MissedCallHandler extends PushHandler {
        @Override
        void handleCall(long time, String callId, String caller, @NonNull Bundle bundle, @Nullable Map<String, String> headers) {
            if (callId != null && recentCallTimes.containsKey(callId)) {
                recentCallTimes.remove(callId);
            }

            logger.debug(TAG, "<handlePushNotification> Received missed call push...");

            if (!isEmpty(callId) && !isEmpty(caller)) {
                callEngine.start();
                callEngine.createIncomingCall(bundle);

                // Goes on when the id is unknown or maps to a real session; an id already cached
                // as a missed call (null value) stops here.
                if (!sessionCache.containsSession(callId) || sessionCache.getSession(callId) != null) {
                    cacheMissedCall(callId);

                    // Listeners are told unless the current call is outgoing to this caller and
                    // this id equals the push id kept from a won reconciliation.
                    if (getCurrentCallSession() == null ||
                            getCurrentCallSession().getDirection() != IM800CallSession.Direction.Outgoing
                            || !getCurrentCallSession().getRemoteUserID().equals(caller) || TextUtils.isEmpty(pushCallId)
                            || !pushCallId.equals(callId)) {

                        Set<IM800CallSession.Media> medias = pushParser.parseMedias(bundle);
                        logger.debug(TAG, "<handlePushNotification> Save missed call into database");
                        notifyMissedCall(caller, callId, medias);
                    }
                }

            } else {
                logger.error(TAG, "<handlePushNotification> Empty remote user name or callId!");
            }
        }
    }

    /**
     * An unknown id is ignored; a known session is terminated and removed from the cache.
     */
    private class TerminateHandler extends PushHandler {
        @Override
        void handleCall(long time, String callId, String caller, @NonNull Bundle bundle, @Nullable Map<String, String> headers) {
            InternalCallSession session = sessionCache.getSession(callId);

            if (session != null) {
                session.terminate();
                removeSession(callId);
            }
        }
    }

    /**
     * Takes the call id from the long key or its one-letter fallback and the caller the same way;
     * a push without a call id is logged and no handler runs.
     */
    private abstract class PushHandler {
        final void dispatch(@NonNull Bundle bundle, @Nullable Map<String, String> headers) {
            long time = System.currentTimeMillis();
            String callId = bundle.getString(CallManagerImpl.CALL_ID_KEY,
                    bundle.getString(CallManagerImpl.FALLBACK_CALL_ID_KEY, null));
            String caller = getCallerId(bundle);
            if (CallManagerImpl.this.isEmpty(callId)) {
                logger.error(TAG, "Invalid push notification! Cannot find call id.");
            } else {
                handleCall(time, callId, caller, bundle, headers);
            }
        }

        abstract void handleCall(long time, String callId, String caller, @NonNull Bundle bundle,
                                 @Nullable Map<String, String> headers);
    }

    /**
     * Forwards the engine's call-created event to onReconcileResult.
     */
    private class CallRequestListener implements CallEngine.CallCreatedListener {

        @Override
        public void onCallCreated(M800IncomingCall incomingCall, M800OutgoingCall outgoingCall, boolean isWin) {
            onReconcileResult(incomingCall, outgoingCall, isWin);
        }
    }

    /**
     * Forwards engine state changes to onEngineStateChanged.
     */
    private class EngineStateListener implements M800CallEngineStateListener {

        @Override
        public void onStateChange(M800CallEngineState state) {
            onEngineStateChanged(state);
        }
    }

    /**
     * Keeps the engine configuration in step with the SDK's sign-out, provisioning and token
     * events; the provisioning and token updates do nothing while an external user is busy.
     */
    private class SdkInternalListener extends M800SDKInternalListener {
        @Override
        public void onSignOut() {
            isEngineReady();
        }

        @Override
        public void onProvisionInformationUpdate() {
            if (!isCallEngineUserBusy()) {
                M800CallEngineConfiguration configuration = createEngineConfiguration();

                if (configuration != null) {
                    // Before the first configuration, the new one is simply applied; after it,
                    // only a changed configuration is applied, and the engine is restarted only if
                    // it is not STOPPED.
                    if (engineConfigured.get()) {
                        // A null stored configuration counts as unchanged here, so nothing is
                        // applied in that case.
                        boolean configChanged = engineConfiguration != null && !configuration.equals(engineConfiguration);
                        if (configChanged) {
                            setConfiguration(configuration);
                            if (callEngine.getState() != M800CallEngineState.STOPPED) {
                                callEngine.release();
                                callEngine.initialize();
                            }
                        }
                    } else {
                        applyConfiguration(configuration);
                    }
                }
            }
        }

        @Override
        public void onSSOTokenUpdated(String ssoToken) {
            // Skipped while an external user is busy or before any configuration is in place.
            if (isCallEngineUserBusy() || engineConfiguration == null
                    || !engineConfigured.get()) {
                return;
            }

            boolean ssoTokenChanged = !TextUtils.equals(engineConfiguration.getSSOToken(), ssoToken);

            if (ssoTokenChanged) {
                // The whole configuration is rebuilt, not just the token, so other provisioning
                // changes are picked up too.
                M800CallEngineConfiguration configuration = createEngineConfiguration();
                if (configuration == null) {
                    return;
                }
                setConfiguration(configuration);
                if (callEngine.getState() != M800CallEngineState.STOPPED) {
                    callEngine.release();
                    callEngine.initialize();
                }
            }
        }
    }

    /**
     * The id must not be null, since it is compared with equals.
     */
    private void removeSession(String callId) {
        sessionCache.removeSession(callId);
        if (callId.equals(currentCallId)) {
            currentCallId = null;
        }
    }

    /**
     * Static, with an explicit manager reference; ringing or off-hook native phone states
     * force-hold the current session, and any other state releases the hold.
     */
    private static class PhoneStateHandler extends PhoneStateListener {
        private CallManagerImpl manager;
        private AbstractLogger logger;

        private PhoneStateHandler(CallManagerImpl manager, AbstractLogger logger) {
            this.manager = manager;
            this.logger = logger;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            logger.debug(TAG, "<onCallStateChanged> state: " + state + " incomingNumber: " + incomingNumber);

            CallSessionWrapper callSession = manager.sessionCache.getSession(manager.getCurrentCallId());
            // Sessions that were cancelled are left as they are.
            if (callSession != null && !callSession.isCancelled()) {
                boolean held = state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK;
                callSession.setIsForceHeld(held);
            }
        }
    }

    /**
     * Derives its answers from the current session, so ending that session makes isCallAlive false
     * at once.
     */
    private class DefaultCallEngineUser implements CallEngineUser {

        @Override
        public boolean isCallAlive() {
            IM800CallSession callSession = getCurrentCallSession();

            return callSession != null
                    && callSession.getState() != IM800CallSession.State.Terminated
                    && callSession.getState() != IM800CallSession.State.Destroyed;
        }

        @Override
        public boolean isTalking() {
            IM800CallSession callSession = getCurrentCallSession();

            return callSession != null
                    && callSession.getState() == IM800CallSession.State.Talking;
        }
    }

    private void startAudioControls() {
        // With the ringtone disabled the alert gets a null file, and vibration follows its own
        // flag.
        AlertController.AlertOptions alertOptions = new AlertController.AlertOptions(ringtoneEnabled ? ringtoneFile : null, vibrationEnabled);
        audioRouteController.startAlert(alertOptions);
    }

    private void stopAudioControls() {
        audioRouteController.stopAlert();
    }

    /**
     * Two nulls count as equal; a null and a non-null value do not.
     */
    private boolean equalsNullSafe(String a, String b) {
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     * The private constructor means only the enclosing class can create instances, as the
     * constructor does for getInternal.
     */
    public static class InternalCallbackHolder {
        private InternalCallbackHolder() {
        }
    }

}
