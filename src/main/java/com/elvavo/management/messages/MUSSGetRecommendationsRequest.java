package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks for recommended users.
 */
@JsonTypeName("GetRecommendationsRequest")
public class MUSSGetRecommendationsRequest extends MUSSRequest {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "MUSSGetRecommendationsRequest{" + '}';
	}
}
