// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// one call of the emulated engine, signalled through the SBC (MSMEClient). Outgoing: dial() invites the callee and
// gives callDial, callProgress(180) once the callee's phone rings, then, when the remote side answers,
// callEstablishing, callWillStartMedia, callMediaAccepted(audio) and callBeginTalking. Incoming: answer() gives
// callAnswering, callEstablishing, callWillStartMedia and callBeginTalking. hangup()/cancel()/reject() and the
// remote side's hang-up give callTerminated and callWillDestroy; hold()/unhold() give callHoldByLocal/
// callUnholdByLocal here and callHoldByRemote/callUnHoldByRemote on the other side.
package com.m800.msme.jni;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MSMECall {
  static final int INCOMING = 0;
  static final int OUTGOING = 1;

  private final MSMEClient client;
  private final String callId;
  private final int direction;
  private final String myId;
  private final String remoteNumber;
  private final String remoteCarrier;
  private volatile String pushCallId;
  private final boolean pushCall;
  final StringMap headers = new StringMap();
  private final CopyOnWriteArrayList<MSMECallDelegate> delegates = new CopyOnWriteArrayList<MSMECallDelegate>();
  private volatile MSMECallState state;
  private volatile long startTime, establishedTime, endTime;
  private volatile int statusCode;
  private boolean iceEnabled;
  private boolean videoEnabled;
  private boolean audioEnabled = true;

  MSMECall(MSMEClient client, String callId, int direction, String myId, String remote, String pushCallId, boolean pushCall) {
    this.client = client;
    this.callId = callId;
    this.direction = direction;
    this.myId = myId == null ? "" : myId;
    int at = remote == null ? -1 : remote.indexOf('@');
    this.remoteNumber = at < 0 ? (remote == null ? "" : remote) : remote.substring(0, at);
    this.remoteCarrier = at < 0 ? "" : remote.substring(at + 1);
    this.pushCallId = pushCallId == null ? "" : pushCallId;
    this.pushCall = pushCall;
    this.startTime = System.currentTimeMillis();
    this.state = direction == INCOMING ? MSMECallState.Incoming : MSMECallState.Idle;
  }

  public void addDelegate(MSMECallDelegate delegate) {
    if (delegate != null && !delegates.contains(delegate)) delegates.add(delegate);
  }

  public void removeDelegate(MSMECallDelegate delegate) { delegates.remove(delegate); }

  public String callID() { return callId; }
  public int callType() { return remoteCarrier.isEmpty() && remoteNumber.startsWith("+") ? 1 : 0; }
  public int direction() { return direction; }
  public long startTime() { return startTime; }
  public long endTime() { return endTime; }
  public long establishedTime() { return establishedTime; }
  public String remotePhoneNumber() { return remoteNumber; }
  public String remoteCarrier() { return remoteCarrier; }
  public String myId() { return myId; }
  public MSMECallState callState() { return state; }
  public int statusCode() { return statusCode; }
  public boolean hasOtherActiveCalls() { return client.hasCallActiveExcept(callId); }
  public String getPushCallId() { return pushCallId; }
  void setPushCallId(String id) { pushCallId = id; }
  public boolean isPushCall() { return pushCall; }
  public void enableICE(boolean enable) { iceEnabled = enable; }
  public boolean isEnableICE() { return iceEnabled; }
  public void addCustomSIPHeader(String name, String value) { headers.set(name, value); }
  public void removeCustomSIPHeader(String name) { headers.del(name); }
  public void sendDTMF(String dtmf) {}
  public void rejectVideoRequest() {}
  public void startFilePlayback(String path, boolean loop, int index, boolean encryption, long keyLength) {}
  public void stopFilePlayback(long playbackId) {}
  public void setVideoRenderSurfaces(Object view, int type, long left, long top, long width, long height, long zOrder, int scaling) {}
  public void setVideoRotation(int rotation) {}

  boolean isActive() {
    return state != MSMECallState.Terminated;
  }

  public void enableMedia(final EMsmeMediaType type, final boolean enable) {
    if (type == EMsmeMediaType.eMSME_MEDIA_VIDEO) videoEnabled = enable; else audioEnabled = enable;
  }

  public void dial() {
    if (direction != OUTGOING || state != MSMECallState.Idle) return;
    state = MSMECallState.Outgoing;
    startTime = System.currentTimeMillis();
    MSMEClient.post(new Runnable() {
      public void run() {
        for (MSMECallDelegate d : delegates) d.callDial(ref(), 0);
        try {
          String callee = remoteCarrier.isEmpty() ? remoteNumber : remoteNumber + "@" + remoteCarrier;
          if (!client.send(new JSONObject().put("op", "invite").put("to", callee).put("ref", callId).put("video", videoEnabled))) terminate(503);
        } catch (JSONException e) {
          terminate(500);
        }
      }
    });
  }

  /** To the SBC about this call (ring, answer, hold, unhold, bye). */
  void send(String op) {
    try {
      client.send(new JSONObject().put("op", op).put("call", pushCallId).put("code", statusCode));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The other side, through the SBC; runs on the engine thread. */
  void signal(String op, int code) {
    if (state == MSMECallState.Terminated) return;
    if (op.equals("ring") && state == MSMECallState.Outgoing) {
      for (MSMECallDelegate d : delegates) d.callProgress(ref(), 180, new StringMap());
    } else if (op.equals("answer") && state == MSMECallState.Outgoing) {
      establish();
    } else if (op.equals("hold") && state == MSMECallState.Talking) {
      state = MSMECallState.RemoteHeld;
      for (MSMECallDelegate d : delegates) d.callHoldByRemote(ref(), 0);
    } else if (op.equals("unhold") && state == MSMECallState.RemoteHeld) {
      state = MSMECallState.Talking;
      for (MSMECallDelegate d : delegates) d.callUnHoldByRemote(ref(), 0);
    } else if (op.equals("bye")) {
      terminate(code);
    }
  }

  public void cancel() { hangup(); }

  public void answer() {
    if (direction != INCOMING || state != MSMECallState.Incoming) return;
    state = MSMECallState.Answering;
    MSMEClient.post(new Runnable() {
      public void run() {
        send("answer");
        for (MSMECallDelegate d : delegates) d.callAnswering(ref(), 0);
        establish();
      }
    });
  }

  public void reject(String reason) {
    if (direction != INCOMING || state != MSMECallState.Incoming) return;
    hangup("Busy".equals(reason) ? "486" : "603", false);
  }

  public void hangup() {
    hangup("0", false);
  }

  public void hangup(String statusCode, boolean forkInvite) {
    if (state == MSMECallState.Terminated) return;
    final int code;
    try {
      code = Integer.parseInt(statusCode);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("status code " + statusCode);
    }
    state = MSMECallState.Terminated;
    this.statusCode = code;
    MSMEClient.post(new Runnable() {
      public void run() {
        send("bye");
        notifyTerminated(code);
      }
    });
  }

  public void hold() {
    if (state != MSMECallState.Talking) return;
    state = MSMECallState.LocalHeld;
    MSMEClient.post(new Runnable() {
      public void run() {
        send("hold");
        for (MSMECallDelegate d : delegates) d.callHoldByLocal(ref(), 0);
      }
    });
  }

  public void unhold() {
    if (state != MSMECallState.LocalHeld) return;
    state = MSMECallState.Talking;
    MSMEClient.post(new Runnable() {
      public void run() {
        send("unhold");
        for (MSMECallDelegate d : delegates) d.callUnholdByLocal(ref(), 0);
      }
    });
  }

  void notifyMute(final boolean muted) {
    MSMEClient.post(new Runnable() {
      public void run() {
        for (MSMECallDelegate d : delegates) {
          if (muted) d.callMuted(ref(), 0); else d.callUnmuted(ref(), 0);
        }
      }
    });
  }

  private void establish() {
    if (state == MSMECallState.Terminated) return;
    state = MSMECallState.Answering;
    for (MSMECallDelegate d : delegates) d.callEstablishing(ref(), 0);
    for (MSMECallDelegate d : delegates) d.callWillStartMedia(ref(), System.currentTimeMillis());
    if (direction == OUTGOING) {
      for (MSMECallDelegate d : delegates) d.callMediaAccepted(ref(), EMsmeMediaType.eMSME_MEDIA_AUDIO, 0);
    }
    establishedTime = System.currentTimeMillis();
    state = MSMECallState.Talking;
    for (MSMECallDelegate d : delegates) d.callBeginTalking(ref(), 0);
  }

  private void terminate(int code) {
    state = MSMECallState.Terminated;
    notifyTerminated(code);
  }

  private void notifyTerminated(int code) {
    statusCode = code;
    endTime = System.currentTimeMillis();
    for (MSMECallDelegate d : delegates) d.callTerminated(ref(), code, new StringMap());
    for (MSMECallDelegate d : delegates) d.callWillDestroy(ref(), 0);
    client.remove(this);
  }

  private MSMECallRef ref() {
    return new MSMECallRef(this);
  }
}
