/*
 * Two-way table between one-character codes and common attribute values such as XMPP namespaces
 * and type words; codeToValue maps a code to its value and valueToCode maps back.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

class ElvavoSlimAttributeValues {

	/**
	 * HashBiMap.put throws IllegalArgumentException when a value is already bound to another code,
	 * so a repeated value in the static block fails class initialization; codes and values must
	 * both stay unique.
	 */
	static final BiMap<String, String> codeToValue = HashBiMap.create();
	/**
	 * Guava's inverse is a live view of codeToValue rather than a copy, so
	 * valueToCode.get("jabber:iq:roster") returns "X" and codeToValue.get("X") returns
	 * "jabber:iq:roster".
	 */
	static final BiMap<String, String> valueToCode;
	
	static {
		// Short codes for common attribute values
		codeToValue.put("A", "available");
		codeToValue.put("B", "chat");
		codeToValue.put("C", "com.elvavo.user.profile.application.identifier");
		codeToValue.put("D", "com.elvavo.user.profile.application.version");
		codeToValue.put("E", "com.elvavo.user.profile.birthday");
		codeToValue.put("F", "com.elvavo.user.profile.cover");
		codeToValue.put("G", "com.elvavo.user.profile.email");
		codeToValue.put("H", "com.elvavo.user.profile.image");
		codeToValue.put("I", "com.elvavo.user.profile.name");
		codeToValue.put("J", "com.elvavo.user.profile.platform");
		codeToValue.put("K", "com.elvavo.user.profile.sex");
		codeToValue.put("L", "com.elvavo.user.profile.video");
		codeToValue.put("M", "get");
		codeToValue.put("N", "groupchat");
		codeToValue.put("O", "http://etherx.jabber.org/streams");
		codeToValue.put("P", "http://jabber.org/protocol/address");
		codeToValue.put("Q", "http://jabber.org/protocol/chatstates");
		codeToValue.put("R", "http://jabber.org/protocol/geoloc");
		codeToValue.put("S", "http://jabber.org/protocol/nick");
		codeToValue.put("T", "http://jabber.org/protocol/offline");
		codeToValue.put("U", "jabber:client");
		codeToValue.put("V", "jabber:iq:last");
		codeToValue.put("W", "jabber:iq:elvavo:management");
		codeToValue.put("X", "jabber:iq:roster");
		codeToValue.put("Y", "jabber:x:oob");
		codeToValue.put("Z", "normal");
		codeToValue.put("a", "result");
		codeToValue.put("b", "set");
		codeToValue.put("c", "subscribe");
		codeToValue.put("d", "subscribed");
		codeToValue.put("e", "unavailable");
		codeToValue.put("f", "unsubscribe");
		codeToValue.put("g", "unsubscribed");
		codeToValue.put("h", "urn:ietf:params:xml:ns:xmpp-sasl");
		codeToValue.put("i", "urn:ietf:params:xml:ns:xmpp-stanzas");
		codeToValue.put("j", "urn:ietf:params:xml:ns:xmpp-streams");
		codeToValue.put("k", "urn:elvavo");
		codeToValue.put("l", "urn:elvavo:ephemeral");
		codeToValue.put("m", "urn:elvavo:feature");
		codeToValue.put("n", "urn:elvavo:filesharing");
		codeToValue.put("o", "urn:elvavo:group");
		codeToValue.put("p", "urn:elvavo:receipts:server");
		codeToValue.put("q", "urn:elvavo:resource");
		codeToValue.put("r", "urn:elvavo:rpc");
		codeToValue.put("s", "urn:elvavo:sso");
		codeToValue.put("t", "urn:elvavo:theme");
		codeToValue.put("u", "urn:elvavo:user:profile");
		codeToValue.put("v", "urn:elvavo:verify");
		codeToValue.put("w", "urn:xmpp:blocking");
		codeToValue.put("x", "urn:xmpp:bob");
		codeToValue.put("y", "urn:xmpp:delay");
		codeToValue.put("z", "urn:xmpp:ping");
		// The codes run A to Z, then a to z, then _, for 53 single-character codes. A new entry
		// needs an unused code, since put on an existing code replaces its value.
		codeToValue.put("_", "urn:xmpp:receipts");
		valueToCode = codeToValue.inverse();
	}
	
}
