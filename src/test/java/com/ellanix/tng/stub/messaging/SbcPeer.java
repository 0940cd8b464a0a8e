package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The other party of a call in tests: a bare client of the SBC stand-in, one JSON object a line, as the engine speaks it. */
public class SbcPeer {
    private final Writer out;
    private final List<JsonNode> in = new CopyOnWriteArrayList<>();

    /** Registered as the user, or only a push connection for the token when user is null. */
    public SbcPeer(int port, String user, String password, String gcmToken) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) in.add(SignupHttpServer.JSON.readTree(line));
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        if (gcmToken != null) send("{\"op\":\"gcm\",\"token\":\"" + gcmToken + "\"}");
        if (user != null) {
            send(SignupHttpServer.JSON.createObjectNode().put("op", "register").put("user", user).put("password", password).toString());
            next("registered");
        }
    }

    public void send(String json) throws Exception {
        out.write(json + "\n");
        out.flush();
    }

    /** Sends op for the call. */
    public void send(String op, String call) throws Exception {
        send(SignupHttpServer.JSON.createObjectNode().put("op", op).put("call", call).toString());
    }

    /** The first message not yet taken with this op (or a push, for "data"), the app's main looper running meanwhile. */
    public JsonNode next(String op) throws Exception {
        JsonNode m = poll(op, 200);
        if (m == null) throw new AssertionError("no " + op + " from the SBC among " + in);
        return m;
    }

    /** Like next, but null after that many 50 ms waits. */
    public JsonNode poll(String op, int waits) throws Exception {
        for (int i = 0; i < waits; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            for (JsonNode m : in) {
                if (op.equals(m.path("op").asText()) || m.has(op)) {
                    in.remove(m);
                    return m;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
