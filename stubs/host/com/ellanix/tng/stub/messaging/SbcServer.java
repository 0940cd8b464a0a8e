// Part of the stand-in for the M800 servers (can't be had): the SBC that the call engine registers with (handed out
// in the provisioning as the com.elvavo.resource.sbc allocation), and the push connection that Play services keeps
// open on a phone. One TCP server on 127.0.0.1, one JSON object a line. A call engine (stubs/java MSMEClient)
// sends {"op":"register","user","password"}, then invite {to (the callee "user@carrier"), ref}, answered by
// trying {call, ref}, and answer, hold, unhold, mute, unmute and bye {code} for a call; a Play services stand-in
// (stubs/java GoogleCloudMessaging) sends {"op":"gcm","token"}. An invite becomes a call id and the incoming-call
// push {"data":{t c.m.n.i.c, f caller, c call id, m media}} to every device of the callee whose GCM token has a
// push connection, and, as a push-notification message, to the callee's XMPP sessions; the callee's engine takes the call with ring {call}; each side's answer, hold, mute and bye
// reach the other side as the same op.
package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SbcServer implements AutoCloseable {

    private final MessagingStore store;
    private final XmppServer xmpp;
    private final String domain;
    private final boolean trace;
    private final ServerSocket serverSocket;
    /** Push connections by GCM token. */
    private final Map<String, Link> gcm = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    /** A client connection: an engine (registered user) or a push connection. */
    private class Link {
        final Socket socket;
        final Writer out;
        MessagingStore.User user;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(ObjectNode message) {
            trace(this, "<<", message);
            try {
                out.write(SignupHttpServer.JSON.writeValueAsString(message) + "\n");
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private static class Call {
        final String id;
        final Link caller;
        final MessagingStore.User callee;
        volatile Link answerer;

        Call(String id, Link caller, MessagingStore.User callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }
    }

    public SbcServer(MessagingStore store, XmppServer xmpp, int port) throws IOException {
        this.store = store;
        this.xmpp = xmpp;
        this.domain = store.settings.get("carrier");
        this.trace = Boolean.parseBoolean(store.settings.get("trace"));
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        XmppServer.daemon(this::accept, "sbc-accept").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                XmppServer.daemon(() -> serve(socket), "sbc-link").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Link link = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            link = new Link(socket);
            for (String line; (line = in.readLine()) != null; ) {
                JsonNode message = SignupHttpServer.JSON.readTree(line);
                trace(link, ">>", message);
                if (!handle(link, message)) break;
            }
        } catch (IOException e) {
            // connection gone or unreadable
        } finally {
            close(socket);
            if (link != null) {
                gcm.values().remove(link);
                for (Call call : calls.values()) if (call.caller == link || call.answerer == link) end(call, link, 503);
            }
        }
    }

    /** False when the connection is to end. */
    private boolean handle(Link link, JsonNode message) {
        String op = message.path("op").asText();
        if (op.equals("gcm")) {
            gcm.put(message.path("token").asText(), link);
            return true;
        }
        if (op.equals("register")) {
            MessagingStore.User user = store.user(message.path("user").asText());
            if (user == null || !user.password.equals(message.path("password").asText())) {
                link.send(message("unauthorized", null));
                return false;
            }
            link.user = user;
            link.send(message("registered", null));
            return true;
        }
        if (link.user == null) {
            link.send(message("unauthorized", null));
            return false;
        }
        Call call = calls.get(message.path("call").asText());
        if (op.equals("invite")) {
            invite(link, message);
        } else if (call == null) {
            link.send(message("bye", message.path("call").asText()).put("code", 481));
        } else if (op.equals("ring") && call.callee == link.user && call.answerer == null) {
            call.answerer = link;
            call.caller.send(message("ring", call.id));
        } else if (op.equals("bye")) {
            end(call, link, message.path("code").asInt(0));
        } else if (link == call.caller || link == call.answerer) {
            Link other = link == call.caller ? call.answerer : call.caller;
            if (other != null) other.send(message(op, call.id));
        }
        return true;
    }

    private void invite(Link caller, JsonNode message) {
        String callId = MessagingStore.randomHex(8);
        MessagingStore.User callee = store.userOfJid(message.path("to").asText());
        ObjectNode push = SignupHttpServer.JSON.createObjectNode();
        push.put("t", "c.m.n.i.c").put("f", caller.user.username + "@" + domain).put("c", callId)
                .put("m", message.path("video").asBoolean() ? "audio|video" : "audio").put("sender", "M800PushService");
        int sent = 0;
        if (callee != null) {
            calls.put(callId, new Call(callId, caller, callee));
            synchronized (callee) {
                for (MessagingStore.Device d : callee.devices.values()) {
                    Link device = d.pushToken == null ? null : gcm.get(d.pushToken);
                    if (device == null || !"GCM".equals(d.pushType)) continue;
                    ObjectNode data = SignupHttpServer.JSON.createObjectNode();
                    data.set("data", push);
                    device.send(data);
                    sent++;
                }
            }
            String bare = callee.username + "@" + domain;
            if (!xmpp.online(bare).isEmpty()) {
                ObjectNode notification = SignupHttpServer.JSON.createObjectNode().put("type", push.path("t").asText());
                push.fields().forEachRemaining(f -> notification.withArray("attributes").addObject().put("name", f.getKey()).put("value", f.getValue().asText()));
                xmpp.deliver(callee, bare, "<message to='" + XmppStanzaReader.escape(bare) + "' from='" + domain + "' type='normal' id='" + xmpp.nextId("call")
                        + "'><body>" + XmppStanzaReader.escape(notification.toString()) + "</body><tags xmlns='urn:elvavo'><tag>push-notification</tag></tags></message>", false);
                sent++;
            }
        }
        caller.send(message("trying", callId).put("ref", message.path("ref").asText()));
        if (sent == 0) end(calls.getOrDefault(callId, new Call(callId, caller, null)), null, callee == null ? 404 : 480);
    }

    /** The call ends: the side that did not end it hears bye with the code. */
    private void end(Call call, Link by, int code) {
        calls.remove(call.id);
        for (Link l : new Link[]{call.caller, call.answerer}) if (l != null && l != by) l.send(message("bye", call.id).put("code", code));
    }

    /** With the setting trace=true, every message in (>>) and out (<<) goes to standard error. */
    private void trace(Link link, String direction, JsonNode message) {
        if (trace) System.err.println("[sbc " + (link.user == null ? "?" : link.user.username) + "] " + direction + " " + message);
    }

    private static ObjectNode message(String op, String callId) {
        ObjectNode m = SignupHttpServer.JSON.createObjectNode().put("op", op);
        if (callId != null) m.put("call", callId);
        return m;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
