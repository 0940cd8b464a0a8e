package com.elvavo.management.messages.enums;

/**
 * Whether a social contact also uses the application; read back with valueOf of the stored name.
 */
public enum SocialUserType {
	APPLICATION_USER,
	NON_APPLICATION_USER
}
