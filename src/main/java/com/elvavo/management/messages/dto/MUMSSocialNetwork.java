package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A social network the carrier supports.
 */
@KeepPublicClassMembers
public class MUMSSocialNetwork implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String applicationId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	public String toString() {
		return "MUMSSocialNetwork{" + "name=" + name + ", applicationId=" + applicationId + '}';
	}
}
