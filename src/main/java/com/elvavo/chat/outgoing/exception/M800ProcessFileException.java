/*
 * Checked exception for a failure while processing a file, with optional detail message and cause
 * mirroring the standard Exception constructors.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ProcessFileException extends Exception {

	private static final long serialVersionUID = 299110909642826082L;

	public M800ProcessFileException() {
		super();
	}

	public M800ProcessFileException(String detailMessage) {
		super(detailMessage);
	}

	public M800ProcessFileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
