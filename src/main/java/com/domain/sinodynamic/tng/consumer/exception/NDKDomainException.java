/*
 * Subtype of APIRequestDomainException with no state of its own. The two-argument constructor lets
 * the parent read the request from the result, while the four-argument one passes the request
 * explicitly.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class NDKDomainException extends APIRequestDomainException {
	public NDKDomainException( Throwable cause, APIResultEntity result ) {
		super( cause, result );
	}

	public NDKDomainException( String msg, Throwable cause, APIRequestEntity request, APIResultEntity result ) {
		super( msg, cause, request, result );
	}
}
