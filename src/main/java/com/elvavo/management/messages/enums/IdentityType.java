package com.elvavo.management.messages.enums;

/**
 * Kind of identity a user is known by; stored by its name.
 */
public enum IdentityType {
	PHONE_NUMBER,
	SDK
}
