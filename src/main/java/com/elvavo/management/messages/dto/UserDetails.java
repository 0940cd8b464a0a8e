package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A user found by user sourcing.
 */
@KeepPublicClassMembers
public class UserDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String carrierName;
	private Collection<MUMSAttribute> attributes;
	private boolean friend;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	@Override
	public String toString() {
		return "UserDetails{" + "username=" + username + ", carrierName=" + carrierName + ", attributes=" + attributes + ", friend=" + friend + '}';
	}
}
