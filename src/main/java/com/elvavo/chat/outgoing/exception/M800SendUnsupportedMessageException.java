/*
 * Unchecked failure for sending an unsupported message; as an UnsupportedOperationException
 * subclass it need not be declared or caught by callers.
 */
package com.elvavo.chat.outgoing.exception;

public class M800SendUnsupportedMessageException extends UnsupportedOperationException {

	private static final long serialVersionUID = -4806468667112304047L;

	public M800SendUnsupportedMessageException() {
		super();
	}

	public M800SendUnsupportedMessageException(String detailMessage) {
		super(detailMessage);
	}

	public M800SendUnsupportedMessageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
