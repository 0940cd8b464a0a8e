/*
 * Tracks connectivity broadcasts and tells registered listeners only when the connected state
 * flips. The receiver is registered in the constructor and keeps the last known state, so repeated
 * broadcasts with an unchanged state produce no callbacks.
 */
package com.m800.sdk.call.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkMonitor {

    private static final String TAG = "NetworkManager";
    private ConnectivityManager connectivityManager;

    /**
     * The copy-on-write set ignores duplicate listeners and lets listeners add or remove
     * themselves during a callback loop without breaking it.
     */
    private final Set<NetworkListener> listeners = new CopyOnWriteArraySet<NetworkListener>();
    private AbstractLogger logger;

    public NetworkMonitor(Context context, AbstractLogger logger) {
        // Must be assigned before the receiver is created, because the receiver's field
        // initializer calls isConnected.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new NetworkChangeReceiver(), networkStateFilter);
        this.logger = logger;
    }

    public void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkListener {
        void onAvailable();

        void onUnavailable();
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Captures the state at registration time. For example, if the device is online at
         * construction, the first online broadcast notifies no one.
         */
        private boolean connected = isConnected();

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
                if (isConnected() != connected) {
                    connected = isConnected();
                    if (connected) {
                        logger.debug(TAG, "Network is available");
                        for (NetworkListener listener : listeners) {
                            listener.onAvailable();
                        }
                    } else {
                        logger.debug(TAG, "Network is not available");
                        for (NetworkListener listener : listeners) {
                            listener.onUnavailable();
                        }
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; no active network counts as
        // disconnected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

}
