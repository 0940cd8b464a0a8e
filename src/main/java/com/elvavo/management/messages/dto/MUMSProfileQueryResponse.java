package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;
import proguard.annotation.KeepPublicClassMembers;

/**
 * One user's profile attributes in a GetUserProfileResponse.
 */
@KeepPublicClassMembers
public class MUMSProfileQueryResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String carrierName;
	private Collection<MUMSAttribute> attributes;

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

	@Override
	public String toString() {
		return "MUMSProfileQueryResponse{" + "username=" + username + ", carrierName=" + carrierName + ", attributes=" + attributes + '}';
	}
}
