/*
 * Reports headset presence from M800Audio and turns wired and Bluetooth connection callbacks into
 * connected or disconnected events for one listener. It registers itself as an audio delegate in
 * its constructor.
 */
package com.m800.sdk.call.internal.media;

import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;

public class HeadsetMonitor implements M800AudioDelegate {
    private M800Audio audio;
    /**
     * A single listener; setListener replaces any earlier one and null stops notifications.
     */
    private HeadsetListener listener;


    public HeadsetMonitor(M800Audio audio) {
        this.audio = audio;
        this.audio.addAudioDelegate(this);
    }

    public boolean isHeadsetConnected() {
        // True when either kind of headset is connected.
        return audio.isWiredHeadsetConnected() || audio.isBluetoothHeadsetConnected();
    }

    /**
     * Audio focus changes are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void onBluetoothHeadsetConnectionChanged(boolean connected) {
        notifyHeadsetChanged(connected);
    }

    @Override
    public void onWiredHeadsetConnectionChanged(boolean connected) {
        notifyHeadsetChanged(connected);
    }

    private void notifyHeadsetChanged(boolean connected) {
        if(listener != null) {
            if(connected) {
                listener.onHeadsetConnected();
            } else {
                listener.onHeadsetDisconnected();
            }
        }
    }

    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    public interface HeadsetListener {
        void onHeadsetConnected();
        void onHeadsetDisconnected();
    }

}
