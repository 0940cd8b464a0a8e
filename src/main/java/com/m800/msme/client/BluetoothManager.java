package com.m800.msme.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows the SCO audio state broadcasts and starts or stops SCO through the AudioManager.
 */
class BluetoothManager implements BluetoothController {
    private final Context context;
    private final AudioManager audioManager;
    private ScoListener listener;
    private volatile boolean scoConnected;

    BluetoothManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setScoListener(ScoListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                if (connected == scoConnected) {
                    return;
                }
                scoConnected = connected;
                if (listener != null) {
                    if (connected) {
                        listener.onConnected();
                    } else {
                        listener.onDisconnected();
                    }
                }
            }
        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    @Override
    public boolean isScoConnected() {
        return scoConnected;
    }

    @Override
    public void setScoEnabled(boolean enabled) {
        if (enabled) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }
}
