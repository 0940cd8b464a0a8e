package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.enums.SocialNetworkType;

/**
 * Hands the server a social network's authorization token.
 */
@JsonTypeName("UpdateSocialAuthorizationTokenRequest")
public class MUMSUpdateSocialAuthorizationTokenRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private SocialNetworkType networkType;
	private String socialId;
	private String socialAuthorizationToken;
	private long expirationTimestamp;
	private boolean exchange;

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

	public String getSocialAuthorizationToken() {
		return socialAuthorizationToken;
	}

	public void setSocialAuthorizationToken(String socialAuthorizationToken) {
		this.socialAuthorizationToken = socialAuthorizationToken;
	}

	public long getExpirationTimestamp() {
		return expirationTimestamp;
	}

	public void setExpirationTimestamp(long expirationTimestamp) {
		this.expirationTimestamp = expirationTimestamp;
	}

	public boolean isExchange() {
		return exchange;
	}

	public void setExchange(boolean exchange) {
		this.exchange = exchange;
	}

	@Override
	public String toString() {
		return "MUMSUpdateSocialAuthorizationTokenRequest{" + "networkType=" + networkType + ", socialId=" + socialId + ", socialAuthorizationToken=" + socialAuthorizationToken + ", expirationTimestamp=" + expirationTimestamp + ", exchange=" + exchange + '}';
	}
}
