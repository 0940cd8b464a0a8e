package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Which user's profile to fetch, and which attributes.
 */
@KeepPublicClassMembers
public class MUMSProfileQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String carrierName;
	private boolean allAttributes;
	private Collection<String> requestedAttributes;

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

	public boolean isAllAttributes() {
		return allAttributes;
	}

	public void setAllAttributes(boolean allAttributes) {
		this.allAttributes = allAttributes;
	}

	public Collection<String> getRequestedAttributes() {
		return requestedAttributes;
	}

	public void setRequestedAttributes(Collection<String> requestedAttributes) {
		this.requestedAttributes = requestedAttributes;
	}

	@Override
	public String toString() {
		return "MUMSProfileQuery{" + "username=" + username + ", carrierName=" + carrierName + ", allAttributes=" + allAttributes + ", requestedAttributes=" + requestedAttributes + '}';
	}
}
