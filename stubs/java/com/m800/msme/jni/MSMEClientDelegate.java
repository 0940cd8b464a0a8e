// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the client-event director base; the stand-in MSMEClient calls these on its engine thread.
package com.m800.msme.jni;

public abstract class MSMEClientDelegate {
  public boolean isNeedToRemove() { return false; }
  public String uniqueKey() { return toString(); }
  public void onClientInitialized(MSMEClientRef client, StringMap extraInfo) {}
  public void onClientReady(MSMEClientRef client, StringMap extraInfo) {}
  public void onClientNotReady(MSMEClientRef client, int reason, StringMap extraInfo) {}
  public void onClientRegistered(MSMEClientRef client, StringMap extraInfo) {}
  public void onIncomingCall(MSMEClientRef client, MSMECallRef call, StringMap extraInfo) {}
  public void onOodResponse(MSMEClientRef client, long type, long callId, short status, boolean delivered) {}
  public void onCallReconcile(MSMEClientRef client, MSMECallRef allow, MSMECallRef reject, boolean attacking, StringMap extraInfo) {}
}
