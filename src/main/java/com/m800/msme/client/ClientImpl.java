/*
 * Adapts the native client to the public client interface, keeping a single wrapper per process.
 * getOrCreate stores the first wrapper under a fixed key and registers the event center as the
 * native client's delegate, and the constructor installs ClientFeature, so native events and
 * native queries both route back into Java. Most methods first check that a native client exists;
 * if not, they log and return a neutral value such as null, -1, false, an empty string or Stopped.
 * Calls are wrapped with CallImpl, push bundles are reshaped into the native string map, and API
 * enums are mapped onto their native counterparts.
 */
package com.m800.msme.client;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.EMSMEVideoCallProfile;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMEClientState;
import com.m800.msme.jni.MSMEVideoCameraSelection;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClientImpl implements M800Client {
	private static final String LOG_TAG = "M800Client";
	/**
	 * Holds at most one entry, under a fixed key, so the map acts as a process-wide single slot.
	 */
	private static Map<String, ClientImpl> INSTANCES = new HashMap<String, ClientImpl>();
	private final MSMEClient nativeClient;
	/**
	 * Set only through createWithContext; it stays null until then, which ClientFeature treats as
	 * background.
	 */
	private Context context;

	private void setContext(@Nonnull Context context) {
		this.context = context;
	}

	@Nullable
	public Context getContext() {
		return context;
	}

	/**
	 * Creates a native client and sets the context on the shared wrapper; if a wrapper already
	 * exists, only the context changes and the native client just created is not used.
	 */
	@Nonnull
	protected static ClientImpl createWithContext(@Nonnull Context context) {
		ClientImpl client = getOrCreate(MSMEClient.createClient());
		client.setContext(context);
		return client;
	}

	@Nonnull
	protected static ClientImpl createDefault() {
		return getOrCreate(MSMEClient.createClient());
	}

	/**
	 * Only the first call uses its argument: it wraps that client, registers ClientEventCenter on
	 * it and stores the wrapper. Every later call returns that first wrapper, whatever client is
	 * passed. The client must be non-null on that first call, since the delegate is added to it.
	 */
	@Nonnull
	protected static ClientImpl getOrCreate(MSMEClient client) {

		ClientImpl clientImpl = INSTANCES.get("MSMEClient-Singleton");
		if (clientImpl == null) {
			clientImpl = new ClientImpl(client);
			client.addClientDelegate(ClientEventCenter.getInstance());
			INSTANCES.put("MSMEClient-Singleton", clientImpl);
		}

		return clientImpl;
	}

	/**
	 * The media engine name is logged before the null check; getMediaEngineName returns an empty
	 * string for a null client. ClientFeature is installed only when a native client exists, so
	 * the native side can query network and app state.
	 */
	public ClientImpl(MSMEClient nativeClient) {
		this.nativeClient = nativeClient;
		Log.d(LOG_TAG, "Create client with c++ object:" + this.nativeClient);
		Log.d(LOG_TAG, "Using media engine:" + this.getMediaEngineName());
		if (this.nativeClient != null) {
			this.nativeClient.setClientFeature(ClientFeature.getInstance());
		}
	}

	/**
	 * Compares swig values one by one; a state outside the six known ones is logged and reported
	 * as Stopped, the same as Finialized.
	 */
	@Override
	public @Nonnull M800ClientState getState() {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "getState()-Exit(), NO JNI CLIENT");
			return M800ClientState.Stopped;
		} else {
			MSMEClientState clientState = this.nativeClient.clientState();
			M800ClientState result = M800ClientState.Stopped;
			if (clientState.swigValue() == MSMEClientState.Finialized
					.swigValue()) {
				result = M800ClientState.Stopped;
			} else if (clientState.swigValue() == MSMEClientState.Initializing
					.swigValue()) {
				result = M800ClientState.Initializing;
			} else if (clientState.swigValue() == MSMEClientState.Initialized
					.swigValue()) {
				result = M800ClientState.Initialized;
			} else if (clientState.swigValue() == MSMEClientState.Configurating
					.swigValue()) {
				result = M800ClientState.Configurating;
			} else if (clientState.swigValue() == MSMEClientState.Ready
					.swigValue()) {
				result = M800ClientState.Ready;
			} else if (clientState.swigValue() == MSMEClientState.Registered
					.swigValue()) {
				result = M800ClientState.Registered;
			} else {
				Log.e(LOG_TAG, "NOT APPLICABLE");
			}
			return result;
		}
	}

	/**
	 * config must be a ClientConfigurationImpl or the cast throws; ICE is switched on in the
	 * native configuration whatever the caller set.
	 */
	@Override
	public void start(M800ClientConfiguration config) {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "start()-Exit(), NO JNI CLIENT");
		} else {
			MSMEClientConfiguration msmeConfig = ((ClientConfigurationImpl)config).getNativeConfiguration();
			msmeConfig.setEnabledICE(true);
			this.nativeClient.start(msmeConfig);
		}
	}

	@Override
	public void stop(boolean userInitiated) {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "stop()-Exit(), NO JNI CLIENT");
		} else {
			this.nativeClient.stop(userInitiated);
		}
	}

	@Override
	public void connect() {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "connect()-Exit(), NO JNI CLIENT");
		} else {
			this.nativeClient.connect();
		}
	}

	/**
	 * Each call builds a new wrapper around the native configuration, or returns null when there
	 * is none.
	 */
	@Override
	@Nullable
	public M800ClientConfiguration getCurrentConfiguration() {
		M800ClientConfiguration config = null;
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "getCurrentConfiguration()-Exit(), NO JNI CLIENT");
		} else {
			MSMEClientConfiguration msmeConfig = this.nativeClient
					.configuration();
			if (msmeConfig != null) {
				config = new ClientConfigurationImpl(msmeConfig);
			}
		}
		return config;
	}

	@Override
	public void addClientDelegate(M800ClientDelegate delegate) {
		Log.d(LOG_TAG, "addClientDelegate:" + delegate);
		ClientEventCenter.getInstance().addDelegate(delegate);
	}

	@Override
	public void removeClientDelegate(M800ClientDelegate delegate) {
		Log.d(LOG_TAG, "removeClientDelegate" + delegate);
		ClientEventCenter.getInstance().removeDelegate(delegate);
	}

	/**
	 * Parameters are copied into a native map first, even when no native client exists. An empty
	 * or null callee forces name to an empty string, as does a null name; for example callee ""
	 * with name "x" sends name "". The result is null when the native client returns no call.
	 */
	@SuppressWarnings("boxing")
	@Override
	@Nullable
	public M800OutgoingCall createCall(String callerId, String name,
			String callee, Map<String, String> params, String callId) {
		CallImpl call = null;
		StringMap p = new StringMap();
		if (params != null) {
			for (String key : params.keySet()) {
				p.set(key, params.get(key));
				Log.d(LOG_TAG, "CreateCall key:" + key + " value:"
						+ params.get(key));
			}
		}
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "createCall()-Exit(), NO JNI CLIENT");
		} else {
			if (TextUtils.isEmpty(callee)) {
				name = "";
			}
			if (name == null) {
				name = "";
			}
			MSMECall cCall = this.nativeClient.createCall(callerId, name,
					callee, p, callId, false);
			if (cCall == null) {
				call = null;
			} else {
				call = CallImpl.wrap(cCall);
			}
		}
		return call;
	}

	/**
	 * A null or empty callId returns null before the native client is checked.
	 */
	@Override
	@Nullable
	public M800Call getCall(String callId) {
		if (callId == null || callId.isEmpty()) {
			return null;
		}
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "getCall()-Exit(), NO JNI CLIENT");
			return null;
		}
		final MSMECall call = this.nativeClient.getCall(callId);
		return CallImpl.wrap(call);
	}

	@Override
	@Nullable
	public M800Call getCurrentCall() {
		MSMECall call = null;
		return CallImpl.wrap(call);
	}

	/**
	 * Accepts only bundles that are incoming or missed call notifications; every rejected case,
	 * and any exception from the native call, returns null.
	 */
	@Override
	@Nullable
	public M800IncomingCall catchRemoteNotification(Bundle pushInfo) {
		CallImpl call = null;
		Log.d(LOG_TAG, "catchRemoteNotification()");
		if (pushInfo == null) {
			Log.e(LOG_TAG, "catchRemoteNotification()-Exit(-1) push info is null.");
		} else if (this.nativeClient == null) {
			Log.e(LOG_TAG, "catchRemoteNotification()-Exit(-2), NO JNI CLIENT");
		} else if (M800CallNotification
				.isMissedCallNotification(pushInfo) == false
				&& M800CallNotification
						.isIncomingCallNotification(pushInfo) == false) {
			Log.e(LOG_TAG,
					"catchRemoteNotification()-Exit(-3), Neither incoming call nor missed call notification");
		} else {
			Log.d(LOG_TAG, "catchRemoteNotification()-pushInfo:" + pushInfo);
			// Short keys are added on top of the copied bundle: type goes to t, caller to f and
			// callId to c (the last two only when caller is present), and m to media. For example,
			// a bundle holding type, caller and callId gains t, f and c beside its original keys.
			StringMap map = BundleUtils.toStringMap(pushInfo);
			map.set("t", pushInfo.getString("type"));
			if (pushInfo.containsKey("caller")) {
				map.set("f", pushInfo.getString("caller"));
				map.set("c", pushInfo.getString("callId"));
			}
			if (pushInfo.containsKey("m")) {
				map.set("media", pushInfo.getString("m"));
			}
			try {
				MSMECall cCall = this.nativeClient.catchRemoteNotification(map);
				if (cCall != null) {
					call = CallImpl.wrap(cCall);
					Log.d(LOG_TAG, "catchRemoteNotification()-Exit(0)");
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "CatchRemoteNotification() throw a exception:",
						e);
			}
		}
		return call;
	}

	/**
	 * Builds the same short-key map as catchRemoteNotification but without the notification-type
	 * check or the media key; exceptions from the native call are logged and not rethrown.
	 */
	@Override
	public void rejectCallSinceBusyWithRemoteNotification(Bundle pushInfo) {
		Log.d(LOG_TAG, "rejectCallSinceBusyWithRemoteNotification()");
		if (pushInfo == null) {
			Log.e(LOG_TAG, "rejectCallSinceBusyWithRemoteNotification()-Exit() push info is null.");
		} else if (this.nativeClient == null) {
			Log.e(LOG_TAG, "rejectCallSinceBusyWithRemoteNotification()-Exit(), NO JNI CLIENT");
		} else {
			Log.d(LOG_TAG, "rejectCallSinceBusyWithRemoteNotification()-pushInfo:" + pushInfo);
			StringMap map = BundleUtils.toStringMap(pushInfo);
			map.set("t", pushInfo.getString("type"));
			if (pushInfo.containsKey("caller")) {
				map.set("f", pushInfo.getString("caller"));
				map.set("c", pushInfo.getString("callId"));
			}
			try {
				this.nativeClient.rejectCallSinceBusyWithRemoteNotification(map);
			} catch (Exception e) {
				Log.e(LOG_TAG, "rejectCallSinceBusyWithRemoteNotification() throw a exception:",
						e);
			}
		}
	}

	/**
	 * Returns an empty string rather than null when there is no native client; the constructor
	 * calls this before it checks nativeClient.
	 */
	@Override
	public @Nonnull String getMediaEngineName() {
		String result = "";
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "getMediaEngineName()-Exit(), NO JNI CLIENT");
		} else {
			result = this.nativeClient.getMediaEngineName();
		}
		return result;
	}

	@Override
	public void notifyNetworkChange() {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "notifyNetworkChange()-Exit(), NO JNI CLIENT");
		} else {
			this.nativeClient.notifyNetworkChange();
		}
	}

	/**
	 * -1 is returned when there is no native client, distinct from a real count of zero.
	 */
	@Override
	public int getNumOfActiveCallsExcept(String callId) {
		int result = -1;
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "notifyNetworkChange()-Exit(), NO JNI CLIENT");
		} else {
			result = this.nativeClient.getNumOfActiveCallsExcept(callId);
		}
		return result;
	}

	@Override
	public int getNumOfCalls() {
		int result = -1;
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "notifyNetworkChange()-Exit(), NO JNI CLIENT");
		} else {
			result = this.nativeClient.getNumOfCalls();
		}
		return result;
	}

	/**
	 * Counts all calls, not only active ones: 2 or more calls give true, 0 or 1 give false.
	 */
	@Override
	public boolean hasCallActiveExcept() {
		boolean result = false;
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "notifyNetworkChange()-Exit(), NO JNI CLIENT");
		} else {
			result = this.nativeClient.getNumOfCalls() > 1 ? true : false;
		}
		return result;
	}

	/**
	 * Copies the native string list into a new array, narrowing its size to int; with no native
	 * client the array is empty.
	 */
	@Override
	public String[] getCurrentCalls() {
		String[] arrayList;
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "getCurrentCalls()-Exit(), NO JNI CLIENT");
			arrayList = new String[0];
		} else {
			StringList currentCalls = this.nativeClient.getCurrentCalls();
			arrayList = new String[(int)currentCalls.size()];
			for (int i = 0; i < currentCalls.size(); i++) {
				arrayList[i] = currentCalls.get(i);
			}
		}
		return arrayList;
	}

	/**
	 * Unlike the no-argument overload, this asks the native client directly about calls other than
	 * callId.
	 */
	@Override
	public boolean hasCallActiveExcept(String callId) {
		boolean result = false;
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "notifyNetworkChange()-Exit(), NO JNI CLIENT");
		} else {
			result = this.nativeClient.hasCallActiveExcept(callId);
		}
		return result;
	}

	/**
	 * Front and back map directly; any other selection becomes unspecified.
	 */
	@Override
	public void selectVideoCamera(com.m800.msme.api.M800Client.M800VideoCameraSelection videoCameraSelection) {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "selectVideoCamera()-Exit(), NO JNI CLIENT");
		} else {
			MSMEVideoCameraSelection selection = MSMEVideoCameraSelection.eMSME_VC_UNSPECIFIED;
			switch (videoCameraSelection) {
				case M800_VIDEO_CAMERA_FRONT :
					selection = MSMEVideoCameraSelection.eMSME_VC_FRONT;
					break;
				case M800_VIDEO_CAMERA_BACK :
					selection = MSMEVideoCameraSelection.eMSME_VC_BACK;
					break;
				default :
					selection = MSMEVideoCameraSelection.eMSME_VC_UNSPECIFIED;
					break;
			}
			this.nativeClient.selectVideoCamera(selection);
		}
	}

	/**
	 * Each API profile maps to the native profile of the same name; an unmatched value falls back
	 * to CIF at 15 fps.
	 */
	@Override
	public void setVideoCallProfile(com.m800.msme.api.M800Client.M800VideoCallProfile profile) {
		if (this.nativeClient == null) {
			Log.e(LOG_TAG, "setVideoCallProfile()-Exit(), NO JNI CLIENT");
		} else {
			EMSMEVideoCallProfile cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_CIF_15FPS;
			switch(profile) {
				case M800_VIDEO_CALL_PROFILE_QCIF_15FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_QCIF_30FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_QCIF_30FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_CIF_15FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_CIF_15FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_CIF_30FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_CIF_30FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_480P_15FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_480P_15FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_480P_30FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_480P_30FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_VGA_15FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_VGA_15FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_VGA_30FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_VGA_30FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_720HD_15FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_720HD_15FPS;
					break;
				case M800_VIDEO_CALL_PROFILE_720HD_30FPS:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_720HD_30FPS;
					break;
				default:
					cProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_CIF_15FPS;
					break;
			}
			this.nativeClient.setVideoCallProfile(cProfile);
		}
	}
}
