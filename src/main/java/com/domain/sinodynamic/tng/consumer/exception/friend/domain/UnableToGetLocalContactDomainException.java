/*
 * A leaf of the BaseFriendListLibDomainException family; each constructor passes its arguments
 * straight up and adds no field.
 */
package com.domain.sinodynamic.tng.consumer.exception.friend.domain;

/**
 * Sits outside BaseDomainRuntimeException; catch BaseFriendListLibDomainException to include it
 * with its siblings.
 */
public class UnableToGetLocalContactDomainException extends BaseFriendListLibDomainException {

	public UnableToGetLocalContactDomainException() {
	}

	public UnableToGetLocalContactDomainException( String message ) {
		super( message );
	}

	public UnableToGetLocalContactDomainException( String message, Throwable cause ) {
		super( message, cause );
	}

	public UnableToGetLocalContactDomainException( Throwable cause ) {
		// With only a cause, getMessage returns cause.toString(), or null if cause is null.
		super( cause );
	}
}
