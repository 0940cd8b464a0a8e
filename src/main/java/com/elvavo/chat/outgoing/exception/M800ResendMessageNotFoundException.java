/*
 * Resend failure for a message that was not found; like its sibling it forwards the message id to
 * M800ResendMessageException, where getMessageId exposes it.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ResendMessageNotFoundException extends M800ResendMessageException {

	private static final long serialVersionUID = -1006481111501657097L;

	public M800ResendMessageNotFoundException(String messageId) {
		super(messageId);
	}

	public M800ResendMessageNotFoundException(String detailMessage, String messageId) {
		super(detailMessage, messageId);
	}

	public M800ResendMessageNotFoundException(String detailMessage, Throwable throwable, String messageId) {
		super(detailMessage, throwable, messageId);
	}
}
