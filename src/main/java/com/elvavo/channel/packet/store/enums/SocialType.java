package com.elvavo.channel.packet.store.enums;

/**
 * Social network of a gift's beneficiary; stored by its name.
 */
public enum SocialType {
	FACEBOOK
}
