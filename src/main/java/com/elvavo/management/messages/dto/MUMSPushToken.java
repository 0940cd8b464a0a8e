package com.elvavo.management.messages.dto;

import java.io.Serializable;
import com.fasterxml.jackson.annotation.JsonProperty;
import proguard.annotation.KeepPublicClassMembers;

/**
 * The push tokens of a device, one per transport.
 */
@KeepPublicClassMembers
public class MUMSPushToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private MUMSPushTokenValue GCM;
	private MUMSPushTokenValue JPUSH;
	private MUMSPushTokenValue MQTT;

	@JsonProperty("GCM")
	public MUMSPushTokenValue getGCM() {
		return GCM;
	}

	@JsonProperty("GCM")
	public void setGCM(MUMSPushTokenValue GCM) {
		this.GCM = GCM;
	}

	@JsonProperty("JPUSH")
	public MUMSPushTokenValue getJPUSH() {
		return JPUSH;
	}

	@JsonProperty("JPUSH")
	public void setJPUSH(MUMSPushTokenValue JPUSH) {
		this.JPUSH = JPUSH;
	}

	@JsonProperty("MQTT")
	public MUMSPushTokenValue getMQTT() {
		return MQTT;
	}

	@JsonProperty("MQTT")
	public void setMQTT(MUMSPushTokenValue MQTT) {
		this.MQTT = MQTT;
	}

	@Override
	public String toString() {
		return "MUMSPushToken{" + "GCM=" + GCM + ", JPUSH=" + JPUSH + ", MQTT=" + MQTT + '}';
	}
}
