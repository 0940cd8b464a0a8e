// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the director through which the engine drives the platform's audio (no audio is played here).
package com.m800.msme.jni;

public abstract class MSMEAndroidAudioDirector {
  private boolean muted;

  public void setActive(boolean active) {}
  public void mute() { muted = true; }
  public void unmute() { muted = false; }
  public boolean isMute() { return muted; }
  public void playRingback() {}
  public void playDisconnect() {}
  public void stop() {}
  public boolean isPlaying() { return false; }
}
