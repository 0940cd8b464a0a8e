/*
 * Wraps one exception for the ErrorBundle interface and exposes it with its message.
 */
package com.domain.sinodynamic.tng.consumer.exception;

public class DefaultErrorBundle implements ErrorBundle {

	private static final String unknownErrorMessage = "Unknown error";

	private final Exception exception;

	public DefaultErrorBundle(Exception exception) {
		this.exception = exception;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public String getErrorMessage() {
		// A null exception gives the fixed fallback text, but a non-null exception whose message
		// is null still gives null.
		return this.exception != null ? this.exception.getMessage() : unknownErrorMessage;
	}
}
