package com.m800.msme.client;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioDelegate;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton that fans out audio focus and headset events to registered delegates on
 * the calling thread.
 */
public class AudioEventCenter {

    private static final String TAG = "M800AudioEventCenter";

    private static AudioEventCenter instance = new AudioEventCenter();

    /**
     * Weak references keep delegates collectable. A cleared entry is skipped but stays in the map
     * until removeDelegate or addDelegate replaces it. The concurrent map allows adding or
     * removing during a notify loop.
     */
    private Map<String,WeakReference<M800AudioDelegate>> delegates = new ConcurrentHashMap<>();

    public static AudioEventCenter getInstance() {
        return instance;
    }

    private AudioEventCenter() {
    }

    public void addDelegate(M800AudioDelegate delegate) {

        if (delegate == null) {
            Log.e(TAG, "Error: cannot add null delegate.");

        } else {
            // Delegates are keyed by hashCode, so a second delegate with an equal hash code counts
            // as already registered while the first one is still reachable.
            String key = String.valueOf(delegate.hashCode());
            WeakReference<M800AudioDelegate> existing = delegates.get(key);

            if (existing != null && existing.get() != null) {
                Log.w(TAG, "Warning: already had this delegate:" + delegate);

            } else {
                delegates.put(key, new WeakReference<M800AudioDelegate>(delegate));
            }
        }
    }

    public void removeDelegate(M800AudioDelegate delegate) {

        if (delegate == null) {
            Log.w(TAG, "Warning: cannot remove null delegate");

        } else {
            String key = String.valueOf(delegate.hashCode());
            delegates.remove(key);
        }
    }

    public void notifyAudioFocusChanged(int focusChange) {

        for (WeakReference<M800AudioDelegate> wkDelegate : delegates.values()) {

            M800AudioDelegate delegate = wkDelegate.get();
            if (delegate != null) {
                delegate.onAudioFocusChange(focusChange);
            }
        }
    }

    public void notifyBluetoothHeadsetChanged(boolean state) {

        for (WeakReference<M800AudioDelegate> wkDelegate : delegates.values()) {

            M800AudioDelegate delegate = wkDelegate.get();
            if (delegate != null) {
                delegate.onBluetoothHeadsetConnectionChanged(state);
            }
        }
    }

    public void notifyWiredHeadsetChanged(boolean state) {

        for (WeakReference<M800AudioDelegate> wkDelegate : delegates.values()) {
            M800AudioDelegate delegate = wkDelegate.get();
            if (delegate != null) {
                delegate.onWiredHeadsetConnectionChanged(state);
            }
        }
    }
}
