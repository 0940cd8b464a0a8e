/*
 * Request to update a push token, with a reply destination that is kept out of the JSON.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSPushToken;

@JsonTypeName("UpdatePushTokenRequest")
public class MUMSUpdatePushTokenRequest extends MUMSRequest {

	private static final long serialVersionUID = 7552157460001935649L;

	private MUMSPushToken pushTokens;
	/**
	 * JsonIgnore on the field drops the whole respondTo property from JSON, getter and setter
	 * included, so it has to be set in code after reading.
	 */
	@JsonIgnore
	private String respondTo;

	public String getRespondTo() {
		return respondTo;
	}

	public void setRespondTo(String respondTo) {
		this.respondTo = respondTo;
	}

	public MUMSPushToken getPushTokens() {
		return pushTokens;
	}

	public void setPushTokens(MUMSPushToken pushToken) {
		this.pushTokens = pushToken;
	}

	@Override
	public String toString() {
		return "MUMSUpdatePushTokenRequest{" + "pushTokens=" + pushTokens + ", respondTo='" + respondTo + '\'' + '}';
	}
}
