/*
 * Checked exception for a failed delivery that carries an integer response code, readable through
 * getResponseCode, with or without a detail message.
 */
package com.elvavo.chat.outgoing.exception;

public class M800DeliverMessageException extends Exception {

	private static final long serialVersionUID = -4746213131990432934L;

	private int mResponseCode;
	
	public M800DeliverMessageException(int responseCode) {
		mResponseCode = responseCode;
	}
	
	public M800DeliverMessageException(String detailMessage, int responseCode) {
		super(detailMessage);
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
