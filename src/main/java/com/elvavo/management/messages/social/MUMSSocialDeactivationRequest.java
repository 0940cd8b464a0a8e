package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.enums.SocialNetworkType;

/**
 * Unlinks a social network identity.
 */
@JsonTypeName("SocialDeactivationRequest")
public class MUMSSocialDeactivationRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private SocialNetworkType networkType;
	private String socialId;
	private boolean fromSocialProvider;

	public SocialNetworkType getNetworkType() {
		return networkType;
	}

	public void setNetworkType(SocialNetworkType networkType) {
		this.networkType = networkType;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public boolean isFromSocialProvider() {
		return fromSocialProvider;
	}

	public void setFromSocialProvider(boolean fromSocialProvider) {
		this.fromSocialProvider = fromSocialProvider;
	}

	@Override
	public String toString() {
		return "MUMSSocialDeactivationRequest{" + "networkType=" + networkType + ", socialId=" + socialId + ", fromSocialProvider=" + fromSocialProvider + '}';
	}
}
