package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks the device manager for the devices the user is signed in on.
 */
@JsonTypeName("ActiveDeviceListRequest")
public class MUMSActiveDeviceListRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "MUMSActiveDeviceListRequest{" + '}';
	}
}
