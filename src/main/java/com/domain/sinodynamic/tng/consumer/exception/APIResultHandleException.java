/*
 * Base for failures while handling an API result. It keeps the result, reads the request from it
 * through getAPIRequestEntity, and passes the message and cause up to HandleDomainException.
 * GsonException, JSONHandleException and CriticalResIsNullException only forward to these
 * constructors.
 */
package com.domain.sinodynamic.tng.consumer.exception;

import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

/**
 * if we handle the result cause exception in somehow,
 *
 * @see CriticalResIsNullException
 */
public class APIResultHandleException  extends HandleDomainException  {

	private APIResultEntity result;
	private APIRequestEntity request;

	public APIResultHandleException( APIResultEntity result, Throwable cause ) {
		super(  cause );
		this.result = result;

		// A null result is accepted, and request then stays null, so getRequest returns null.
		if ( result != null ) {
			this.request = result.getAPIRequestEntity();
		}
	}

	public APIResultHandleException( String msg, APIResultEntity result, Throwable cause ) {
		super( msg, cause  );
		this.result = result;

		if ( result != null ) {
			this.request = result.getAPIRequestEntity();
		}

	}

	/**
	 * This form sets no cause, so getCause returns null unless initCause is called later.
	 */
	public APIResultHandleException( String message, APIResultEntity result ) {
		super( message );
		this.result = result;
		if ( result != null ) {
			this.request = result.getAPIRequestEntity();
		}
	}

	public APIRequestEntity getRequest() {
		return request;
	}

	public APIResultEntity getResult() {
		return result;
	}
}
