/*
 * Handlers can single this unchecked type out by class; each constructor forwards its arguments
 * unchanged, so message and cause behave as in RuntimeException.
 */
package com.domain.sinodynamic.tng.consumer.exception;

/**
 * Unchecked; its constructors mirror BaseDomainRuntimeException one for one and add no state.
 */
public class ExceptionNotHandleException extends BaseDomainRuntimeException {

	public ExceptionNotHandleException() {
	}

	public ExceptionNotHandleException( String message ) {
		super( message );
	}

	public ExceptionNotHandleException( String message, Throwable cause ) {
		super( message, cause );
	}

	public ExceptionNotHandleException( Throwable cause ) {
		super( cause );
	}

	/**
	 * Passing false for writableStackTrace skips stack capture, so getStackTrace then returns an
	 * empty array.
	 */
	public ExceptionNotHandleException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace ) {
		super( message, cause, enableSuppression, writableStackTrace );
	}
}
