package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSPushToken;

/**
 * The push tokens the server now holds for this device.
 */
@JsonTypeName("UpdatePushTokenResponse")
public class MUMSUpdatePushTokenResponse extends MUMSResponse {

	private static final long serialVersionUID = 1L;

	private MUMSPushToken pushTokens;

	public MUMSPushToken getPushTokens() {
		return pushTokens;
	}

	public void setPushTokens(MUMSPushToken pushTokens) {
		this.pushTokens = pushTokens;
	}

	@Override
	public String toString() {
		return "MUMSUpdatePushTokenResponse{" + "pushTokens=" + pushTokens + '}';
	}
}
