/*
 * Adds no state to APIResultHandleException; both constructors pass the result, cause and optional
 * message straight to it.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class APIFailException extends APIResultHandleException {

	public APIFailException( APIResultEntity result, Throwable cause ) {
		super( result, cause );
	}

	public APIFailException( String msg, APIResultEntity result, Throwable cause ) {
		super( msg, result, cause );
	}



}
