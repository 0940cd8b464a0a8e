package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A push token and the UTC time it was set.
 */
@KeepPublicClassMembers
public class MUMSPushTokenValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private String utcTimestamp;

	public MUMSPushTokenValue() {
	}

	public MUMSPushTokenValue(String token, String utcTimestamp) {
		this.token = token;
		this.utcTimestamp = utcTimestamp;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUtcTimestamp() {
		return utcTimestamp;
	}

	public void setUtcTimestamp(String utcTimestamp) {
		this.utcTimestamp = utcTimestamp;
	}

	@Override
	public String toString() {
		return "MUMSPushTokenValue{" + "token=" + token + ", utcTimestamp=" + utcTimestamp + '}';
	}
}
