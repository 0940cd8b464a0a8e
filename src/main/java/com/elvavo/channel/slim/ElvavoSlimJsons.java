/*
 * Two-way table between one-character codes and JSON field names, with codeToJson mapping a code
 * to a name and jsonToCode mapping a name back to its code.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * The class is public but both maps have package access, so code outside com.elvavo.channel.slim
 * cannot reach either table.
 */
public class ElvavoSlimJsons {
	
	/**
	 * HashBiMap keeps names unique as well as codes: putting a name that is already bound to
	 * another code throws IllegalArgumentException and fails class initialization.
	 */
	static final BiMap<String, String> codeToJson = HashBiMap.create();
	static final BiMap<String, String> jsonToCode;
	
	static {
		codeToJson.put("A", "@type");
		codeToJson.put("B", "accountStatus");
		codeToJson.put("C", "additionalInformation");
		codeToJson.put("D", "age");
		codeToJson.put("E", "allAttributes");
		codeToJson.put("F", "allocations");
		codeToJson.put("G", "application");
		// "application.version" is one name with a dot in it, stored and looked up as a single
		// string, separate from "application" under "G".
		codeToJson.put("H", "application.version");
		codeToJson.put("I", "applicationKey");
		codeToJson.put("J", "applicationUsers");
		codeToJson.put("K", "applyings");
		codeToJson.put("L", "attribute");
		codeToJson.put("M", "attributes");
		codeToJson.put("N", "birthday");
		codeToJson.put("O", "capabilites");
		codeToJson.put("P", "capsig");
		codeToJson.put("Q", "carrierName");
		codeToJson.put("R", "carriers");
		codeToJson.put("S", "categories");
		codeToJson.put("T", "clearPreviousData");
		codeToJson.put("U", "consumable");
		codeToJson.put("V", "contactsInAddressBook");
		codeToJson.put("W", "countryCode");
		codeToJson.put("X", "cover");
		codeToJson.put("Y", "cpuClock");
		codeToJson.put("Z", "credit");
		codeToJson.put("a", "creditExpirationTimestamp");
		codeToJson.put("b", "creditInfo");
		codeToJson.put("c", "creditStatus");
		codeToJson.put("d", "currencyCode");
		codeToJson.put("e", "currentBalance");
		codeToJson.put("f", "description");
		codeToJson.put("g", "deviceAttributes");
		codeToJson.put("h", "deviceId");
		codeToJson.put("i", "deviceInformation");
		codeToJson.put("j", "deviceProfile");
		codeToJson.put("k", "display");
		codeToJson.put("l", "emailAddresses");
		codeToJson.put("m", "exchange");
		codeToJson.put("n", "expirationTimestamp");
		codeToJson.put("o", "expires");
		codeToJson.put("p", "featured");
		codeToJson.put("q", "featuredorder");
		codeToJson.put("r", "female");
		codeToJson.put("s", "first");
		codeToJson.put("t", "firstName");
		codeToJson.put("u", "hardwareIdentifier");
		codeToJson.put("v", "homeMCC");
		codeToJson.put("w", "homeMNC");
		codeToJson.put("x", "host");
		codeToJson.put("y", "icon");
		codeToJson.put("z", "identifier");
		codeToJson.put("_", "image");
		codeToJson.put("\u00c0", "integrationMethod");
		codeToJson.put("\u00c1", "items");
		codeToJson.put("\u00c2", "landRate");
		codeToJson.put("\u00c3", "language");
		codeToJson.put("\u00c4", "lastName");
		codeToJson.put("\u00c5", "male");
		codeToJson.put("\u00c6", "max");
		codeToJson.put("\u00c7", "middleName");
		codeToJson.put("\u00c8", "mobileRate");
		codeToJson.put("\u00c9", "name");
		codeToJson.put("\u00ca", "networkType");
		codeToJson.put("\u00cb", "normalizedPhoneNumber");
		codeToJson.put("\u00cc", "osIdentifier");
		codeToJson.put("\u00cd", "phoneNumber");
		codeToJson.put("\u00ce", "phoneNumbers");
		codeToJson.put("\u00cf", "platformIdentifier");
		codeToJson.put("\u00d0", "port");
		codeToJson.put("\u00d1", "preview");
		codeToJson.put("\u00d2", "product");
		codeToJson.put("\u00d3", "promoted");
		codeToJson.put("\u00d4", "protocol");
		codeToJson.put("\u00d5", "provisionalInformation");
		codeToJson.put("\u00d6", "publisher");
		codeToJson.put("\u00d8", "pushToken");
		codeToJson.put("\u00d9", "queryResponses");
		codeToJson.put("\u00da", "ramSize");
		codeToJson.put("\u00db", "rateTable");
		codeToJson.put("\u00dc", "rates");
		codeToJson.put("\u00dd", "ratesVersion");
		codeToJson.put("\u00de", "reason");
		codeToJson.put("\u00df", "recommendations");
		codeToJson.put("\u00e0", "requestId");
		codeToJson.put("\u00e1", "resolution");
		codeToJson.put("\u00e2", "sex");
		codeToJson.put("\u00e3", "showcollectionview");
		codeToJson.put("\u00e4", "smsRate");
		codeToJson.put("\u00e5", "socialId");
		codeToJson.put("\u00e6", "socialNetworks");
		codeToJson.put("\u00e7", "sticker");
		codeToJson.put("\u00e8", "targetProfileQuery");
		codeToJson.put("\u00e9", "timezone");
		codeToJson.put("\u00ea", "total");
		codeToJson.put("\u00eb", "transactionId");
		codeToJson.put("\u00ec", "type");
		codeToJson.put("\u00ed", "udp");
		codeToJson.put("\u00ee", "uid");
		codeToJson.put("\u00ef", "uniqueIdentifier");
		codeToJson.put("\u00f0", "updatedEntries");
		codeToJson.put("\u00f1", "username");
		codeToJson.put("\u00f2", "value");
		codeToJson.put("\u00f3", "verified");
		codeToJson.put("\u00f4", "version");
		codeToJson.put("\u00f5", "versionMajor");
		codeToJson.put("\u00f6", "versionMinor");
		codeToJson.put("\u00f8", "versionPatch");
		codeToJson.put("\u00f9", "video");
		
		jsonToCode = codeToJson.inverse();
	}
	
}
