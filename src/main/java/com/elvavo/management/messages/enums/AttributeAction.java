package com.elvavo.management.messages.enums;

/**
 * What to do with a user preference attribute.
 */
public enum AttributeAction {
	SET,
	REMOVE
}
