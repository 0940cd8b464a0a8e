package com.m800.sdk.call.internal.engine;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.client.ClientFactory;
import com.m800.msme.jni.StringMap;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.ClientProvider;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The call engine over the MSME client: it turns the engine configuration (credentials, carrier,
 * SBC allocations, ICE) into a client configuration, starts and stops the client, and reports the
 * client's registration as the engine state (STOPPED, STARTING, STARTED).
 */
public class CallEngineImpl implements CallEngine, M800ClientDelegate {
    private static final String TAG = CallEngineImpl.class.getSimpleName();

    private final Context context;
    private final ClientProvider clientProvider;
    private final String sdkVersion;
    private final AbstractLogger logger;
    private final Set<M800CallEngineStateListener> stateListeners = new CopyOnWriteArraySet<M800CallEngineStateListener>();
    private final Set<CallCreatedListener> callCreatedListeners = new CopyOnWriteArraySet<CallCreatedListener>();

    private volatile M800CallEngineState state = M800CallEngineState.STOPPED;
    private M800Client client;
    private M800CallEngineConfiguration engineConfiguration;
    private M800CallConfiguration callConfiguration;
    private M800Client.M800VideoCameraSelection cameraSelection;
    private M800Client.M800VideoCallProfile videoProfile;
    private InternalCallSession currentSession;

    public CallEngineImpl(Context context, ClientProvider clientProvider, String sdkVersion, AbstractLogger logger) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.sdkVersion = sdkVersion;
        this.logger = logger;
    }

    @Override
    public M800CallEngineState getState() {
        return state;
    }

    @Override
    public void addEngineStateListener(M800CallEngineStateListener listener) {
        stateListeners.add(listener);
    }

    private void setState(M800CallEngineState newState) {
        if (state != newState) {
            state = newState;
            logger.debug(TAG, "Engine state: " + newState);
            for (M800CallEngineStateListener listener : stateListeners) {
                listener.onStateChange(newState);
            }
        }
    }

    /**
     * Starts the client with the current engine configuration. Without a configuration, or when
     * the engine library cannot be loaded, the engine stays STOPPED.
     */
    @Override
    public synchronized void initialize() {
        if (engineConfiguration == null) {
            logger.warning(TAG, "Cannot initialize the call engine without a configuration");
            return;
        }
        if (client == null) {
            boolean audioControls = callConfiguration == null || callConfiguration.isAudioControlsEnabled();
            client = clientProvider.getClient(context, audioControls);
            if (client == null) {
                logger.error(TAG, "Call engine is not available");
                return;
            }
            client.addClientDelegate(this);
        }
        if (cameraSelection != null) {
            client.selectVideoCamera(cameraSelection);
        }
        if (videoProfile != null) {
            client.setVideoCallProfile(videoProfile);
        }
        setState(M800CallEngineState.STARTING);
        client.start(createClientConfiguration(engineConfiguration));
    }

    private M800ClientConfiguration createClientConfiguration(M800CallEngineConfiguration configuration) {
        M800ClientConfiguration clientConfiguration = ClientFactory.createConfiguration();
        clientConfiguration.setUserName(configuration.getUserName());
        clientConfiguration.setPassword(configuration.getPassword());
        clientConfiguration.setCarrier(configuration.getCarrier());
        clientConfiguration.setUserCallCode(configuration.getUserCallCode());
        clientConfiguration.setApplicationId(configuration.getApplicationId());
        clientConfiguration.setDeviceId(configuration.getDeviceId());
        clientConfiguration.setSSOToken(configuration.getSSOToken());
        clientConfiguration.setIceSettings(configuration.getIceSettings());
        clientConfiguration.setEnabledICE(configuration.isIceEnabled());
        clientConfiguration.setPacketLossThreshold(configuration.getPacketLossThreshold());
        clientConfiguration.setAudioProcessingFeatures(configuration.getAudioProcessingFeatures());
        clientConfiguration.setStoragePath(getStorageDirectory().getAbsolutePath());
        clientConfiguration.setSdkVersion(sdkVersion);
        if (callConfiguration != null) {
            clientConfiguration.setCertificatePath(pathOf(callConfiguration.getCertificate()));
            clientConfiguration.setHoldTonePath(pathOf(callConfiguration.getHoldTone()));
            clientConfiguration.setRingbackTonePath(pathOf(callConfiguration.getRingbackTone()));
            clientConfiguration.setVideoEnabled(callConfiguration.isVideoCallSupportEnabled());
        }
        for (M800CallEngineConfiguration.Allocation allocation : configuration.getAllocations()) {
            M800ClientConfiguration.M800ClientResource resource = ClientFactory.createResource();
            resource.setHost(allocation.getHost());
            resource.setPort(allocation.getPort());
            resource.setType(allocation.getType());
            resource.setProtocol(allocation.getProtocol());
            resource.setPriority(allocation.getPriority());
            clientConfiguration.addResource(resource);
        }
        return clientConfiguration;
    }

    private static String pathOf(File file) {
        return file == null ? "" : file.getAbsolutePath();
    }

    /**
     * Called as (remote user name, remote user call code, remote carrier, headers, push call id).
     * An on-net callee is "name@carrier"; an off-net callee (no carrier) is the phone number.
     */
    @Override
    public M800OutgoingCall startOutgoingCall(String userName, String userCallCode, String carrier,
                                              Map<String, String> customHeader, String callId) {
        if (client == null || state != M800CallEngineState.STARTED) {
            logger.error(TAG, "Call engine is not started");
            return null;
        }
        String callee = carrier == null || carrier.isEmpty() ? userName : userName + "@" + carrier;
        String caller = engineConfiguration == null ? "" : engineConfiguration.getUserName();
        return client.createCall(caller, userCallCode, callee, customHeader, callId);
    }

    @Override
    public M800IncomingCall createIncomingCall(Bundle bundle) {
        return client == null ? null : client.catchRemoteNotification(bundle);
    }

    /**
     * Declines the pushed call as busy.
     */
    @Override
    public void restoreState(Bundle bundle) {
        if (client != null) {
            client.rejectCallSinceBusyWithRemoteNotification(bundle);
        }
    }

    @Override
    public void start() {
        if (state == M800CallEngineState.STOPPED) {
            initialize();
        } else if (client != null) {
            client.connect();
        }
    }

    @Override
    public synchronized void stop() {
        if (client != null) {
            client.stop(true);
        }
        setState(M800CallEngineState.STOPPED);
    }

    /**
     * True while a system (GSM) call is ringing or in progress, which keeps VoIP calls out.
     */
    @Override
    public boolean isRunning() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public boolean isEnabled() {
        return engineConfiguration != null;
    }

    @Override
    public synchronized void release() {
        if (client != null) {
            client.stop(false);
            client.removeClientDelegate(this);
            client = null;
        }
        currentSession = null;
        setState(M800CallEngineState.STOPPED);
    }

    @Override
    public File getStorageDirectory() {
        File dir = new File(context.getFilesDir(), "msme");
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning(TAG, "Cannot create " + dir);
        }
        return dir;
    }

    @Override
    public String[] getRequiredPermissions() {
        if (callConfiguration != null && callConfiguration.isVideoCallSupportEnabled()) {
            return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    @Override
    public void setEngineConfiguration(M800CallEngineConfiguration configuration) {
        engineConfiguration = configuration;
    }

    @Override
    public void setCallConfiguration(M800CallConfiguration configuration) {
        callConfiguration = configuration;
    }

    @Override
    public void setCameraSelection(M800Client.M800VideoCameraSelection cameraSelection) {
        this.cameraSelection = cameraSelection;
        if (client != null) {
            client.selectVideoCamera(cameraSelection);
        }
    }

    @Override
    public void setVideoProfile(M800Client.M800VideoCallProfile videoProfile) {
        this.videoProfile = videoProfile;
        if (client != null) {
            client.setVideoCallProfile(videoProfile);
        }
    }

    @Override
    public void setCurrentSession(InternalCallSession session) {
        currentSession = session;
    }

    @Override
    public void addCallCreatedListener(CallCreatedListener listener) {
        callCreatedListeners.add(listener);
    }

    @Override
    public void onClientInitialized(M800Client client, StringMap extraInfo) {
        logger.debug(TAG, "Client initialized");
    }

    @Override
    public void onClientReady(M800Client client, StringMap extraInfo) {
        logger.debug(TAG, "Client ready");
    }

    @Override
    public void onClientNotReady(M800Client client, int reason, StringMap extraInfo) {
        logger.warning(TAG, "Client not ready, reason " + reason);
        setState(M800CallEngineState.STOPPED);
    }

    @Override
    public void onClientRegistered(M800Client client, StringMap extraInfo) {
        setState(M800CallEngineState.STARTED);
    }

    @Override
    public void onIncomingCall(M800Client client, M800IncomingCall call, StringMap extraInfo) {
        logger.debug(TAG, "Incoming call " + call.callID() + " from " + call.remotePhoneNumber());
    }

    @Override
    public void onOodResponse(M800Client client, long type, long callId, short status, boolean delivered) {
        logger.debug(TAG, "OOD response " + type + " for call " + callId + ": " + status);
    }

    /**
     * Crossed calls: when the allowed call is the incoming one this side lost (the outgoing call is
     * dropped); otherwise it won.
     */
    @Override
    public void onCallReconcile(M800Client client, M800Call allowedCall, M800Call rejectedCall, boolean attacking,
                                StringMap extraInfo) {
        boolean allowedIsIncoming = allowedCall.direction() == M800Call.M800CallDirection.Incoming;
        M800Call incoming = allowedIsIncoming ? allowedCall : rejectedCall;
        M800Call outgoing = allowedIsIncoming ? rejectedCall : allowedCall;
        for (CallCreatedListener listener : callCreatedListeners) {
            listener.onCallCreated((M800IncomingCall) incoming, (M800OutgoingCall) outgoing, !allowedIsIncoming);
        }
    }
}
