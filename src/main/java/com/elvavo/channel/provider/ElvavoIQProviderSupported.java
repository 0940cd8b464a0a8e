/*
 * Table of the element name and namespace pairs that ElvavoIQProvider handles, with NONE as the
 * fallback of fromString.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoBlockIQ;

public enum ElvavoIQProviderSupported {
	FILE_TRANSFER_ALLOCATE("allocate", "urn:elvavo:filesharing"),
	BLOCK_USER(ElvavoBlockIQ.BlockType.block.name(), "urn:xmpp:blocking"),
	UNBLOCK_USER(ElvavoBlockIQ.BlockType.unblock.name(), "urn:xmpp:blocking"),
	BLOCK_LIST(ElvavoBlockIQ.BlockType.blocklist.name(), "urn:xmpp:blocking"),
	XMPP_LAST("query", "jabber:iq:last"),
	/**
	 * fromString returns NONE for unknown pairs. ElvavoIQProvider.register registers it like the
	 * real entries.
	 */
	NONE("none","urn:elvavo:nothing");

	private String name;
	private String namespace;
	
	private ElvavoIQProviderSupported(String name, String namespace) {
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
	 * Compares name and namespace case-insensitively and returns the first match, so ("BLOCK",
	 * "URN:XMPP:BLOCKING") gives BLOCK_USER; a null name or namespace never matches and gives
	 * NONE.
	 */
	public static ElvavoIQProviderSupported fromString(String name, String namespace) {
		ElvavoIQProviderSupported type = NONE;
		for (ElvavoIQProviderSupported feature : ElvavoIQProviderSupported.values()) {
			if (feature.getName().equalsIgnoreCase(name) && feature.getNamespace().equalsIgnoreCase(namespace)) {
				type = feature;
				break;
			}
		}
		
		return type;
	}
}
