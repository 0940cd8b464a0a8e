/*
 * Checked exception for a failed forward, always built from a detail message and a cause.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ForwardMessageException extends Exception {

	private static final long serialVersionUID = 7563281031715495291L;

	public M800ForwardMessageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
