package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks for the user's stored preferences.
 */
@JsonTypeName("GetUserPreferencesRequest")
public class MUMSGetUserPreferencesRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * The id of this request; it is sent as requestId.
	 */
	public void setId(String id) {
		this.requestId = id;
	}

	@Override
	public String toString() {
		return "MUMSGetUserPreferencesRequest{" + '}';
	}
}
