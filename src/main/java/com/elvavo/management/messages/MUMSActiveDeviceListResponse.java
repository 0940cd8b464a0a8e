package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import java.util.Collection;

/**
 * The devices the user is signed in on.
 */
@JsonTypeName("ActiveDeviceListResponse")
public class MUMSActiveDeviceListResponse extends MUMSResponse {

	private static final long serialVersionUID = 1L;

	private Collection<MUMSDevice> devices;

	public Collection<MUMSDevice> getDevices() {
		return devices;
	}

	public void setDevices(Collection<MUMSDevice> devices) {
		this.devices = devices;
	}

	@Override
	public String toString() {
		return "MUMSActiveDeviceListResponse{" + "devices=" + devices + '}';
	}
}
