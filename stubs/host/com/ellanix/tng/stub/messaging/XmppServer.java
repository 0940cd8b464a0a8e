// Stand-in for the M800 XMPP server (can't be had): a plain TCP server on 127.0.0.1 speaking the part of XMPP the
// SDK uses. It keeps the sessions of signed-up users, routes <message> stanzas between them (server receipt to
// the sender, held for offline users and delivered at their next login), passes presence between users who
// exchanged messages or have each other on the roster, and pings every session now and then.
package com.ellanix.tng.stub.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class XmppServer implements AutoCloseable {

    final MessagingStore store;
    final String domain;
    private final ServerSocket serverSocket;
    private final Map<String, List<XmppSession>> sessions = new ConcurrentHashMap<>();
    private final List<XmppSession> all = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "xmpp-ping"));
    private final AtomicLong ids = new AtomicLong();
    String fileServerUrl;
    private final boolean trace;

    public XmppServer(MessagingStore store, int port) throws IOException {
        this.store = store;
        this.domain = store.settings.get("carrier");
        this.trace = Boolean.parseBoolean(store.settings.get("trace"));
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::accept, "xmpp-accept").start();
        long interval = store.settings.millis("pingIntervalSeconds");
        pinger.scheduleAtFixedRate(() -> {
            for (XmppSession s : all) if (s.jid != null) s.send("<iq type='get' id='" + nextId("ping") + "' from='" + domain + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                XmppSession session = new XmppSession(this, socket);
                all.add(session);
                daemon(session, "xmpp-session").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** With the setting trace=true, every stanza in (>>) and out (<<) goes to standard error. */
    void trace(XmppSession session, String direction, String xml) {
        if (trace) System.err.println("[xmpp " + (session.jid == null ? "?" : session.jid) + "] " + direction + " " + xml);
    }

    String nextId(String prefix) {
        return prefix + "-" + ids.incrementAndGet();
    }

    /** Called once a session has authenticated; another session of the same device is closed. */
    void bind(XmppSession session) {
        List<XmppSession> list = sessions.computeIfAbsent(MessagingStore.bare(session.jid), k -> new CopyOnWriteArrayList<>());
        for (XmppSession old : list) if (old.jid.equals(session.jid)) old.close();
        list.add(session);
    }

    void unbind(XmppSession session) {
        all.remove(session);
        if (session.jid == null) return;
        List<XmppSession> list = sessions.get(MessagingStore.bare(session.jid));
        if (list != null && list.remove(session)) {
            session.user.lastSeen = System.currentTimeMillis();
            if (session.available) broadcastPresence(session, "<presence type='unavailable'/>");
        }
    }

    List<XmppSession> online(String bareJid) {
        List<XmppSession> list = sessions.get(bareJid.toLowerCase(Locale.ROOT));
        if (list == null) list = sessions.get(bareJid);
        return list == null ? new ArrayList<>() : list;
    }

    boolean isAvailable(String bareJid) {
        for (XmppSession s : online(bareJid)) if (s.available) return true;
        return false;
    }

    /**
     * Routes a message from an authenticated session. Receipts of the recipient's blocking, an unknown
     * recipient or a foreign domain come back as a message error; otherwise the sender gets the server receipt
     * (urn:elvavo:receipts:server with the message id and the server time) and the message goes to the
     * recipient's sessions, or is held until the recipient's next login.
     */
    void routeMessage(XmppSession from, String stanza) {
        java.util.Map<String, String> attrs = XmppStanzaReader.attributes(stanza);
        String to = attrs.get("to");
        String id = attrs.get("id");
        MessagingStore.User recipient = store.userOfJid(to);
        if (recipient == null) {
            from.send(messageError(from, to, id, "cancel", to != null && to.contains("@") && !MessagingStore.bare(to).endsWith("@" + domain) ? "remote-server-not-found" : "item-not-found"));
            return;
        }
        String senderBare = MessagingStore.bare(from.jid);
        synchronized (recipient) {
            if (recipient.blocked.contains(senderBare)) {
                from.send(messageError(from, to, id, "cancel", "service-unavailable"));
                return;
            }
            recipient.peers.add(senderBare);
        }
        synchronized (from.user) {
            from.user.peers.add(MessagingStore.bare(to));
        }
        boolean receipt = stanza.contains("<received ") || stanza.contains("<displayed ");
        boolean chatStateOnly = !receipt && !stanza.contains("<body") && !stanza.contains("<file ")
                && stanza.contains("http://jabber.org/protocol/chatstates");
        String routed = withFrom(stanza, from.jid);
        if (id != null && !receipt && !chatStateOnly) {
            from.send("<message type='normal' from='" + domain + "' to='" + XmppStanzaReader.escape(from.jid) + "' id='" + nextId("sr") + "'>"
                    + "<received xmlns='urn:elvavo:receipts:server' id='" + XmppStanzaReader.escape(id) + "'/>"
                    + delay(System.currentTimeMillis()) + "</message>");
        }
        deliver(recipient, to, routed, !chatStateOnly);
    }

    /** To the addressed resource if it is online, else to every session of the user, else held (if it may be). */
    void deliver(MessagingStore.User recipient, String to, String stanza, boolean hold) {
        String bare = recipient.username + "@" + domain;
        List<XmppSession> targets = new ArrayList<>();
        for (XmppSession s : online(bare)) if (s.jid.equals(to)) targets.add(s);
        if (targets.isEmpty()) targets.addAll(online(bare));
        if (!targets.isEmpty()) {
            for (XmppSession s : targets) s.send(stanza);
        } else if (hold) {
            synchronized (recipient) {
                recipient.offline.add(new MessagingStore.Held(stanza, System.currentTimeMillis()));
            }
        }
    }

    /** Delivers what was held for the session's user, each stanza with a delay stamp of when it arrived. */
    void flushOffline(XmppSession session) {
        List<MessagingStore.Held> held;
        synchronized (session.user) {
            held = new ArrayList<>(session.user.offline);
            session.user.offline.clear();
        }
        for (MessagingStore.Held h : held) {
            int close = h.stanza.lastIndexOf("</");
            session.send(close < 0 ? h.stanza : h.stanza.substring(0, close) + delay(h.time) + h.stanza.substring(close));
        }
    }

    /** Sends a presence of the session to its own user's sessions and to the users who see it. */
    void broadcastPresence(XmppSession session, String presence) {
        String stanza = withFrom(presence, session.jid);
        String bare = MessagingStore.bare(session.jid);
        List<String> watchers = new ArrayList<>();
        watchers.add(bare);
        for (String peer : watchersOf(session.user)) watchers.add(peer);
        for (String watcher : watchers) {
            for (XmppSession s : online(watcher)) {
                // the sender's own available presence comes back to it (RFC 6121 4.2.2); a replaced session's
                // unavailable does not reach the session that replaced it
                boolean self = s.jid.equals(session.jid);
                if (!self || s == session && !presence.contains("unavailable")) s.send(stanza);
            }
        }
    }

    private List<String> watchersOf(MessagingStore.User user) {
        List<String> result = new ArrayList<>();
        String me = user.username + "@" + domain;
        synchronized (user) {
            for (String peer : user.peers) if (!result.contains(peer)) result.add(peer);
            for (String contact : user.roster.keySet()) if (!result.contains(contact)) result.add(contact);
        }
        result.remove(me);
        List<String> watching = new ArrayList<>();
        for (String jid : result) {
            MessagingStore.User other = store.userOfJid(jid);
            if (other == null) continue;
            synchronized (other) {
                if (other.blocked.contains(me)) continue;
            }
            watching.add(jid);
        }
        return watching;
    }

    /** The stanza with its 'from' set to the given JID (whatever the client put there). */
    static String withFrom(String stanza, String from) {
        int end = stanza.indexOf('>');
        boolean selfClosing = stanza.charAt(end - 1) == '/';
        String tag = stanza.substring(0, selfClosing ? end - 1 : end).replaceAll("\\sfrom\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
        return tag + " from='" + XmppStanzaReader.escape(from) + "'" + stanza.substring(selfClosing ? end - 1 : end);
    }

    private String messageError(XmppSession to, String recipient, String id, String type, String condition) {
        return "<message type='error' to='" + XmppStanzaReader.escape(to.jid) + "' from='" + XmppStanzaReader.escape(recipient == null ? domain : recipient) + "'"
                + (id == null ? "" : " id='" + XmppStanzaReader.escape(id) + "'") + "><error type='" + type + "'><" + condition
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>";
    }

    /** XEP-0203 delay with the SDK's XEP-0082 time format. */
    String delay(long time) {
        return "<delay xmlns='urn:xmpp:delay' from='" + domain + "' stamp='" + stamp(time) + "'/>";
    }

    static String stamp(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    @Override
    public void close() throws IOException {
        pinger.shutdownNow();
        serverSocket.close();
        for (XmppSession s : all) s.close();
    }
}
