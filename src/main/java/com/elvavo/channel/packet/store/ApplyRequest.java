package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks for the download of a purchased (applied) item.
 */
@JsonTypeName("ApplyRequest")
public class ApplyRequest extends StoreRequest {

	private static final long serialVersionUID = 1L;

	private String transactionId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String toString() {
		return "ApplyRequest{" + "transactionId=" + transactionId + '}';
	}
}
