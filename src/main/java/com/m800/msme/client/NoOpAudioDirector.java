/*
 * Audio director that does nothing, built by ClientFactory when audio controls are disabled. Every
 * command is empty. Its queries report no headsets, a null route and the base class's mute state.
 */
package com.m800.msme.client;

import android.content.Context;

import com.m800.msme.api.M800AudioRoutes;

public class NoOpAudioDirector extends BaseAudioDirector {

    NoOpAudioDirector() {
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    protected boolean isInitialized() {
        // Always false, so ClientFactory.createClient calls initialize here and initializes audio
        // again on every call.
        return false;
    }

    @Override
    public void mute() {
    }

    @Override
    public void unmute() {
    }

    @Override
    public boolean isMute() {
        // Answers from BaseAudioDirector, because mute and unmute here do nothing of their own.
        return super.isMute();
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    protected void setCommunicationMode(boolean active, boolean useSpeaker, String audioRoute) {
    }

    @Override
    public void playRingback() {
    }

    @Override
    public void playDisconnect() {
    }

    @Override
    protected void setSpeaker(boolean useSpeaker) {
    }

    @Override
    protected void setBluetooth(boolean useBluetooth) {
    }

    @Override
    protected M800AudioRoutes getRoute() {
        // Returns null rather than a route, so callers must handle a missing route.
        return null;
    }

    @Override
    public boolean isBluetoothHeadsetConnected() {
        return false;
    }

    @Override
    public boolean isWiredHeadsetConnected() {
        return false;
    }
}
