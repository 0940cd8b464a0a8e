/*
 * Unchecked exception with an optional message; the no-argument form leaves it null.
 */
package com.domain.sinodynamic.tng.consumer.exception;

public class NoCachedTokenException extends BaseDomainRuntimeException {

	public NoCachedTokenException() {

	}

	public NoCachedTokenException( String message ) {
		super( message );
	}
}
