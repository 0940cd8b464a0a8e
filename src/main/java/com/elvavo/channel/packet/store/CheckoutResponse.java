package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The transaction opened by a checkout.
 */
@JsonTypeName("CheckoutResponse")
public class CheckoutResponse extends StoreResponse {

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
		return "CheckoutResponse{" + "transactionId=" + transactionId + '}';
	}
}
