/*
 * Root unchecked exception for the domain layer, so callers need not declare it. Each constructor
 * forwards to the matching RuntimeException constructor.
 */
package com.domain.sinodynamic.tng.consumer.exception;

public class BaseDomainRuntimeException extends RuntimeException {

	public BaseDomainRuntimeException() {
	}

	public BaseDomainRuntimeException( String message ) {
		super( message );
	}

	public BaseDomainRuntimeException( String message, Throwable cause ) {
		super( message, cause );
	}

	public BaseDomainRuntimeException( Throwable cause ) {
		super( cause );
	}

	/**
	 * Lets subclasses turn off suppression or skip stack trace capture, as RuntimeException
	 * allows.
	 */
	public BaseDomainRuntimeException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
		super( message, cause, enableSuppression, writableStackTrace );
	}
}
