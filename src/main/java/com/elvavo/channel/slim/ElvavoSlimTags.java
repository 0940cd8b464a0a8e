/*
 * Two-way table between short codes and XML element names, including prefixed ones such as
 * stream:stream and stream:error; codeToTag maps a code to its element name and tagToCode maps
 * back. Every code is one character except the stream element's, which has two.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * Package-private, so only classes in com.elvavo.channel.slim can reach the tables.
 */
class ElvavoSlimTags {
	
	// Two-character code of the stream element
	private static final String streamKey = "\u00faA";
	
	/**
	 * HashBiMap rejects an element name already bound to another code with
	 * IllegalArgumentException, so a repeated name in the static block stops class initialization.
	 */
	static final BiMap<String, String> codeToTag = HashBiMap.create();
	static final BiMap<String, String> tagToCode;

	// The trailing comments give the code point of each single-character code
	static {
		// The stream element goes in first under streamKey, and every entry after it uses a single
		// character.
		codeToTag.put(streamKey, "stream:stream");
		codeToTag.put("A", "active");									// 65
		codeToTag.put("B", "address");									// 66
		codeToTag.put("C", "addresses");								// 67
		codeToTag.put("D", "allocate");									// 68
		codeToTag.put("E", "attribute");								// 69
		codeToTag.put("F", "auth");										// 70
		codeToTag.put("G", "bad-request");								// 71
		codeToTag.put("H", "block");									// 72
		codeToTag.put("I", "blocklist");								// 73
		codeToTag.put("J", "body");										// 74
		// Single-letter element names such as "c", "f" and "n" still get codes of their own, so
		// lookups work on the name exactly as given.
		codeToTag.put("K", "c");										// 75
		codeToTag.put("L", "challenge");								// 76
		codeToTag.put("M", "code");										// 77
		codeToTag.put("N", "composing");								// 78
		codeToTag.put("O", "conflict");									// 79
		codeToTag.put("P", "cost");										// 80
		codeToTag.put("Q", "count");									// 81
		codeToTag.put("R", "coverSource");								// 82
		codeToTag.put("S", "create");									// 83
		codeToTag.put("T", "credentials-expired");						// 84
		codeToTag.put("U", "data");										// 85
		codeToTag.put("V", "defined-condition");						// 86
		codeToTag.put("W", "delay");									// 87
		codeToTag.put("X", "ephemeral");								// 88
		codeToTag.put("Y", "error");									// 89
		codeToTag.put("Z", "f");										// 90
		codeToTag.put("a", "failure");									// 97
		codeToTag.put("b", "feature-not-implemented");					// 98
		codeToTag.put("c", "fetch");									// 99
		codeToTag.put("d", "file");										// 100
		codeToTag.put("e", "firstName");								// 101
		codeToTag.put("f", "firstNameOrFullName");						// 102
		codeToTag.put("g", "geoloc");									// 103
		codeToTag.put("h", "group");									// 104
		codeToTag.put("i", "host-unknown");								// 105
		codeToTag.put("j", "identity");									// 106
		codeToTag.put("k", "improper-addressing");						// 107
		codeToTag.put("l", "inactive");									// 108
		codeToTag.put("m", "index");									// 109
		codeToTag.put("n", "internal-server-error");					// 110
		codeToTag.put("o", "invite");									// 111
		codeToTag.put("p", "iq");										// 112
		codeToTag.put("q", "item");										// 113
		codeToTag.put("r", "item-not-found");							// 114
		codeToTag.put("s", "joined");									// 115
		codeToTag.put("t", "kick");										// 116
		codeToTag.put("u", "lastName");									// 117
		codeToTag.put("v", "lat");										// 118
		codeToTag.put("w", "leave");									// 119
		codeToTag.put("x", "left");										// 120
		codeToTag.put("y", "lon");										// 121
		codeToTag.put("z", "elvavo-request");							// 122
		// "_" is 95, below "a" at 97, yet it is listed after "z" at 122, so the numbers in the
		// trailing comments stop rising here.
		codeToTag.put("_", "elvavo-response");							// 95
		codeToTag.put("\u00c0", "elvavo:reason");						// XC0
		codeToTag.put("\u00c1", "elvavoContact");						// XC1
		codeToTag.put("\u00c2", "management-error");					// XC2
		codeToTag.put("\u00c3", "max");									// XC3
		codeToTag.put("\u00c4", "member");								// XC4
		codeToTag.put("\u00c5", "membership");							// XC5
		codeToTag.put("\u00c6", "message");								// XC6
		codeToTag.put("\u00c7", "metadata");							// XC7
		codeToTag.put("\u00c8", "middleName");							// XC8
		codeToTag.put("\u00c9", "n");									// XC9
		codeToTag.put("\u00ca", "nativeContact");						// XCA
		codeToTag.put("\u00cb", "nick");								// XCB
		codeToTag.put("\u00cc", "normalizedPhoneNumber");				// XCC
		codeToTag.put("\u00cd", "not-authorized");						// XCD
		codeToTag.put("\u00ce", "offline");								// XCE
		codeToTag.put("\u00cf", "offsetX");								// XCF
		codeToTag.put("\u00d0", "offsetY");								// XD0
		codeToTag.put("\u00d1", "owner");								// XD1
		codeToTag.put("\u00d2", "pendingCall");							// XD2
		codeToTag.put("\u00d3", "phoneNumber");							// XD3
		codeToTag.put("\u00d4", "pictureSquareUrl");					// XD4
		codeToTag.put("\u00d5", "pictureUrl");							// XD5
		codeToTag.put("\u00d6", "ping");								// XD6
		codeToTag.put("\u00d8", "presence");							// XD8
		codeToTag.put("\u00d9", "profile");								// XD9
		codeToTag.put("\u00da", "profileUrl");							// XDA
		codeToTag.put("\u00db", "properties");							// XDB
		codeToTag.put("\u00dc", "property");							// XDC
		codeToTag.put("\u00dd", "query");								// XDD
		codeToTag.put("\u00de", "receipt");								// XDE
		codeToTag.put("\u00df", "received");							// XDF
		codeToTag.put("\u00e0", "request");								// XE0
		codeToTag.put("\u00e1", "resource");							// XE1
		codeToTag.put("\u00e2", "response");							// XE2
		codeToTag.put("\u00e3", "s");									// XE3
		codeToTag.put("\u00e4", "segment-count");						// XE4
		codeToTag.put("\u00e5", "service-unavailable");					// XE5
		codeToTag.put("\u00e6", "set");									// XE6
		codeToTag.put("\u00e7", "sex");									// XE7
		codeToTag.put("\u00e8", "socialContact");						// XE8
		codeToTag.put("\u00e9", "status");								// XE9
		codeToTag.put("\u00ea", "stream:error");						// XEA
		codeToTag.put("\u00eb", "subject");								// XEB
		codeToTag.put("\u00ec", "success");								// XEC
		codeToTag.put("\u00ed", "t");									// XED
		codeToTag.put("\u00ee", "tS");									// XEE
		codeToTag.put("\u00ef", "tags");								// XEF
		codeToTag.put("\u00f0", "temporary-auth-failure");				// XF0
		codeToTag.put("\u00f1", "text");								// XF1
		codeToTag.put("\u00f2", "theme");								// XF2
		codeToTag.put("\u00f3", "thread");								// XF3
		codeToTag.put("\u00f4", "token");								// XF4
		codeToTag.put("\u00f5", "unblock");								// XF5
		codeToTag.put("\u00f6", "undefined-condition");					// XF6
		codeToTag.put("\u00f8", "unsupported");							// XF8
		codeToTag.put("\u00f9", "url");									// XF9
		codeToTag.put("\u00fa", "x");									// XFA
		tagToCode = codeToTag.inverse();
	}
	
}
