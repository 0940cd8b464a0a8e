/*
 * Login request carrying device information, the client source IP and a rates version string.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

/**
 * Implementing MUMSSourceIP lets code read or set the IP on both login and signup requests through
 * one type.
 */
@JsonTypeName("UserLoginRequest")
public class MUMSUserLoginRequest extends MUMSRequest implements MUMSSourceIP {

	private static final long serialVersionUID = -3966762584383526004L;
	
	private MUMSMobileDevice deviceInformation;
	private String sourceIP;
    private String ratesVersion;

	public MUMSMobileDevice getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
		this.deviceInformation = deviceInformation;
	}
	
	@Override
	public String getSourceIP() {
		return sourceIP;
	}
	
	@Override
	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

    public String getRatesVersion() {
        return ratesVersion;
    }

    public void setRatesVersion(String version) {
        this.ratesVersion = version;
    }

	/**
	 * Prints the three fields declared here; inherited request fields are not included.
	 */
	@Override
	public String toString() {
		return "MUMSUserLoginRequest{" + "deviceInformation=" + deviceInformation + ", sourceIP='" + sourceIP + '\''
				+ ", ratesVersion='" + ratesVersion + '\'' + '}';
	}
}
