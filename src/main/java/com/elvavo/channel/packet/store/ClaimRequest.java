package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import java.util.Map;

/**
 * Claims a checked-out transaction; for paid items the attributes carry the store's purchase data, which the server verifies.
 */
@JsonTypeName("ClaimRequest")
public class ClaimRequest extends StoreRequest {

	private static final long serialVersionUID = 1L;

	private String transactionId;
	private Map<String,String> attributes;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Map<String,String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String,String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "ClaimRequest{" + "transactionId=" + transactionId + ", attributes=" + attributes + '}';
	}
}
