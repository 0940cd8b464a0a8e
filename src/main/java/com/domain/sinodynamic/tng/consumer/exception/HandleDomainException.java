/*
 * Intermediate unchecked exception under APIResultHandleException; its three constructors pass
 * message and cause straight up.
 */
package com.domain.sinodynamic.tng.consumer.exception;

public class HandleDomainException extends BaseDomainRuntimeException {

	public HandleDomainException( String msg, Throwable cause ) {
		super( msg, cause );
	}

	public HandleDomainException( Throwable cause ) {
		super( cause );
	}

	public HandleDomainException( String message ) {
		super( message );
	}
}
