/*
 * Request naming one device, by its id, for deactivation.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("DeactivateDeviceRequest")
public class MUMSDeactivateDeviceRequest extends MUMSRequest {
	
	private String target_device_id;

	/**
	 * The annotation fixes the JSON key as target_device_id; without it the getter name would give
	 * targetDeviceId.
	 */
	@JsonProperty("target_device_id")	
	public String getTargetDeviceId() {
		return this.target_device_id;
	}

	public void setTargetDeviceId(String targetDeviceIds){ 
		this.target_device_id = targetDeviceIds;
	}
	
	/**
	 * Prints only the device id and the request id.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("targetDeviceId", target_device_id)
				.add("requestId", requestId)
				.toString();
	}
}
