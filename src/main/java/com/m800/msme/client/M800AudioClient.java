/*
 * Implements the public M800Audio API as a thin logging front: mute state goes to the MSMEAudio
 * object, focus, communication mode, routing and tones go to the audio director, and delegate
 * registration goes to the event center given at construction. initialize must supply the director
 * and MSMEAudio before any other call, since both fields stay null until then. Each call returns
 * whatever the target returns, with no state kept here.
 */
package com.m800.msme.client;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAudio;

import javax.annotation.Nonnull;

public class M800AudioClient implements M800Audio {

    private static final String TAG = "M800Client";

    private AudioEventCenter eventCenter;

    private MSMEAudio msmeAudio;
    private BaseAudioDirector audioDirector;

    /**
     * Package-private; the event center passed here receives every delegate added or removed
     * through this client.
     */
    M800AudioClient(AudioEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    @Override
    public void initialize(BaseAudioDirector audioDirector, MSMEAudio msmeAudio) {
        this.audioDirector = audioDirector;
        this.msmeAudio = msmeAudio;
    }

    @Override
    public void addAudioDelegate(M800AudioDelegate delegate) {
        Log.d(TAG, "addAudioDelegate");
        eventCenter.addDelegate(delegate);
    }

    @Override
    public void removeAudioDelegate(M800AudioDelegate delegate) {
        Log.d(TAG, "removeAudioDelegate");
        eventCenter.removeDelegate(delegate);
    }

    /**
     * Mute, unmute and isMute go to MSMEAudio rather than to the audio director.
     */
    @Override
    public void mute() {
        Log.d(TAG, "Mute");
        msmeAudio.mute();
    }

    @Override
    public void unmute() {
        Log.d(TAG, "UnMute");
        msmeAudio.unmute();
    }

    @Override
    public boolean isMute() {
        Log.d(TAG, "isMute");
        return msmeAudio.isMute();
    }

    @Override
    public void setActive(boolean active) {
        Log.d(TAG, "setActive");
        audioDirector.setActive(active);
    }

    @Override
    public void setCommunicationMode(boolean active, boolean force, String callid) {
        Log.d(TAG, "setCommunicationMode");
        audioDirector.setCommunicationMode(active, force, callid);
    }

    @Override
    public void playRingback() {
        // Intentionally does nothing.
    }

    @Override
    public void playDisconnect() {
        Log.d(TAG, "playStop");
        audioDirector.playDisconnect();
    }

    /**
     * Stop is forwarded to the director even though playRingback here never starts anything.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");
        audioDirector.stop();
    }

    @Override
    public boolean isPlaying() {
        Log.d(TAG, "isPlaying");
        return audioDirector.isPlaying();
    }

    @Override
    public void setSpeaker(boolean active) {
        Log.d(TAG, "setSpeaker:"+ String.valueOf(active));
        audioDirector.setSpeaker(active);
    }

    @Override
    public void setBluetooth(boolean active) {
        Log.d(TAG, "setBluetooth:"+ String.valueOf(active));
        audioDirector.setBluetooth(active);
    }

    /**
     * Forwards the director's route unchanged; the director's signature marks it non-null.
     */
    @Override
    @Nonnull
    public M800AudioRoutes getRoute() {
        Log.d(TAG, "getRoute");
        return audioDirector.getRoute();
    }

    @Override
    public boolean isBluetoothHeadsetConnected() {
        return audioDirector.isBluetoothHeadsetConnected();
    }

    @Override
    public boolean isWiredHeadsetConnected() {
        return audioDirector.isWiredHeadsetConnected();
    }
}
