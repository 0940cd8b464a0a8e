/*
 * Pairs an exception with a message text that describes it.
 */
package com.domain.sinodynamic.tng.consumer.exception;

public interface ErrorBundle {

	Exception getException();
	String getErrorMessage();
}
