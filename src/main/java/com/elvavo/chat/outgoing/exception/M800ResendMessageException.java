/*
 * Checked base exception for resend failures that keeps the id of the message involved. Each
 * constructor stores the id alongside the usual detail message and cause.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ResendMessageException extends Exception {

	private static final long serialVersionUID = 6303898167258754424L;

	private String mMessageId;

	/**
	 * With this constructor the detail message stays null.
	 */
	public M800ResendMessageException(String messageId) {
		mMessageId = messageId;
	}

	public M800ResendMessageException(String detailMessage, String messageId) {
		super(detailMessage);
		mMessageId = messageId;
	}

	public M800ResendMessageException(String detailMessage, Throwable throwable, String messageId) {
		super(detailMessage, throwable);
		mMessageId = messageId;
	}

	public String getMessageId() {
		return mMessageId;
	}
}
