/*
 * Result-handling exception that adds no state. All three constructors delegate to
 * APIResultHandleException, which stores the result and reads the request from it.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class CriticalResIsNullException extends APIResultHandleException {

	public CriticalResIsNullException( APIResultEntity result, Throwable cause ) {
		super( result, cause );
	}

	public CriticalResIsNullException( String msg, APIResultEntity result, Throwable cause ) {
		super( msg, result, cause );
	}

	public CriticalResIsNullException( String message, APIResultEntity result ) {
		super( message, result );
	}
}
