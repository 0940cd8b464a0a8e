package com.domain.sinodynamic.tng.consumer.exception;

/**
 *
 * any exception happened in handing the exception.
 */
public class ExceptionOccurredWhileExceptionHandle extends BaseDomainRuntimeException {

	/**
	 * Only a cause is accepted; the message is derived from it, null if the cause is null.
	 */
	public ExceptionOccurredWhileExceptionHandle( Throwable cause ) {
		super(cause);
	}
}
