/*
 * Response that returns results as name/value attribute pairs, built either from a map or through
 * the setter.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class MUMSGenericOperationResponse extends MUMSResponse {
	private static final long serialVersionUID = 6331219481465006486L;

	private Collection<MUMSAttribute> attributes;

	/**
	 * Turns each map entry into an attribute by applying String.valueOf to the value, so {count=5}
	 * gives ("count","5") and a null value gives the text "null". A null map throws
	 * NullPointerException, and the HashSet keeps no entry order.
	 */
	public MUMSGenericOperationResponse(Map<String, Object> attributes) {
		this.attributes = new HashSet<MUMSAttribute>();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			MUMSAttribute attribute = new MUMSAttribute(entry.getKey(), String.valueOf(entry.getValue()));
			this.attributes.add(attribute);
		}
	}

	public MUMSGenericOperationResponse() {
	}

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "MUMSGenericOperationResponse{" + "attributes=" + attributes + '}';
	}
}
