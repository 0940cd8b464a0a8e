package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSUserSignupResponse;

/**
 * Reply to POST /v2/users.
 */
@JsonTypeName("UserSignupResponseV2")
public class MUMSUserSignupResponseV2 extends MUMSUserSignupResponse {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "MUMSUserSignupResponseV2{" + '}';
	}
}
