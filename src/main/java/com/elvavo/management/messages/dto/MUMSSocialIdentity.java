package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A social network identity of the user.
 */
@KeepPublicClassMembers
public class MUMSSocialIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String authorizationToken;
	private String firstNameOrFullName;
	private String middleName;
	private String lastName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public String getFirstNameOrFullName() {
		return firstNameOrFullName;
	}

	public void setFirstNameOrFullName(String firstNameOrFullName) {
		this.firstNameOrFullName = firstNameOrFullName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public String toString() {
		return "MUMSSocialIdentity{" + "userId=" + userId + ", authorizationToken=" + authorizationToken + ", firstNameOrFullName=" + firstNameOrFullName + ", middleName=" + middleName + ", lastName=" + lastName + '}';
	}
}
