package com.elvavo.chat.packet;

/**
 * Each constant pairs an XML element name with its namespace. Several share a name and differ only
 * by namespace ("received", "request", "joined", "group"), so a lookup must compare both parts.
 */
public enum MessageElementType {
	
	TAGS("tags", "urn:elvavo"),
	
	/*
	 * Used by Client for receipts information
	 */
	CLIENT_RECEIPT("received", "urn:xmpp:receipts"),
	
	SERVER_RECEIPT("received", "urn:elvavo:receipts:server"),
	
	/*
	 * Used by Client for displayed information
	 */
	DISPLAYED_RECEIPT("displayed", "urn:elvavo:receipts"),
	
	/*
	 * Used by Client for SMS receipt information
	 */
	SMS_RECEIPT("receipt", "urn:elvavo:sms"),
	
	RECORD("record", "urn:xmpp:elvavo"),
	
	/*
	 * Used by Client for notification of receipt of msg
	 */
	CLIENT_REQUEST("request", "urn:xmpp:receipts"),
	
	SERVER_REQUEST("request", "urn:elvavo:receipts:server"),
	
	/*
	 * extra information for ELVAVO
	 */
	ELVAVO_IDENTITY("identity", "urn:elvavo:identity"),
	
	XMPP_DELAY("delay", "urn:xmpp:delay"),
	
	XMPP_GEOLOC("geoloc", "http://jabber.org/protocol/geoloc"),
	
	XMPP_NICK("nick", "http://jabber.org/protocol/nick"),
	
	MESSAGE_THEME("theme", "urn:elvavo:theme"),
	
	/*
	 * XEP-0085 Chat State Notifications
	 */
	CHATSTATES_ACTIVE("active", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_COMPOSING("composing", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_PAUSED("paused", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_INACTIVE("inactive", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_GONE("gone", "http://jabber.org/protocol/chatstates"),
	
	/*
	 * Group chat events
	 */
	GROUP_JOINED("joined", "urn:elvavo:group"),              // Join a group chat room
	GROUP_INVITE("invite", "urn:elvavo:group"),		        // Invite a group chat room
	GROUP_LEAVE("leave", "urn:elvavo:group"),			    // Leave a group chat room | User
	GROUP_LEFT("left", "urn:elvavo:group"),				    // Leave a group chat room | Server
	GROUP_KICK("kick", "urn:elvavo:group"),				    // Removed from group chat room
	GROUP_PROPERTIES("properties", "urn:elvavo:group"),		// Update properties of group chat room
	GROUP_ROLES("roles", "urn:elvavo:group"),			    // Update role in a group chat room
	GROUP_CHANGE_ROLES("changeroles", "urn:elvavo:group"),

    /*
     * MUC Object Elements
     */
    GROUP("group", ""),
    /**
     * Same element name as GROUP but in the "jabber:client" namespace. fromString(name, namespace)
     * tells the two apart only by that namespace.
     */
    GROUP_INCOMING("group", "jabber:client"),
    /**
     * Empty namespace: a lookup matches only when "" is passed, never null.
     */
    GROUP_MEMBER("member", ""),
    GROUP_OWNER("owner", ""),
    GROUP_PROPERTY("property", ""),

	/*
	 * Custom Joined
	 */
	CUSTOM_JOINED("joined", "urn:m800:xmpp:generic"),
	
	/*
	 * Inquiry terminated
	 */
	INQUIRY_TERMINATED("inquiry_terminated", "urn:m800:xmpp:generic"),
	
	/*
	 * Embedded data
	 */
	EMBEDDED_DATA("data", "urn:xmpp:bob"),
	
	EMBEDDED_FILE("file", "urn:elvavo:filesharing"),
	
	EMBEDDED_RESOURCE("resource", "urn:elvavo:resource"),
	
	EMBEDDED_RESOURCE_METADATA("metadata", ""),
	
	/*
	 * Self-destruction message
	 */
	EPHEMERAL("ephemeral", "urn:elvavo:ephemeral"),
	
	/*
	 * Message feature
	 */
	FEATURE("f", "urn:elvavo:feature"),
	
	/*
	 * Interaction
	 */
	INTERACTION("interaction", "urn:xmpp:elvavo:archive"),
	
	/*
	 * Retract a message sent
	 */
	RETRACT("retract", "urn:xmpp:message-retract:0"),
	
	/*
	 * Unsupported content
	 */
	UNSUPPORTED("unsupported", "urn:elvavo:feature"),
	/*
	 * Pubsub
	 */
	EVENT("event", "http://jabber.org/protocol/pubsub#event"),
	
	/*
	 * placeholder
	 */
	NONE("none", "urn:elvavo:nothing_happened");
	
	
	private final String name;
	private final String namespace;
	private MessageElementType(final String name, final String namespace) {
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
	 * Matches the Java constant name (e.g. "CLIENT_RECEIPT"), not the XML element name. Null,
	 * unknown or wrongly cased input makes valueOf throw, which is caught and turned into NONE.
	 */
	public static MessageElementType fromString(String element) {
		try {
			return Enum.valueOf(MessageElementType.class, element);
		} catch (Exception e) {
			return NONE;
		}
	}
	
	/**
	 * Both parts are compared case-insensitively, and the first constant in declaration order
	 * wins. A null name or namespace never matches, so the result is NONE.
	 */
	public static MessageElementType fromString(String name, String namespace) {		
		for (MessageElementType element : MessageElementType.values()) {
			if (element.getName().equalsIgnoreCase(name) && element.getNamespace().equalsIgnoreCase(namespace)) {
				return element;
			}
		}
		
		// Also returned for NONE's own name and namespace pair, so callers cannot tell that case
		// from "no match".
		return NONE;
	}
	
}
