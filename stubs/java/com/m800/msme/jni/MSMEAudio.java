// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the engine's audio unit: mute state, routed to the platform audio director (no audio is captured here).
package com.m800.msme.jni;

public class MSMEAudio {
  private static final MSMEAudio INSTANCE = new MSMEAudio();
  private MSMEAndroidAudioDirector director;
  private boolean muted;

  public static MSMEAudio getAudioRef() { return INSTANCE; }

  public void setAndriodAudioDirector(MSMEAndroidAudioDirector director) { this.director = director; }

  public synchronized void mute() {
    muted = true;
    if (director != null) director.mute();
    MSMEClient.createClient().notifyMute(true);
  }

  public synchronized void unmute() {
    muted = false;
    if (director != null) director.unmute();
    MSMEClient.createClient().notifyMute(false);
  }

  public synchronized boolean isMute() { return muted; }
}
