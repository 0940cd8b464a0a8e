package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Reply to a RemoveRecommendationRequest.
 */
@JsonTypeName("RemoveRecommendationResponse")
public class MUSSRemoveRecommendationResponse extends MUSSResponse {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "MUSSRemoveRecommendationResponse{" + '}';
	}
}
