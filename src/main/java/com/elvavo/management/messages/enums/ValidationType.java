package com.elvavo.management.messages.enums;

/**
 * How an identity was validated; sent by its name.
 */
public enum ValidationType {
	PASSIVE,
	VERIFICATION_SDK,
	EXT_VERIFICATION_SDK
}
