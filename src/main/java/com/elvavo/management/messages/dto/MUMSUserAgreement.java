package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A user agreement (terms) and its version.
 */
@KeepPublicClassMembers
public class MUMSUserAgreement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "MUMSUserAgreement{" + "name=" + name + ", version=" + version + ", url=" + url + '}';
	}
}
