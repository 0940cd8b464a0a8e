// Part of the stand-in for the M800 messaging servers (can't be had): the groups service, as the SDK's group chat
// (ElvavoMUC, M800MultiUserChatRoomManagerImpl) speaks to it. IQs of urn:elvavo:group (create, invite, kick, leave,
// leave-all, changeroles, properties, the group query) answered with <group id version/> or the group; the
// membership pages (jabber:iq:search with RSM, answered as <membership>); group messages (type groupchat, thread =
// group id) relayed to the other members with a server receipt to the sender. Every change raises the group's
// version and reaches the members as a groupchat message: <joined> with the group, <left>, <subject>, <roles>.
package com.ellanix.tng.stub.messaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class GroupService {

    static class Group {
        final String id;
        final String owner;
        final long createdOn = System.currentTimeMillis();
        String subject;
        long version;
        /** Member bare JID to role ("1" admin, "0" member), in joining order. */
        final Map<String, String> members = new LinkedHashMap<>();
        final Map<String, String> properties = new LinkedHashMap<>();

        Group(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static final String NS = "urn:elvavo:group";
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    /** An IQ of urn:elvavo:group or the membership search; false when it is none of these. */
    boolean iq(XmppServer server, XmppSession session, Element iq, Element child) {
        String name = child.getLocalName();
        String ns = String.valueOf(child.getNamespaceURI());
        String me = MessagingStore.bare(session.jid);
        String id = iq.getAttribute("id");
        if (name.equals("query") && ns.equals("jabber:iq:search")) {
            membership(server, session, id, iq.getAttribute("to"), child, me);
            return true;
        }
        if (!ns.equals(NS)) return false;
        if (name.equals("create")) {
            Element g = first(child, "group");
            Group group = new Group(MessagingStore.randomHex(8), me);
            group.subject = g == null ? null : text(first(g, "subject"));
            group.members.put(me, "1");
            for (Element m : children(g, "member")) if (known(server, m.getAttribute("jid"))) group.members.put(MessagingStore.bare(m.getAttribute("jid")), "0");
            if (group.members.size() < 2) {
                SdkServices.error(session, id, iq.getAttribute("to"), "modify", "item-not-found");
                return true;
            }
            groups.put(group.id, group);
            changed(server, group, new ArrayList<>(group.members.keySet()), "joined", null);
            SdkServices.result(session, id, iq.getAttribute("to"), "<group id='" + group.id + "' version='" + group.version + "'/>");
            return true;
        }
        String groupId = name.equals("leave-all") ? null : child.getAttribute("id");
        Group group = groupId == null ? null : groups.get(groupId);
        if (name.equals("leave-all")) {
            for (Group g : groups.values()) {
                synchronized (g) {
                    if (g.members.remove(me) != null) changed(server, g, list(me), "left", me);
                }
            }
            SdkServices.result(session, id, iq.getAttribute("to"), "");
            return true;
        }
        if (group == null || !group.members.containsKey(me)) {
            SdkServices.error(session, id, iq.getAttribute("to"), "cancel", "item-not-found");
            return true;
        }
        synchronized (group) {
            switch (name) {
                case "query":
                    SdkServices.result(session, id, iq.getAttribute("to"), "<query xmlns='" + NS + "' id='" + group.id + "'>" + groupXml(server, group) + "</query>");
                    return true;
                case "leave":
                    group.members.remove(me);
                    changed(server, group, list(me), "left", me);
                    break;
                case "invite":
                case "kick":
                case "changeroles": {
                    if (!"1".equals(group.members.get(me))) {
                        SdkServices.error(session, id, iq.getAttribute("to"), "auth", "forbidden");
                        return true;
                    }
                    List<String> affected = new ArrayList<>();
                    for (Element m : children(child, "member")) {
                        String jid = MessagingStore.bare(m.getAttribute("jid"));
                        boolean applies = name.equals("invite") ? known(server, jid) && !group.members.containsKey(jid)
                                : group.members.containsKey(jid) && !(name.equals("kick") && jid.equals(group.owner));
                        if (!applies) continue;
                        if (name.equals("kick")) group.members.remove(jid);
                        else group.members.put(jid, name.equals("changeroles") && "1".equals(m.getAttribute("role")) ? "1" : "0");
                        affected.add(jid);
                    }
                    changed(server, group, affected, name.equals("invite") ? "joined" : name.equals("kick") ? "left" : "roles", name.equals("kick") ? me : null);
                    break;
                }
                case "properties":
                    for (Element p : children(child, "property")) group.properties.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : text(p));
                    changed(server, group, new ArrayList<>(), "properties", null);
                    break;
                default:
                    SdkServices.error(session, id, iq.getAttribute("to"), "cancel", "feature-not-implemented");
                    return true;
            }
            SdkServices.result(session, id, iq.getAttribute("to"), "<group id='" + group.id + "' version='" + group.version + "'/>");
        }
        return true;
    }

    /** A groupchat message from a member (thread = group id): relayed to the other members; false when not one. */
    boolean message(XmppServer server, XmppSession session, String stanza) {
        if (!stanza.matches("(?s)<message[^>]*type=['\"]groupchat['\"].*")) return false;
        java.util.regex.Matcher thread = java.util.regex.Pattern.compile("<thread[^>]*>([^<]*)</thread>").matcher(stanza);
        Group group = thread.find() ? groups.get(thread.group(1)) : null;
        String me = MessagingStore.bare(session.jid);
        String msgId = XmppStanzaReader.attributes(stanza).get("id");
        if (group == null || !group.members.containsKey(me)) {
            session.send("<message type='error' to='" + XmppStanzaReader.escape(session.jid) + "'" + (msgId == null ? "" : " id='" + XmppStanzaReader.escape(msgId) + "'")
                    + "><error type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
            return true;
        }
        List<String> to;
        String relayed = stanza;
        synchronized (group) {
            java.util.regex.Matcher subject = java.util.regex.Pattern.compile("<subject[^>]*>([^<]*)</subject>").matcher(stanza);
            if (subject.find() && !stanza.contains("<body")) {
                // a new name: a control message of the next version
                group.subject = XmppStanzaReader.unescape(subject.group(1));
                group.version++;
                int close = relayed.lastIndexOf("</message>");
                relayed = relayed.substring(0, close) + "<group xmlns='' id='" + group.id + "' version='" + group.version + "'/>" + relayed.substring(close);
            }
            to = new ArrayList<>(group.members.keySet());
        }
        if (msgId != null) {
            session.send("<message type='normal' from='" + server.domain + "' to='" + XmppStanzaReader.escape(session.jid) + "' id='" + server.nextId("sr") + "'>"
                    + "<received xmlns='urn:elvavo:receipts:server' id='" + XmppStanzaReader.escape(msgId) + "'/>" + server.delay(System.currentTimeMillis()) + "</message>");
        }
        relayed = XmppServer.withFrom(relayed, session.jid);
        for (String member : to) {
            if (member.equals(me)) continue;
            MessagingStore.User user = server.store.userOfJid(member);
            if (user != null) server.deliver(user, member, relayed.replaceFirst("\\sto=(\"[^\"]*\"|'[^']*')", " to='" + XmppStanzaReader.escape(member) + "'"), true);
        }
        return true;
    }

    /** The groups the user belongs to (XEP-0059 pages: max, after), as the SDK's GroupMembershipResponse reads them. */
    private void membership(XmppServer server, XmppSession session, String id, String to, Element query, String me) {
        Element set = first(query, "set");
        int max = 10;
        try {
            max = Integer.parseInt(text(first(set, "max")));
        } catch (NumberFormatException e) {
            // the default page
        }
        String after = text(first(set, "after"));
        List<Group> mine = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(me)) mine.add(g);
        mine.sort((a, b) -> Long.compare(a.createdOn, b.createdOn) != 0 ? Long.compare(a.createdOn, b.createdOn) : a.id.compareTo(b.id));
        int from = 0;
        for (int i = 0; i < mine.size(); i++) if (mine.get(i).id.equals(after)) from = i + 1;
        StringBuilder page = new StringBuilder("<membership xmlns='" + NS + "'>");
        String last = null;
        for (int i = from; i < Math.min(mine.size(), from + max); i++) {
            synchronized (mine.get(i)) {
                page.append(groupXml(server, mine.get(i)));
            }
            last = mine.get(i).id;
        }
        page.append("<set xmlns='http://jabber.org/protocol/rsm'>").append(last == null ? "" : "<last>" + last + "</last>")
                .append("<count>").append(mine.size()).append("</count></set></membership>");
        SdkServices.result(session, id, to, page.toString());
    }

    /** Raises the version and tells every member (and those who just left) in a groupchat message. */
    private void changed(XmppServer server, Group group, List<String> affected, String event, String by) {
        group.version++;
        StringBuilder members = new StringBuilder();
        for (String jid : affected) members.append("<member xmlns='' jid='").append(XmppStanzaReader.escape(jid)).append("'")
                .append("1".equals(group.members.get(jid)) ? " role='1'" : "").append("/>");
        String body;
        switch (event) {
            case "joined":
                body = "<joined xmlns='" + NS + "'>" + members + groupXml(server, group) + "</joined>";
                break;
            case "properties":
                StringBuilder props = new StringBuilder();
                for (Map.Entry<String, String> p : group.properties.entrySet()) props.append("<property xmlns='' name='").append(XmppStanzaReader.escape(p.getKey()))
                        .append("' value='").append(XmppStanzaReader.escape(p.getValue())).append("'/>");
                body = "<properties xmlns='" + NS + "' id='" + group.id + "'>" + props + "</properties><group xmlns='' id='" + group.id + "' version='" + group.version + "'/>";
                break;
            default:
                body = "<" + event + " xmlns='" + NS + "'>" + members + "</" + event + "><group xmlns='' id='" + group.id + "' version='" + group.version + "'/>";
        }
        List<String> to = new ArrayList<>(group.members.keySet());
        if (event.equals("left")) for (String jid : affected) if (!to.contains(jid)) to.add(jid);
        for (String member : to) {
            MessagingStore.User user = server.store.userOfJid(member);
            if (user == null) continue;
            server.deliver(user, member, "<message type='groupchat' from='" + group.id + "@groups." + server.domain + (by == null ? "" : "/" + XmppStanzaReader.escape(by))
                    + "' to='" + XmppStanzaReader.escape(member) + "' id='" + server.nextId("gc") + "'><thread>" + group.id + "</thread>"
                    + (event.equals("joined") && group.subject != null ? "<subject>" + XmppStanzaReader.escape(group.subject) + "</subject>" : "")
                    + body + "</message>", true);
        }
    }

    private String groupXml(XmppServer server, Group group) {
        StringBuilder xml = new StringBuilder("<group xmlns='' id='" + group.id + "' version='" + group.version + "' createdOn='" + XmppServer.stamp(group.createdOn) + "'>");
        if (group.subject != null) xml.append("<subject>").append(XmppStanzaReader.escape(group.subject)).append("</subject>");
        xml.append("<owner xmlns='' jid='").append(XmppStanzaReader.escape(group.owner)).append("'/>");
        for (Map.Entry<String, String> m : group.members.entrySet()) {
            xml.append("<member xmlns='' jid='").append(XmppStanzaReader.escape(m.getKey())).append("'").append("1".equals(m.getValue()) ? " role='1'" : "").append("/>");
        }
        for (Map.Entry<String, String> p : group.properties.entrySet()) {
            xml.append("<property xmlns='' name='").append(XmppStanzaReader.escape(p.getKey())).append("' value='").append(XmppStanzaReader.escape(p.getValue())).append("'/>");
        }
        return xml.append("</group>").toString();
    }

    private static boolean known(XmppServer server, String jid) {
        return jid != null && server.store.userOfJid(jid) != null;
    }

    private static List<String> list(String jid) {
        List<String> l = new ArrayList<>();
        l.add(jid);
        return l;
    }

    static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && name.equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName())) result.add((Element) n);
        }
        return result;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }
}
