// Part of the stand-in for the M800 XMPP server (can't be had): one client connection. Authentication as the
// SDK's ElvavoXMPPTCPConnection does it: the SSO stream header (app key, SSO token of the device, capabilities
// with expiry, capsig and signature checked with the device secret) answered with sso:result success (new token
// and server time), auth-required (then DIGEST-MD5 with the user's password and an implicit resource bind) or
// error; then the IQs the SDK sends (management JSON, file allocation, blocking, roster, offline fetch, last
// activity, ping), messages and presence (routed by XmppServer).
package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmppSession implements Runnable {

    private static final String MGMT_NS = "jabber:iq:elvavo:management";
    private static final String STANZA_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final XmppServer server;
    private final MessagingStore store;
    private final Socket socket;
    private Writer out;
    private XmppStanzaReader in;
    /** Full JID once authenticated. */
    volatile String jid;
    volatile MessagingStore.User user;
    volatile boolean available;
    private MessagingStore.Device device;
    private String resource;
    private boolean offlineFlushed;

    XmppSession(XmppServer server, Socket socket) {
        this.server = server;
        this.store = server.store;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            in = new XmppStanzaReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            if (authenticate()) {
                server.bind(this);
                for (String stanza; (stanza = in.next()) != null && !stanza.equals("</stream:stream>"); ) {
                    if (stanza.startsWith("<stream:stream")) continue;
                    handle(stanza);
                }
                send("</stream:stream>");
            }
        } catch (Exception e) {
            // connection gone or unreadable
        } finally {
            server.unbind(this);
            close();
        }
    }

    synchronized void send(String xml) {
        server.trace(this, "<<", xml);
        try {
            out.write(xml);
            out.flush();
        } catch (IOException | RuntimeException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- authentication -------------------------------------------------------------------------------------

    private boolean authenticate() throws Exception {
        String header = in.next();
        server.trace(this, ">>", header);
        if (header == null || !header.startsWith("<stream:stream")) return false;
        Map<String, String> attrs = XmppStanzaReader.attributes(header);
        String from = attrs.get("from");
        if (from != null && from.contains("/")) resource = from.substring(from.indexOf('/') + 1);
        if (attrs.containsKey("sso:token") || "1.0.SSO".equals(attrs.get("version"))) {
            String result = checkSso(attrs);
            if (result.equals("success")) {
                store.renewSsoToken(device);
                openStream("sso:result='success' sso:token='" + device.ssoToken + "' sso:time='" + XmppServer.stamp(System.currentTimeMillis()) + "'");
                return true;
            }
            if (!result.equals("auth-required")) {
                openStream("sso:result='error' sso:error='" + XmppStanzaReader.escape(result) + "'");
                send("</stream:stream>");
                return false;
            }
            openStream("sso:result='auth-required'", "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>DIGEST-MD5</mechanism></mechanisms>");
        } else {
            openStream("", "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>DIGEST-MD5</mechanism></mechanisms>");
        }
        if (!digestMd5()) return false;
        String restart = in.next();
        if (restart == null || !restart.startsWith("<stream:stream")) return false;
        if (resource == null) resource = server.nextId("res");
        device = user.devices.get(resource);
        if (device == null) {
            openStream("sso:result='error' sso:error='device not registered'");
            send("</stream:stream>");
            return false;
        }
        jid = user.username + "@" + server.domain + "/" + resource;
        store.renewSsoToken(device);
        openStream("sso:result='success' sso:token='" + device.ssoToken + "' sso:time='" + XmppServer.stamp(System.currentTimeMillis()) + "'");
        return true;
    }

    /**
     * "success", "auth-required" (token unknown or expired: SASL follows), or the error text. A device that is
     * not registered, an unknown app key and a bad or expired capability signature are errors.
     */
    private String checkSso(Map<String, String> attrs) throws Exception {
        if (!store.settings.get("appKey").equals(attrs.get("elvavo:appkey"))) return "unknown application key";
        String from = attrs.get("from");
        if (from == null || resource == null || !server.domain.equals(attrs.get("to"))) return "from and to must name the user's full JID and " + server.domain;
        user = store.userOfJid(from);
        if (user == null) return "auth-required";
        MessagingStore.Device d;
        synchronized (user) {
            d = user.devices.get(resource);
        }
        if (d == null) return "device not registered";
        String caps = attrs.get("verify:capabilities");
        String expires = attrs.get("verify:expires");
        String capsig = attrs.get("verify:capsig");
        String nonce = attrs.get("verify:nonce");
        String sig = attrs.get("verify:sig");
        if (caps == null || expires == null || capsig == null || nonce == null || sig == null) return "verification attributes missing";
        if (!capsig.equals(MessagingStore.capsig(d.secret, caps, expires))
                && !capsig.equals(MessagingStore.capsig(store.settings.get("appKey"), caps, expires))) return "bad capability signature";
        long expiry;
        try {
            expiry = Long.parseLong(expires);
        } catch (NumberFormatException e) {
            return "bad capability expiry";
        }
        if (expiry * 1000 < System.currentTimeMillis()) return "capabilities expired";
        if (!sig.equals(MessagingStore.hmacHex(d.secret, caps + expires + capsig + nonce + from))) return "bad verification signature";
        if (!store.useNonce("xmpp:" + from, nonce)) return "verification nonce already used";
        device = d;
        if (!d.ssoToken.equals(attrs.get("sso:token")) || d.ssoTokenExpires < System.currentTimeMillis()) return "auth-required";
        jid = user.username + "@" + server.domain + "/" + resource;
        return "success";
    }

    private boolean digestMd5() throws Exception {
        String auth = in.next();
        if (auth == null || !auth.startsWith("<auth") || !auth.contains("DIGEST-MD5")) {
            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><invalid-mechanism/></failure>");
            return false;
        }
        final MessagingStore.User[] named = new MessagingStore.User[1];
        SaslServer sasl = Sasl.createSaslServer("DIGEST-MD5", "xmpp", server.domain, new HashMap<String, Object>(), callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    named[0] = store.user(((NameCallback) cb).getDefaultName());
                } else if (cb instanceof PasswordCallback) {
                    // an unknown user gets a password nobody knows, so the digest fails like a wrong password
                    ((PasswordCallback) cb).setPassword((named[0] == null ? MessagingStore.randomHex(16) : named[0].password).toCharArray());
                } else if (cb instanceof AuthorizeCallback) {
                    AuthorizeCallback ac = (AuthorizeCallback) cb;
                    ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
                } else if (cb instanceof RealmCallback) {
                    ((RealmCallback) cb).setText(server.domain);
                }
            }
        });
        send("<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + b64(sasl.evaluateResponse(new byte[0])) + "</challenge>");
        String response = in.next();
        byte[] rspauth;
        try {
            if (response == null || !response.startsWith("<response")) throw new SaslException("no response");
            rspauth = sasl.evaluateResponse(Base64.getDecoder().decode(text(response)));
        } catch (SaslException | IllegalArgumentException e) {
            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            return false;
        }
        if (user != null && user != named[0]) {
            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            return false;
        }
        user = named[0];
        send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + b64(rspauth) + "</success>");
        return true;
    }

    private void openStream(String extra) {
        openStream(extra, "");
    }

    private void openStream(String extra, String features) {
        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " xmlns:sso='urn:elvavo:sso' id='" + server.nextId("s") + "' from='" + server.domain + "' version='1.0' " + extra + ">"
                + "<stream:features>" + features + "</stream:features>");
    }

    // ---- stanzas --------------------------------------------------------------------------------------------

    private void handle(String stanza) throws Exception {
        server.trace(this, ">>", stanza);
        if (stanza.startsWith("<message")) {
            if (!store.services.message(server, this, stanza)) server.routeMessage(this, stanza);
        } else if (stanza.startsWith("<presence")) {
            presence(stanza);
        } else if (stanza.startsWith("<iq")) {
            Element iq;
            try {
                iq = parse(stanza);
            } catch (org.xml.sax.SAXException e) {
                // RFC 6120 4.9.3.13: the stream ends
                send("<stream:error><not-well-formed xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                throw e;
            }
            iq(stanza, iq);
        }
    }

    private void presence(String stanza) {
        Map<String, String> attrs = XmppStanzaReader.attributes(stanza);
        String to = attrs.get("to");
        String type = attrs.get("type");
        if (to != null && !to.equals(server.domain)) {
            MessagingStore.User target = store.userOfJid(to);
            if (target != null) store.services.subscription(server, this, target, type);
            if (target != null) server.deliver(target, to, XmppServer.withFrom(stanza, jid), "subscribe".equals(type) || "subscribed".equals(type));
            return;
        }
        if (type == null || "available".equals(type)) {
            available = true;
            server.broadcastPresence(this, stanza);
            if (!offlineFlushed) {
                offlineFlushed = true;
                server.flushOffline(this);
            }
        } else if ("unavailable".equals(type)) {
            available = false;
            user.lastSeen = System.currentTimeMillis();
            server.broadcastPresence(this, stanza);
            // the sender learns its own presence went through (same id)
            send(XmppServer.withFrom(stanza, jid));
        }
    }

    private void iq(String stanza, Element iq) throws Exception {
        String type = iq.getAttribute("type");
        String id = iq.getAttribute("id");
        if ("result".equals(type) || "error".equals(type)) return; // answers to the server's pings
        Element child = firstChild(iq);
        String name = child == null ? "" : child.getLocalName();
        String ns = child == null || child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
        String to = iq.getAttribute("to");
        switch (name + " " + ns) {
            case "elvavo-request " + MGMT_NS:
                management(id, to, child.getTextContent());
                break;
            case "allocate urn:elvavo:filesharing":
                result(id, null, "<allocate xmlns='urn:elvavo:filesharing' type='mfs'><url>" + XmppStanzaReader.escape(server.fileServerUrl) + "</url><token>"
                        + store.issueFileToken(MessagingStore.bare(jid), resource) + "</token></allocate>");
                break;
            case "offline http://jabber.org/protocol/offline":
                offlineFlushed = true;
                server.flushOffline(this);
                result(id, null, "<offline xmlns='http://jabber.org/protocol/offline'/>");
                break;
            case "blocklist urn:xmpp:blocking":
            case "block urn:xmpp:blocking":
            case "unblock urn:xmpp:blocking":
                blocking(id, name, child);
                break;
            case "query jabber:iq:roster":
                roster(id, type, child);
                break;
            case "query jabber:iq:last":
                lastActivity(id, to);
                break;
            case "ping urn:xmpp:ping":
                result(id, to.isEmpty() ? null : to, "");
                break;
            default:
                if (!store.services.iq(server, this, iq, child)) error(id, to, "cancel", "feature-not-implemented");
        }
    }

    private void blocking(String id, String name, Element child) {
        StringBuilder items = new StringBuilder();
        synchronized (user) {
            NodeList list = child.getElementsByTagNameNS("urn:xmpp:blocking", "item");
            for (int i = 0; i < list.getLength(); i++) {
                String target = MessagingStore.bare(((Element) list.item(i)).getAttribute("jid"));
                if (name.equals("block")) user.blocked.add(target);
                else if (name.equals("unblock")) user.blocked.remove(target);
                items.append("<item jid='").append(XmppStanzaReader.escape(target)).append("'/>");
            }
            if (name.equals("unblock") && list.getLength() == 0) user.blocked.clear();
            if (name.equals("blocklist")) {
                items.setLength(0);
                for (String b : user.blocked) items.append("<item jid='").append(XmppStanzaReader.escape(b)).append("'/>");
            }
        }
        result(id, null, "<" + name + " xmlns='urn:xmpp:blocking'>" + items + "</" + name + ">");
    }

    private void roster(String id, String type, Element query) {
        String source = query.getAttribute("source");
        String sourceAttr = source.isEmpty() ? "" : " source='" + XmppStanzaReader.escape(source) + "'";
        if ("set".equals(type)) {
            StringBuilder push = new StringBuilder();
            synchronized (user) {
                NodeList list = query.getElementsByTagNameNS("jabber:iq:roster", "item");
                for (int i = 0; i < list.getLength(); i++) {
                    Element item = (Element) list.item(i);
                    String contact = MessagingStore.bare(item.getAttribute("jid"));
                    boolean remove = "remove".equals(item.getAttribute("subscription"));
                    if (remove) user.roster.remove(contact);
                    else user.roster.put(contact, item.hasAttribute("name") ? item.getAttribute("name") : null);
                    push.append(store.services.rosterItem(user, contact, remove ? null : user.roster.get(contact), remove ? "remove" : "both"));
                }
            }
            result(id, null, "");
            // roster push to every session of the user (RFC 6121 2.1.6)
            for (XmppSession s : server.online(MessagingStore.bare(jid))) {
                s.send("<iq type='set' id='" + server.nextId("push") + "' to='" + XmppStanzaReader.escape(s.jid) + "'><query xmlns='jabber:iq:roster'" + sourceAttr + store.services.rosterVersion(user) + ">" + push + "</query></iq>");
            }
            return;
        }
        StringBuilder items = new StringBuilder();
        synchronized (user) {
            for (Map.Entry<String, String> e : user.roster.entrySet()) items.append(store.services.rosterItem(user, e.getKey(), e.getValue(), "both"));
            for (Map.Entry<String, String> e : user.pending.entrySet()) if (e.getValue().equals("out")) items.append(store.services.rosterItem(user, e.getKey(), null, "none"));
        }
        result(id, null, "<query xmlns='jabber:iq:roster'" + sourceAttr + store.services.rosterVersion(user) + ">" + items + "</query>");
    }

    /** XEP-0012: 0 while the target is online, else the seconds since it went offline; unknown users: item-not-found. */
    private void lastActivity(String id, String to) {
        MessagingStore.User target = to.isEmpty() ? user : store.userOfJid(to);
        if (target == null || target.lastSeen == 0 && !server.isAvailable(target.username + "@" + server.domain)) {
            error(id, to, "cancel", "item-not-found");
            return;
        }
        synchronized (target) {
            if (target.blocked.contains(MessagingStore.bare(jid))) {
                error(id, to, "auth", "forbidden");
                return;
            }
        }
        long seconds = server.isAvailable(target.username + "@" + server.domain) ? 0 : (System.currentTimeMillis() - target.lastSeen) / 1000;
        result(id, to.isEmpty() ? null : to, "<query xmlns='jabber:iq:last' seconds='" + seconds + "'/>");
    }

    // ---- management (MUMS) requests: JSON in <elvavo-request/>, answered in <elvavo-response/> ---------------

    private void management(String id, String to, String json) throws IOException {
        JsonNode request;
        try {
            request = SignupHttpServer.JSON.readTree(json);
        } catch (IOException e) {
            error(id, to, "modify", "bad-request");
            return;
        }
        String type = request.path("@type").asText();
        String who = request.path("username").asText(null);
        if (who != null && !who.equals(user.username)) {
            error(id, to, "auth", "forbidden");
            return;
        }
        ObjectNode answer = SignupHttpServer.JSON.createObjectNode();
        switch (type) {
            case "UserLoginRequest": {
                synchronized (user) {
                    JsonNode info = request.path("deviceInformation");
                    if (info.isObject()) {
                        device.platform = info.path("platformIdentifier").asText(device.platform);
                        device.osVersion = info.path("osIdentifier").asText(device.osVersion);
                        device.model = info.path("hardwareIdentifier").asText(device.model);
                    }
                    device.lastSeen = System.currentTimeMillis();
                }
                answer.put("@type", "UserLoginResponse");
                answer.put("ssoToken", device.ssoToken);
                String capabilities = store.settings.get("capabilities");
                long expires = store.capabilitiesExpiry();
                answer.put("capabilites", capabilities);
                answer.put("expires", expires);
                answer.put("capsig", MessagingStore.capsig(device.secret, capabilities, String.valueOf(expires)));
                store.services.login(user, answer);
                break;
            }
            case "UpdatePushTokenRequest": {
                JsonNode tokens = request.path("pushTokens");
                synchronized (user) {
                    for (Iterator<String> it = tokens.fieldNames(); it.hasNext(); ) {
                        String kind = it.next();
                        device.pushType = kind;
                        device.pushToken = tokens.path(kind).path("token").asText(null);
                    }
                }
                answer.put("@type", "UpdatePushTokenResponse");
                answer.set("pushTokens", tokens);
                break;
            }
            case "GetUserProfileRequest": {
                answer.put("@type", "GetUserProfileResponse");
                ArrayNode responses = answer.putArray("queryResponses");
                for (JsonNode query : request.path("targetProfileQuery")) {
                    MessagingStore.User target = store.user(query.path("username").asText(null));
                    if (target == null) continue;
                    ObjectNode r = responses.addObject();
                    r.put("username", target.username).put("carrierName", server.domain);
                    ArrayNode attributes = r.putArray("attributes");
                    synchronized (target) {
                        for (Map.Entry<String, String> e : target.profile.entrySet()) {
                            if (query.path("allAttributes").asBoolean(false) || contains(query.path("requestedAttributes"), e.getKey())) {
                                attributes.addObject().put("name", e.getKey()).put("value", e.getValue());
                            }
                        }
                    }
                }
                break;
            }
            case "UpdateUserProfileRequest": {
                answer.put("@type", "GenericOperationResponse");
                ArrayNode attributes = answer.putArray("attributes");
                synchronized (user) {
                    for (JsonNode a : request.path("userProfile")) {
                        if (a.path("value").isNull() || a.path("value").isMissingNode()) user.profile.remove(a.path("name").asText());
                        else user.profile.put(a.path("name").asText(), a.path("value").asText());
                    }
                    for (Map.Entry<String, String> e : user.profile.entrySet()) attributes.addObject().put("name", e.getKey()).put("value", e.getValue());
                }
                break;
            }
            case "GetUserPreferencesRequest": {
                answer.put("@type", "GetUserPreferencesResponse");
                ObjectNode prefs = answer.putObject("preferences");
                synchronized (user) {
                    for (Map.Entry<String, String> e : user.preferences.entrySet()) prefs.put(e.getKey(), e.getValue());
                }
                break;
            }
            case "UserPreferencesRequest": {
                answer.put("@type", "GenericOperationResponse");
                ArrayNode attributes = answer.putArray("attributes");
                synchronized (user) {
                    for (JsonNode a : request.path("attributes")) {
                        if ("REMOVE".equals(a.path("action").asText())) user.preferences.remove(a.path("name").asText());
                        else user.preferences.put(a.path("name").asText(), a.path("value").asText());
                    }
                    for (Map.Entry<String, String> e : user.preferences.entrySet()) attributes.addObject().put("name", e.getKey()).put("value", e.getValue());
                }
                break;
            }
            case "ActiveDeviceListRequest":
            case "DeactivateDeviceRequest":
            case "DeactivateAllDevices": {
                String failure = store.services.devices(server, this, type, request, answer);
                if (failure == null) break;
                error(id, to, "cancel", failure);
                return;
            }
            default:
                if (store.services.management(this, type, request, answer)) break;
                error(id, to, "cancel", "feature-not-implemented");
                return;
        }
        result(id, to, "<elvavo-response xmlns='" + MGMT_NS + "'>" + XmppStanzaReader.escape(SignupHttpServer.JSON.writeValueAsString(answer)) + "</elvavo-response>");
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) if (value.equals(n.asText())) return true;
        return false;
    }

    // ---- helpers --------------------------------------------------------------------------------------------

    private void result(String id, String from, String child) {
        send("<iq type='result' id='" + XmppStanzaReader.escape(id) + "' to='" + XmppStanzaReader.escape(jid) + "' from='"
                + XmppStanzaReader.escape(from == null || from.isEmpty() ? server.domain : from) + "'>" + child + "</iq>");
    }

    private void error(String id, String from, String type, String condition) {
        send("<iq type='error' id='" + XmppStanzaReader.escape(id) + "' to='" + XmppStanzaReader.escape(jid) + "' from='"
                + XmppStanzaReader.escape(from == null || from.isEmpty() ? server.domain : from) + "'><error type='" + type + "'><" + condition
                + " xmlns='" + STANZA_NS + "'/></error></iq>");
    }

    private static Element parse(String stanza) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // Android's factory, found inside Robolectric's sandbox (exec:java), knows no such feature
        }
        String wrapped = "<w xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>" + stanza + "</w>";
        Element w = factory.newDocumentBuilder().parse(new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return firstChild(w);
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    private static String text(String element) {
        int start = element.indexOf('>') + 1;
        int end = element.lastIndexOf("</");
        return end > start ? element.substring(start, end).trim() : "";
    }

    private static String b64(byte[] data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data);
    }
}
