package com.elvavo.management.messages.enums;

/**
 * Outcome of a signup as the server reports it.
 */
public enum SignupLogicResult {
	NEW_USER,
	EXISTING_USER
}
