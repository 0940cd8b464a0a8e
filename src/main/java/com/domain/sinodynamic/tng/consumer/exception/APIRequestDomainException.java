/*
 * Unchecked exception that carries an API result and its request, both exposed through getters and
 * public fields. The first two constructors take the request from the result, and the third takes
 * both explicitly.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class APIRequestDomainException extends BaseDomainRuntimeException {
	public APIResultEntity result;
	public APIRequestEntity request;

	public APIRequestDomainException( String message , APIResultEntity result ) {
		super( message );
		this.result = result;

		// The request is read only when a result exists, so a null result leaves both fields null.
		if ( result != null ) {
			this.request = result.getAPIRequestEntity();
		}
	}

	public APIRequestDomainException( Throwable cause, APIResultEntity result ) {
		super( cause );
		this.result = result;

		if ( result != null ) {
			this.request = result.getAPIRequestEntity();
		}
	}

	/**
	 * This constructor stores the request as given instead of reading it from the result, so the
	 * two can refer to different requests.
	 */
	public APIRequestDomainException( String msg, Throwable cause, APIRequestEntity request, APIResultEntity result  ) {
		super( msg, cause  );

		this.request = request;
		this.result = result;
	}

	public APIResultEntity getResult() {
		return result;
	}

	public APIRequestEntity getRequest() {
		return request;
	}
}
