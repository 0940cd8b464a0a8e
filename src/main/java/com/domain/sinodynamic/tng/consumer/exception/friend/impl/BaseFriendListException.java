/*
 * Parent of PermissionNotAvailableFriendLibException, which adds a permission list; its own four
 * constructors only forward message and cause to BaseDomainRuntimeException.
 */
package com.domain.sinodynamic.tng.consumer.exception.friend.impl;

import com.domain.sinodynamic.tng.consumer.exception.BaseDomainRuntimeException;

/**
 * Unlike BaseFriendListLibDomainException, this is a BaseDomainRuntimeException, so domain-wide
 * handlers catch it.
 */
public class BaseFriendListException extends BaseDomainRuntimeException {

	/**
	 * Message and cause stay null with this form.
	 */
	public BaseFriendListException() {
	}

	public BaseFriendListException( String message ) {
		super( message );
	}

	public BaseFriendListException( String message, Throwable cause ) {
		super( message, cause );
	}

	public BaseFriendListException( Throwable cause ) {
		super( cause );
	}
}
