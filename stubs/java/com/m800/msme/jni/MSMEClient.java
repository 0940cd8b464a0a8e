// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the engine client, emulated in plain Java. start() registers after checking the configuration
// (user name and at least one resource), moving through Initializing, Initialized, Ready and Registered;
// createCall() makes outgoing calls that the remote side answers after msme.stub.answerDelayMs
// (system property, default 50 ms); catchRemoteNotification() turns an incoming-call push
// (t = c.m.n.i.c, f = caller "user@carrier", c = push call id, media) into a ringing incoming call.
// All delegate events run on one engine thread, as the native engine's do. No audio or video flows.
package com.m800.msme.jni;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MSMEClient {
  static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "msme-engine");
      t.setDaemon(true);
      return t;
    }
  });
  private static final String INCOMING_CALL = "c.m.n.i.c";
  private static MSMEClient instance;

  private final CopyOnWriteArrayList<MSMEClientDelegate> delegates = new CopyOnWriteArrayList<MSMEClientDelegate>();
  final Map<String, MSMECall> calls = new ConcurrentHashMap<String, MSMECall>();
  private volatile MSMEClientState state = MSMEClientState.Finialized;
  private volatile MSMEClientConfiguration configuration;
  private MSMEClientFeature feature;
  private MSMEVideoCameraSelection camera = MSMEVideoCameraSelection.eMSME_VC_FRONT;
  private EMSMEVideoCallProfile videoProfile = EMSMEVideoCallProfile.eMSME_VIDEO_CALL_PROFILE_CIF_15FPS;

  public static synchronized MSMEClient createClient() {
    if (instance == null) {
      instance = new MSMEClient();
    }
    return instance;
  }

  static void post(Runnable r) {
    ENGINE.execute(r);
  }

  static void postDelayed(Runnable r, long delayMs) {
    ENGINE.schedule(r, delayMs, TimeUnit.MILLISECONDS);
  }

  public void addClientDelegate(MSMEClientDelegate delegate) {
    if (delegate != null && !delegates.contains(delegate)) delegates.add(delegate);
  }

  public void setClientFeature(MSMEClientFeature feature) { this.feature = feature; }

  public MSMEClientState clientState() { return state; }

  public MSMEClientConfiguration configuration() { return configuration; }

  public void start(MSMEClientConfiguration config) {
    configuration = config;
    state = MSMEClientState.Initializing;
    post(new Runnable() {
      public void run() {
        state = MSMEClientState.Initialized;
        for (MSMEClientDelegate d : delegates) d.onClientInitialized(new MSMEClientRef(MSMEClient.this), new StringMap());
        register();
      }
    });
  }

  private void register() {
    MSMEClientConfiguration config = configuration;
    if (config == null || config.userName() == null || config.userName().isEmpty() || config.resourceCount() == 0) {
      state = MSMEClientState.Initialized;
      for (MSMEClientDelegate d : delegates) d.onClientNotReady(new MSMEClientRef(this), 1, new StringMap());
      return;
    }
    state = MSMEClientState.Ready;
    for (MSMEClientDelegate d : delegates) d.onClientReady(new MSMEClientRef(this), new StringMap());
    state = MSMEClientState.Registered;
    for (MSMEClientDelegate d : delegates) d.onClientRegistered(new MSMEClientRef(this), new StringMap());
  }

  public void connect() {
    if (configuration != null && state != MSMEClientState.Registered) {
      post(new Runnable() {
        public void run() {
          register();
        }
      });
    }
  }

  public void stop(boolean userInitiated) {
    for (MSMECall call : calls.values()) call.hangup();
    state = MSMEClientState.Finialized;
  }

  public MSMECall createCall(String callerId, String name, String callee, StringMap params, String callId, boolean video) {
    if (state != MSMEClientState.Registered || callee == null || callee.isEmpty()) {
      return null;
    }
    MSMECall call = new MSMECall(this, UUID.randomUUID().toString(), MSMECall.OUTGOING, callerId, callee, callId, false);
    if (params != null) call.headers.map.putAll(params.map);
    calls.put(call.callID(), call);
    return call;
  }

  public MSMECall getCall(String callId) { return callId == null ? null : calls.get(callId); }

  public MSMECall catchRemoteNotification(StringMap push) {
    if (push == null || !INCOMING_CALL.equals(push.get("t"))) {
      return null;
    }
    String pushCallId = push.get("c");
    for (MSMECall existing : calls.values()) {
      if (pushCallId != null && pushCallId.equals(existing.getPushCallId())) return existing;
    }
    String myId = configuration == null ? "" : configuration.userName();
    final MSMECall call = new MSMECall(this, UUID.randomUUID().toString(), MSMECall.INCOMING, myId, push.get("f"), pushCallId, true);
    calls.put(call.callID(), call);
    final StringMap info = push;
    post(new Runnable() {
      public void run() {
        for (MSMEClientDelegate d : delegates) d.onIncomingCall(new MSMEClientRef(MSMEClient.this), new MSMECallRef(call), info);
      }
    });
    return call;
  }

  public void rejectCallSinceBusyWithRemoteNotification(StringMap push) {
    // The caller is told "busy" by the server; there is no local call to end.
  }

  public String getMediaEngineName() { return "java-stand-in"; }

  public void notifyNetworkChange() {
    connect();
  }

  public int getNumOfActiveCallsExcept(String callId) {
    int n = 0;
    for (MSMECall call : calls.values()) if (!call.callID().equals(callId) && call.isActive()) n++;
    return n;
  }

  public int getNumOfCalls() { return calls.size(); }

  public boolean hasCallActiveExcept(String callId) { return getNumOfActiveCallsExcept(callId) > 0; }

  public StringList getCurrentCalls() {
    StringList list = new StringList();
    for (String id : calls.keySet()) list.add(id);
    return list;
  }

  public void selectVideoCamera(MSMEVideoCameraSelection selection) { camera = selection; }

  public void setVideoCallProfile(EMSMEVideoCallProfile profile) { videoProfile = profile; }

  void notifyMute(boolean muted) {
    for (MSMECall call : calls.values()) if (call.isActive()) call.notifyMute(muted);
  }

  void remove(MSMECall call) { calls.remove(call.callID()); }
}
