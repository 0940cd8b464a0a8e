package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

/**
 * Removes an identity from the user.
 */
@JsonTypeName("UserRemoveIdentityRequestV2")
public class MUMSUserRemoveIdentityRequestV2 extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private MUMSUserIdentity userIdentity;

	public MUMSUserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(MUMSUserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	@Override
	public String toString() {
		return "MUMSUserRemoveIdentityRequestV2{" + "userIdentity=" + userIdentity + '}';
	}
}
