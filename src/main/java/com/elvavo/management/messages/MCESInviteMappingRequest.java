package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Records the numbers the user invited.
 */
@JsonTypeName("InviteMappingRequest")
public class MCESInviteMappingRequest extends MCESRequest {

	private static final long serialVersionUID = 1L;

	private String[] phoneNumbers;
	private String countryCode;

	public String[] getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(String[] phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	public String toString() {
		return "MCESInviteMappingRequest{" + "phoneNumbers=" + phoneNumbers + ", countryCode=" + countryCode + '}';
	}
}
