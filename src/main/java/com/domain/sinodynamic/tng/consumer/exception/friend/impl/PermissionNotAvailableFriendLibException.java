/*
 * Exception that records which permissions are missing, alongside the message and cause
 * combinations its parent accepts. Each constructor stores the given list unchanged.
 */
package com.domain.sinodynamic.tng.consumer.exception.friend.impl;

import java.util.List;

public class PermissionNotAvailableFriendLibException extends BaseFriendListException {

	/**
	 * Package-private and without a getter, so only code in this package reads it. The list
	 * reference is kept as passed and may be null.
	 */
	List<String> permissionsThatWeDoNotHave;

	/**
	 * Calls the parent's no-argument constructor implicitly, so only the list is supplied.
	 */
	public PermissionNotAvailableFriendLibException( List<String> permissionsThatWeDoNotHave ) {
		this.permissionsThatWeDoNotHave = permissionsThatWeDoNotHave;
	}

	public PermissionNotAvailableFriendLibException( String message, List<String> permissionsThatWeDoNotHave ) {
		super( message );
		this.permissionsThatWeDoNotHave = permissionsThatWeDoNotHave;
	}

	public PermissionNotAvailableFriendLibException( String message, Throwable cause, List<String> permissionsThatWeDoNotHave ) {
		super( message, cause );
		this.permissionsThatWeDoNotHave = permissionsThatWeDoNotHave;
	}

	public PermissionNotAvailableFriendLibException( Throwable cause, List<String> permissionsThatWeDoNotHave ) {
		super( cause );
		this.permissionsThatWeDoNotHave = permissionsThatWeDoNotHave;
	}
}
