package com.ellanix.tng.base.receiver;

/**
 * A component which is notified when the network state changes
 */
public interface NetworkStateListener {

    /**
     *
     * @param connected true if the device network has connectivity
     */
    void onConnectivityChanged(boolean connected);
}
