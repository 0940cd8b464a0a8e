package com.m800.msme.client;

/**
 * Bluetooth SCO (headset voice link) control.
 */
interface BluetoothController {

    interface ScoListener {
        void onConnected();

        void onDisconnected();
    }

    void setScoListener(ScoListener listener);

    void start();

    boolean isScoConnected();

    void setScoEnabled(boolean enabled);
}
