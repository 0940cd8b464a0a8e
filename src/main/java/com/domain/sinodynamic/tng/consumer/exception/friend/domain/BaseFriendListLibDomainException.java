/*
 * Root of a separate unchecked exception family whose four constructors forward message and cause
 * unchanged to RuntimeException.
 */
package com.domain.sinodynamic.tng.consumer.exception.friend.domain;

/**
 * Extends RuntimeException directly, so catching BaseDomainRuntimeException does not catch it.
 */
public class BaseFriendListLibDomainException extends RuntimeException {

	/**
	 * Message and cause both stay null with this form.
	 */
	public BaseFriendListLibDomainException() {
	}

	public BaseFriendListLibDomainException( String message ) {
		super( message );
	}

	public BaseFriendListLibDomainException( String message, Throwable cause ) {
		super( message, cause );
	}

	public BaseFriendListLibDomainException( Throwable cause ) {
		super( cause );
	}

}
