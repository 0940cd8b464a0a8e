package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Finds one user by phone number or PIN.
 */
@JsonTypeName("FindSingleUserRequest")
public class MUSSFindSingleUserRequest extends MUSSRequest {

	private static final long serialVersionUID = 1L;

	private SearchAttributeType attributeType;
	private String attributeValue;

	public SearchAttributeType getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(SearchAttributeType attributeType) {
		this.attributeType = attributeType;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	/**
	 * The attribute a user is searched by.
	 */
	public enum SearchAttributeType {
		PHONE_NUMBER,
		PIN
	}

	@Override
	public String toString() {
		return "MUSSFindSingleUserRequest{" + "attributeType=" + attributeType + ", attributeValue=" + attributeValue + '}';
	}
}
