/*
 * Declares what every audio director supplies on top of MSMEAndroidAudioDirector: setup, speaker
 * and Bluetooth routing, communication mode, route queries and headset state. Protected members
 * stay reachable from M800AudioClient because both live in this package.
 */
package com.m800.msme.client;

import android.content.Context;

import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAndroidAudioDirector;

public abstract class BaseAudioDirector extends MSMEAndroidAudioDirector {

    public abstract void initialize(Context context);
    protected abstract void setSpeaker(boolean active);
    protected abstract void setCommunicationMode(boolean enabled, boolean force, String callId);
    protected abstract boolean isInitialized();
    protected abstract M800AudioRoutes getRoute();
    protected abstract void setBluetooth(boolean on);
    public abstract boolean isBluetoothHeadsetConnected();
    public abstract boolean isWiredHeadsetConnected();

    @Override
    public abstract void setActive(boolean active);
}
