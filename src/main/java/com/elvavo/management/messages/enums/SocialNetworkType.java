package com.elvavo.management.messages.enums;

/**
 * Social network of a social contact or identity; read back with valueOf of the upper-cased name.
 */
public enum SocialNetworkType {
	FACEBOOK
}
