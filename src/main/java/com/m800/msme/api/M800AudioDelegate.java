/*
 * Callbacks for audio focus changes and for wired or Bluetooth headset connection changes.
 */
package com.m800.msme.api;

public interface M800AudioDelegate {

    void onAudioFocusChange(int focusChange);

    void onWiredHeadsetConnectionChanged(boolean connected);

    void onBluetoothHeadsetConnectionChanged(boolean connected);

}
