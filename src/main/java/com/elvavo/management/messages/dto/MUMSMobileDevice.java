package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * The device a user signs up from.
 */
@KeepPublicClassMembers
public class MUMSMobileDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	private MUMSApplication application;
	private float cpuClock;
	private float ramSize;
	private String currentMCC;
	private String currentMNC;
	private String homeMCC;
	private String homeMNC;
	private String hardwareIdentifier;
	private String language;
	private String msisdn;
	private String osIdentifier;
	private String platformIdentifier;
	private String resolution;
	private String timezone;
	private String uniqueIdentifier;

	public MUMSApplication getApplication() {
		return application;
	}

	public void setApplication(MUMSApplication application) {
		this.application = application;
	}

	public float getCpuClock() {
		return cpuClock;
	}

	public void setCpuClock(float cpuClock) {
		this.cpuClock = cpuClock;
	}

	public float getRamSize() {
		return ramSize;
	}

	public void setRamSize(float ramSize) {
		this.ramSize = ramSize;
	}

	public String getCurrentMCC() {
		return currentMCC;
	}

	public void setCurrentMCC(String currentMCC) {
		this.currentMCC = currentMCC;
	}

	public String getCurrentMNC() {
		return currentMNC;
	}

	public void setCurrentMNC(String currentMNC) {
		this.currentMNC = currentMNC;
	}

	public String getHomeMCC() {
		return homeMCC;
	}

	public void setHomeMCC(String homeMCC) {
		this.homeMCC = homeMCC;
	}

	public String getHomeMNC() {
		return homeMNC;
	}

	public void setHomeMNC(String homeMNC) {
		this.homeMNC = homeMNC;
	}

	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}

	public void setHardwareIdentifier(String hardwareIdentifier) {
		this.hardwareIdentifier = hardwareIdentifier;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getOsIdentifier() {
		return osIdentifier;
	}

	public void setOsIdentifier(String osIdentifier) {
		this.osIdentifier = osIdentifier;
	}

	public String getPlatformIdentifier() {
		return platformIdentifier;
	}

	public void setPlatformIdentifier(String platformIdentifier) {
		this.platformIdentifier = platformIdentifier;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	@Override
	public String toString() {
		return "MUMSMobileDevice{" + "application=" + application + ", cpuClock=" + cpuClock + ", ramSize=" + ramSize + ", currentMCC=" + currentMCC + ", currentMNC=" + currentMNC + ", homeMCC=" + homeMCC + ", homeMNC=" + homeMNC + ", hardwareIdentifier=" + hardwareIdentifier + ", language=" + language + ", msisdn=" + msisdn + ", osIdentifier=" + osIdentifier + ", platformIdentifier=" + platformIdentifier + ", resolution=" + resolution + ", timezone=" + timezone + ", uniqueIdentifier=" + uniqueIdentifier + '}';
	}
}
