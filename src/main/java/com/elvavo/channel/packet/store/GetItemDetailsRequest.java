package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks for one item.
 */
@JsonTypeName("GetItemDetailsRequest")
public class GetItemDetailsRequest extends StoreRequest {

	private static final long serialVersionUID = 1L;

	private String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public String toString() {
		return "GetItemDetailsRequest{" + "identifier=" + identifier + '}';
	}
}
