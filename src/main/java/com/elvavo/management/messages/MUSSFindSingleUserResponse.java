package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.UserDetails;

/**
 * The user found, if any.
 */
@JsonTypeName("FindSingleUserResponse")
public class MUSSFindSingleUserResponse extends MUSSResponse {

	private static final long serialVersionUID = 1L;

	private UserDetails result;

	public UserDetails getResult() {
		return result;
	}

	public void setResult(UserDetails result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "MUSSFindSingleUserResponse{" + "result=" + result + '}';
	}
}
