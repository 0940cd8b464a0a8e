package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Deactivates the user's account.
 */
@JsonTypeName("UserDeactivationRequest")
public class MUMSUserDeactivationRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "MUMSUserDeactivationRequest{" + '}';
	}
}
