/*
 * Listens for connectivity-change broadcasts and passes on a single connected flag to registered
 * NetworkStateListener objects. getDefault returns one shared instance, and registerListener and
 * unregisterListener edit a plain list that dispatchConnectivity walks in registration order.
 */
package com.ellanix.tng.consumer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ellanix.tng.base.receiver.NetworkStateListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A broadcast receiver to monitor the network connection status.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    /**
     * The JVM initializes this holder class, and so the instance, only when getDefault first
     * touches it, and class initialization runs once even across threads.
     */
    private static class NetworkStateReceiverHolder
    {
        private final static NetworkStateReceiver instance = new NetworkStateReceiver();
    }

    /**
     * Duplicates are allowed: a listener registered twice is notified twice, and each unregister
     * call removes one copy.
     */
    private List<NetworkStateListener> listeners = new ArrayList<>();

    public static NetworkStateReceiver getDefault()
    {
        return NetworkStateReceiverHolder.instance;
    }

    @Override
    public void onReceive(Context context , Intent intent)
    {
        Timber.d("onReceive intent: %s action: %s", intent, intent != null ? intent.getAction() : null);
        // Null intents and any other action are logged but otherwise ignored.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network at all is reported as disconnected.
            if (networkInfo == null)
            {
                dispatchConnectivity(false);
            }
            else
            {
                dispatchConnectivity(networkInfo.isConnected());
            }
        }
    }

    public void registerListener(NetworkStateListener listener)
    {
        listeners.add(listener);
    }

    public void unregisterListener(NetworkStateListener listener)
    {
        listeners.remove(listener);
    }

    private void dispatchConnectivity(boolean connected)
    {
        for (NetworkStateListener listener : listeners)
        {
            // An exception from one listener is printed and the loop goes on, so later listeners
            // are still notified.
            try
            {
                listener.onConnectivityChanged(connected);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
