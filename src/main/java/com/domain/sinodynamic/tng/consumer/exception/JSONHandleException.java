/*
 * Has the same shape as GsonException: it adds no fields, and each constructor forwards to
 * APIResultHandleException, which keeps the result and reads the request from it.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class JSONHandleException  extends APIResultHandleException {
	public JSONHandleException( APIResultEntity result, Throwable cause ) {
		super( result, cause );
	}

	public JSONHandleException( String msg, APIResultEntity result, Throwable cause ) {
		super( msg, result, cause );
	}

	public JSONHandleException( String message, APIResultEntity result ) {
		super( message, result );
	}
}
