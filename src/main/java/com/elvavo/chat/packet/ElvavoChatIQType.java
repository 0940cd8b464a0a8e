/*
 * Lists the IQ child elements this package sends or parses, each as an element name plus XML
 * namespace, the pair Smack uses to route incoming IQs.
 */
package com.elvavo.chat.packet;

enum ElvavoChatIQType {
    // Group IQ
    GROUP("group", "jabber:client"),
    GROUP_CREATE("create", "urn:elvavo:group"),
    MEMBERSHIP("membership", "urn:elvavo:group"),
    /**
     * Shares the name "query" with GROUP_QUERY, so only the namespace tells them apart and lookups
     * must compare both.
     */
    MEMBERSHIP_V2_PAGING("query", "jabber:iq:search"),
    GROUP_QUERY("query", "urn:elvavo:group"),

    // Interaction IQ
    CHAT_ROOM_SUMMARY("list", "urn:xmpp:elvavo:archive"),
    CHAT_ROOM_RECORD("retrieve", "urn:xmpp:elvavo:archive"),
    DELETE_CHAT_ROOM("delete", "urn:xmpp:elvavo:archive");

    private String name;
    private String namespace;

    ElvavoChatIQType(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Linear search returning the first constant whose name and namespace both match ignoring
     * case; returns null when none matches or either argument is null.
     */
    public static ElvavoChatIQType fromString(final String name, final String namespace) {
        ElvavoChatIQType result = null;
        for (ElvavoChatIQType type : values()) {
            if (type.getName().equalsIgnoreCase(name) && type.getNamespace().equalsIgnoreCase(namespace)) {
                result = type;
                break;
            }
        }

        return result;
    }
}
