/*
 * Holds device attributes as a string-to-string map, stored and returned by reference. Since the
 * class is Serializable, Java serialization of a profile succeeds only if the assigned map is
 * itself serializable.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSDeviceProfile implements Serializable {

	private static final long serialVersionUID = 8083183870379890988L;
	
	private Map<String,String> deviceAttributes;

	public Map<String, String> getDeviceAttributes() {
    	return deviceAttributes;
    }

	public void setDeviceAttributes(Map<String, String> deviceAttributes) {
    	this.deviceAttributes = deviceAttributes;
    }

	@Override
	public String toString() {
		return "MUMSDeviceProfile{" +
				"deviceAttributes=" + deviceAttributes +
				'}';
	}
}
