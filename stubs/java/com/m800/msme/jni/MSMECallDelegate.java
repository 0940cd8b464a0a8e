// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the call-event director base; the stand-in MSMECall calls these on the engine thread.
package com.m800.msme.jni;

public abstract class MSMECallDelegate {
  public boolean isNeedToRemove() { return false; }
  public String uniqueKey() { return toString(); }
  public void callHoldByLocal(MSMECallRef call, long code) {}
  public void callUnholdByLocal(MSMECallRef call, long code) {}
  public void callHoldByRemote(MSMECallRef call, long code) {}
  public void callUnHoldByRemote(MSMECallRef call, long code) {}
  public void callMuted(MSMECallRef call, long code) {}
  public void callUnmuted(MSMECallRef call, long code) {}
  public void callStartPlayingFilePlayback(MSMECallRef call, long code) {}
  public void callRestartPlayingFilePlayback(MSMECallRef call, long code) {}
  public void callFailedToPlayFilePlayback(MSMECallRef call, long code) {}
  public void callBeginTalking(MSMECallRef call, long code) {}
  public void callTerminated(MSMECallRef call, long code, StringMap headers) {}
  public void callDial(MSMECallRef call, long code) {}
  public void callWillStartMedia(MSMECallRef call, long code) {}
  public void callEstablishing(MSMECallRef call, long code) {}
  public void callAnswering(MSMECallRef call, long code) {}
  public void callAnswered(MSMECallRef call, long code) {}
  public void callProgress(MSMECallRef call, long code, StringMap headers) {}
  public void callWillDestroy(MSMECallRef call, long code) {}
  public void networkQualityReport(MSMECallRef call, long rx, long tx) {}
  public void callNewMediaOffer(MSMECallRef call, EMsmeMediaType mediaType) {}
  public void callEvLocalSurfaceViewCreated(MSMECallRef call, Object surfaceView) {}
  public void callEvRemoteSurfaceViewCreated(MSMECallRef call, Object surfaceView) {}
  public void callReconnecting(MSMECallRef call, int attempt, boolean peerNetworkIssue) {}
  public void callFailedToReconnect(MSMECallRef call, int attempts) {}
  public void callMediaAccepted(MSMECallRef call, EMsmeMediaType mediaType, long code) {}
  public void callMediaRejected(MSMECallRef call, EMsmeMediaType mediaType, long code) {}
  public void callMediaRemoved(MSMECallRef call, EMsmeMediaType mediaType, long code) {}
  public void callMediaStreamLost(MSMECallRef call, EMsmeMediaType mediaType, long code) {}
  public void callMediaStreamResumed(MSMECallRef call, EMsmeMediaType mediaType, long code) {}
  public void callPeerCameraStatusChange(MSMECallRef call, MSMEVideoCameraSelection selection) {}
}
