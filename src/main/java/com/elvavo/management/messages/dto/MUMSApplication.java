package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * The calling application: its key, identifier and version.
 */
@KeepPublicClassMembers
public class MUMSApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	private String applicationKey;
	private String identifier;
	private int versionMajor;
	private int versionMinor;
	private int versionPatch;

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
	}

	public int getVersionPatch() {
		return versionPatch;
	}

	public void setVersionPatch(int versionPatch) {
		this.versionPatch = versionPatch;
	}

	@Override
	public String toString() {
		return "MUMSApplication{" + "applicationKey=" + applicationKey + ", identifier=" + identifier + ", versionMajor=" + versionMajor + ", versionMinor=" + versionMinor + ", versionPatch=" + versionPatch + '}';
	}
}
