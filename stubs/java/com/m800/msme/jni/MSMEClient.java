// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the engine client, emulated in plain Java. start() registers with the first resource of the configuration (the
// SBC stand-in of the messaging servers: a TCP connection, one JSON object a line, user name and password),
// moving through Initializing, Initialized, Ready and Registered, or reports not ready when it can't;
// createCall() makes outgoing calls through it; catchRemoteNotification() turns an incoming-call push
// (t = c.m.n.i.c, f = caller "user@carrier", c = push call id, media) into a ringing incoming call, which the
// SBC then signals to the caller. The other side's answer, hold and hang-up reach the calls from the SBC.
// All delegate events run on one engine thread, as the native engine's do. No audio or video flows.
package com.m800.msme.jni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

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
  private volatile Socket sbc;
  private Writer sbcOut;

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
    try {
      connectSbc(config);
    } catch (IOException | JSONException e) {
      state = MSMEClientState.Initialized;
      StringMap info = new StringMap();
      info.set("reason", String.valueOf(e.getMessage()));
      for (MSMEClientDelegate d : delegates) d.onClientNotReady(new MSMEClientRef(this), 2, info);
      return;
    }
    state = MSMEClientState.Ready;
    for (MSMEClientDelegate d : delegates) d.onClientReady(new MSMEClientRef(this), new StringMap());
    state = MSMEClientState.Registered;
    for (MSMEClientDelegate d : delegates) d.onClientRegistered(new MSMEClientRef(this), new StringMap());
  }

  /** Registers with the SBC of the first resource; its messages then go to the calls on the engine thread. */
  private void connectSbc(MSMEClientConfiguration config) throws IOException, JSONException {
    closeSbc();
    MSMEClientResource sbcResource = config.resource(0);
    final Socket socket = new Socket(sbcResource.host(), sbcResource.port());
    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    sbcOut = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    sbc = socket;
    send(new JSONObject().put("op", "register").put("user", config.userName()).put("password", config.password()));
    String answer = in.readLine();
    if (answer == null || !"registered".equals(new JSONObject(answer).optString("op"))) {
      closeSbc();
      throw new IOException("SBC " + sbcResource.host() + ":" + sbcResource.port() + " refused registration: " + answer);
    }
    Thread reader = new Thread(new Runnable() {
      public void run() {
        try {
          for (String line; (line = in.readLine()) != null; ) {
            final JSONObject message = new JSONObject(line);
            post(new Runnable() {
              public void run() {
                signal(message);
              }
            });
          }
        } catch (IOException | JSONException e) {
          // connection gone
        }
        if (sbc == socket) {
          sbc = null;
          state = MSMEClientState.Initialized;
          post(new Runnable() {
            public void run() {
              for (MSMECall call : calls.values()) call.signal("bye", 503);
            }
          });
        }
      }
    }, "msme-sbc");
    reader.setDaemon(true);
    reader.start();
  }

  /** To the SBC; false when there is no registration. */
  synchronized boolean send(JSONObject message) {
    try {
      sbcOut.write(message.toString() + "\n");
      sbcOut.flush();
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  private void signal(JSONObject message) {
    String op = message.optString("op");
    for (MSMECall call : calls.values()) {
      if (op.equals("trying") && call.callID().equals(message.optString("ref"))) {
        call.setPushCallId(message.optString("call"));
      } else if (call.getPushCallId().equals(message.optString("call"))) {
        call.signal(op, message.optInt("code"));
      }
    }
  }

  private void closeSbc() {
    Socket socket = sbc;
    sbc = null;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
    }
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
    closeSbc();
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
    post(new Runnable() {
      public void run() {
        call.send("ring");
      }
    });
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
