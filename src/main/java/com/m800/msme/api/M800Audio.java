/*
 * Declares the audio control contract for calls. An implementation gets its collaborators through
 * initialize, a BaseAudioDirector and an MSMEAudio. It then handles ringback and disconnect tones,
 * output routing across speaker, wired and Bluetooth headsets, muting, and a set of
 * M800AudioDelegate listeners.
 */
package com.m800.msme.api;

import com.m800.msme.client.BaseAudioDirector;
import com.m800.msme.jni.MSMEAudio;

import javax.annotation.Nonnull;

public interface M800Audio {

    void initialize(BaseAudioDirector audioDirector, MSMEAudio audio);

    void setActive(boolean audioGraphIsReady);

    void stop();

    void playRingback();

    void playDisconnect();

    boolean isPlaying();

    /* handle headset plug*/

    boolean isWiredHeadsetConnected();

    boolean isBluetoothHeadsetConnected();

    void setSpeaker(boolean on);

    void setBluetooth(boolean on);

    void setCommunicationMode(
            boolean isAudioActive,
            boolean useSCOOnly,
            String preferredDeviceId);

    /**
     * Marked Nonnull, so an implementation must return some route even when no headset or speaker
     * is selected.
     */
    @Nonnull
    M800AudioRoutes getRoute();

    void mute();

    void unmute();

    boolean isMute();

    /* Audio delegates */

    void addAudioDelegate(M800AudioDelegate delegate);

    void removeAudioDelegate(M800AudioDelegate delegate);
}
