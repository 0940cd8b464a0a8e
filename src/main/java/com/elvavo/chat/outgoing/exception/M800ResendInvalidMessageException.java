/*
 * Resend failure for an invalid message; it passes the message id to M800ResendMessageException,
 * so handlers of that base type can read it through getMessageId.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ResendInvalidMessageException extends M800ResendMessageException {

	private static final long serialVersionUID = -8337497216183993640L;

	public M800ResendInvalidMessageException(String messageId) {
		super(messageId);
	}

	public M800ResendInvalidMessageException(String detailMessage, String messageId) {
		super(detailMessage, messageId);
	}

	public M800ResendInvalidMessageException(String detailMessage, Throwable throwable, String messageId) {
		super(detailMessage, throwable, messageId);
	}
}
