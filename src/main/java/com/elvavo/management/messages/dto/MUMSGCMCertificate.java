/*
 * Holds the GCM push configuration for one application: identifiers, the target application
 * identifier, an API key and a project id. Like the APNS certificate class it is a plain bean, but
 * it carries credentials as strings rather than certificate bytes and a password, and it has no
 * sandbox flag. Every field starts as null.
 */
package com.elvavo.management.messages.dto;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Represents the GCM certificate, and its configuration.
 */
@KeepPublicClassMembers
public class MUMSGCMCertificate {

	private String id;
	private String name;
	private String description;
	private String platformId;
	private String applicationIdentifier;
	private String simpleApiKey;
	private String projectId;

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

	public String getSimpleApiKey() {
		return simpleApiKey;
	}

	public void setSimpleApiKey(String simpleApiKey) {
		this.simpleApiKey = simpleApiKey;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Each value is wrapped in single quotes, so a null id prints as id='null' and cannot be told
	 * apart from the literal string "null".
	 */
	@Override
	public String toString() {
		return "MUMSGCMCertificate{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", platformId='" + platformId + '\'' +
				", applicationIdentifier='" + applicationIdentifier + '\'' +
				", simpleApiKey='" + simpleApiKey + '\'' +
				", projectId='" + projectId + '\'' +
				'}';
	}
}
