/*
 * Fans native client events out to registered listeners. The single center is registered on the
 * native client by getOrCreate in ClientImpl, and ClientImpl's add and remove delegate calls put
 * listeners into its weak map. Each event callback walks the map and skips listeners that have
 * been collected. It wraps the native client, and any calls, into ClientImpl and CallImpl objects
 * and calls the same event on each live listener. A listener that throws is logged and the walk
 * goes on to the next one, and the concurrent map lets listeners be added or removed while an
 * event is being delivered.
 */
package com.m800.msme.client;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientDelegate;
import com.m800.msme.jni.MSMEClientRef;
import com.m800.msme.jni.StringMap;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends the native delegate type so the native client can call these methods directly; the one
 * instance is created eagerly when the class loads.
 */
public class ClientEventCenter extends MSMEClientDelegate {
	private static final String LOG_TAG = "M800ClientEventCenter";
	private static ClientEventCenter INSTANCE = new ClientEventCenter();

	/**
	 * Keyed by the delegate's hashCode as a string, so two delegates with equal hash codes share
	 * one slot. Values are weak, so the center never keeps a delegate alive. Cleared entries stay
	 * until removeDelegate is called or addDelegate replaces them.
	 */
	private Map<String, WeakReference<M800ClientDelegate>> delegates = new ConcurrentHashMap<String, WeakReference<M800ClientDelegate>>();

	public static ClientEventCenter getInstance() {
		return INSTANCE;
	}

	private ClientEventCenter() {
	}

	/**
	 * The result is only logged: -1 for null, 1 when a live delegate already holds the same key, 0
	 * when stored. For example, a delegate whose hashCode is 42 is stored under the key "42".
	 * Adding it again while it is alive leaves the map unchanged, but once that reference has been
	 * collected the stale slot is overwritten.
	 */
	public void addDelegate(M800ClientDelegate delegate) {
		Log.d(LOG_TAG, "addClientDeleate()");
		int result = 0;
		if (delegate == null) {
			Log.e(LOG_TAG, "Error: cannot add null delegate.");
			result = -1;
		} else {
			String key = String.valueOf(delegate.hashCode());
			// A duplicate key keeps the first delegate while it is still reachable, and the new one
			// is not stored.
			WeakReference<M800ClientDelegate> existing = delegates.get(key);
			if (existing != null && existing.get() != null) {
				Log.w(LOG_TAG, "Warning: already had this delegate:"
						+ delegate);
				result = 1;
			} else {
				delegates.put(key, new WeakReference<M800ClientDelegate>(delegate));
			}
		}
		Log.d(LOG_TAG, "addClientDelegate()-Exit:" + result);
	}

	/**
	 * Removes by hash key, so it clears whatever delegate occupies that slot, even a different
	 * object with the same hashCode; removing a delegate that was never added changes nothing.
	 */
	public void removeDelegate(M800ClientDelegate delegate) {
		if (delegate == null) {
			Log.w(LOG_TAG, "Warning: cannot remove null delegate");
		} else {
			String key = String.valueOf(delegate.hashCode());
			delegates.remove(key);
		}
	}

	@Override
	public boolean isNeedToRemove() {
		return false;
	}

	@Override
	public String uniqueKey() {
		return this.toString();
	}

	/**
	 * Client-level events hand the listener null instead of the native extraInfo map; only the
	 * incoming-call and reconcile events pass extraInfo through.
	 */
	@Override
	public void onClientInitialized(MSMEClientRef clientRef,
			StringMap extraInfo) {
		Log.d(LOG_TAG, "onClientInitialized");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				// Locks the native reference once per live listener; after the first creation
				// getOrCreate hands back the same shared ClientImpl each time.
				ClientImpl client = ClientImpl.getOrCreate(clientRef.lock());
				try {
					delegate.onClientInitialized(client, null);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onClientInitialized() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}

	@Override
	public void onClientReady(MSMEClientRef clientRef,
			StringMap extraInfo) {
		Log.d(LOG_TAG, "onClientReady");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				ClientImpl client = ClientImpl.getOrCreate(clientRef.lock());
				try {
					delegate.onClientReady(client, null);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onClientReady() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}

	@Override
	public void onClientNotReady(MSMEClientRef clientRef,
			int reason, StringMap extraInfo) {
		Log.d(LOG_TAG, "onClientNotReady");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				ClientImpl client = ClientImpl.getOrCreate(clientRef.lock());
				try {
					delegate.onClientNotReady(client, reason, null);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onClientNotReady() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}

	@Override
	public void onClientRegistered(MSMEClientRef clientRef,
			StringMap extraInfo) {
		Log.d(LOG_TAG, "onClientRegistered");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				ClientImpl client = ClientImpl.getOrCreate(clientRef.lock());
				try {
					delegate.onClientRegistered(client, null);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onClientRegistered() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}

	/**
	 * Both wrappers are built inside the loop after the null check, so nothing is locked or
	 * wrapped when no listener is alive.
	 */
	@Override
	public void onIncomingCall(MSMEClientRef clientRef,
			MSMECallRef callRef, StringMap extraInfo) {
		Log.d(LOG_TAG, "onIncomingCall");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				MSMEClient client = clientRef.lock();
				MSMECall call = callRef.lock();
				ClientImpl clientImpl = ClientImpl.getOrCreate(client);
				CallImpl callImpl = CallImpl.wrap(call);
				try {
					delegate.onIncomingCall(clientImpl, callImpl, extraInfo);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onIncomingCall() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}

	/**
	 * The numeric fields are forwarded unchanged; this event carries no extraInfo.
	 */
	@Override
	public void onOodResponse(MSMEClientRef clientRef,
			long type, long callId, short status, boolean deliveryStatus) {
		Log.d(LOG_TAG, "onOodResponse");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				ClientImpl client = ClientImpl.getOrCreate(clientRef.lock());
				try {
					delegate.onOodResponse(client, type, callId, status,
							deliveryStatus);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onOodResponse() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}

	/**
	 * The allowed and rejected calls are locked and wrapped separately, then passed with the
	 * attacking flag and extraInfo in that order.
	 */
	@Override
	public void onCallReconcile(MSMEClientRef clientRef,
			MSMECallRef allowRef,
			MSMECallRef rejectRef, boolean attacking,
			StringMap extraInfo) {
		Log.d(LOG_TAG, "CallReconcile");
		Collection<WeakReference<M800ClientDelegate>> clientDelegates = delegates
				.values();
		for (WeakReference<M800ClientDelegate> e : clientDelegates) {
			M800ClientDelegate delegate = e.get();
			if (delegate != null) {
				MSMEClient client = clientRef.lock();
				MSMECall allowCall = allowRef.lock();
				MSMECall rejectCall = rejectRef.lock();
				ClientImpl clientImpl = ClientImpl.getOrCreate(client);
				CallImpl allowCallImpl = CallImpl.wrap(allowCall);
				CallImpl rejectCallImpl = CallImpl.wrap(rejectCall);
				try {
					delegate.onCallReconcile(clientImpl, allowCallImpl,
						  rejectCallImpl, attacking, extraInfo);
				} catch (Exception e1) {
					Log.e(LOG_TAG,
							"onCallReconcile() - Cannot execute on delegate:"
									+ delegate);
				}
			}
		}
	}
}
