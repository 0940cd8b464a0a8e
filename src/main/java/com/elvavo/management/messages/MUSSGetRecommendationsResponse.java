/*
 * Carries the user recommendations for a get-recommendations request. Unlike the location
 * response, the list starts as null, and addRecommendation creates an ArrayList on first use.
 * getRecommendations therefore returns null until something is added or set.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.UserRecommendation;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a response to {@link MUSSGetRecommendationsRequest}.
 */
@JsonTypeName("GetRecommendationsResponse")
public class MUSSGetRecommendationsResponse extends MUSSResponse {

	private static final long serialVersionUID = 2153493462359152702L;

	private List<UserRecommendation> recommendations;

	public List<UserRecommendation> getRecommendations() {
		return recommendations;
	}

	public void setRecommendations(List<UserRecommendation> recommendations) {
		this.recommendations = recommendations;
	}

	public void addRecommendation(UserRecommendation userRecommendation) {
		// The first add on a response with no list, whether new or after setRecommendations(null),
		// creates the list, so callers never have to set one first.
		if (recommendations == null) {
			recommendations = new ArrayList<>();
		}
		recommendations.add(userRecommendation);
	}

	@Override
	public String toString() {
		return "MUSSGetRecommendationsResponse{" +
				"recommendations=" + recommendations +
				'}';
	}
}
