/*
 * Result-handling exception with no extra state. Its three constructors mirror those of
 * APIResultHandleException, which keeps the result, request, message and cause.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class GsonException  extends APIResultHandleException {
	public GsonException( APIResultEntity result, Throwable cause ) {
		super( result, cause );
	}

	public GsonException( String msg, APIResultEntity result, Throwable cause ) {
		super( msg, result, cause );
	}

	public GsonException( String message, APIResultEntity result ) {
		super( message, result );
	}
}
