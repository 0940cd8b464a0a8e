/*
 * Holds an APNS certificate and its settings: identifiers, the target application identifier, a
 * sandbox flag, the certificate password and the raw certificate bytes. It is a plain bean with no
 * validation or derived state. The byte array is stored and returned by reference, so changes a
 * caller makes to it show up in this object.
 */
package com.elvavo.management.messages.dto;

import java.util.Arrays;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Represents the APNS certificate, and its configuration.
 */
@KeepPublicClassMembers
public class MUMSAPNSCertificate {

	private String id;
	private String name;
	private String description;
	private String platformId;
	private String applicationIdentifier;
	/**
	 * Primitive, so it defaults to false when never set.
	 */
	private boolean sandbox;
	private String certificatePassword;
	/**
	 * Raw certificate content, null until set; the same array instance is shared with whoever set
	 * or read it.
	 */
	private byte[] certificate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getApplicationIdentifier() {
		return applicationIdentifier;
	}

	public void setApplicationIdentifier(String applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public String getCertificatePassword() {
		return certificatePassword;
	}

	public void setCertificatePassword(String certificatePassword) {
		this.certificatePassword = certificatePassword;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	/**
	 * Arrays.toString renders the bytes as a bracketed list of signed decimal values, so {1, -2}
	 * prints as "[1, -2]" and a null array as "null".
	 */
	@Override
	public String toString() {
		return "MUMSAPNSCertificate{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", platformId='" + platformId + '\'' +
				", applicationIdentifier='" + applicationIdentifier + '\'' +
				", sandbox=" + sandbox +
				", certificatePassword='" + certificatePassword + '\'' +
				", certificate=" + Arrays.toString(certificate) +
				'}';
	}
}
