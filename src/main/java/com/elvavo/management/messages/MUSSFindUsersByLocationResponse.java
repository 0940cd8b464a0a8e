/*
 * Holds the users returned for a find-users-by-location request, each with its location details.
 * The constructor starts with an empty ArrayList so addRecommendation can append at once.
 * setRecommendations replaces that list by reference.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a response to {@link MUSSFindUsersByLocationRequest}.
 */
@JsonTypeName("FindUsersByLocationResponse")
public class MUSSFindUsersByLocationResponse extends MUSSResponse {

	private static final long serialVersionUID = -2617900677703830880L;

	private List<UserDetailsWithLocation> recommendations;

	/**
	 * Because of this, a fresh response never holds a null list; only setRecommendations(null)
	 * makes a later addRecommendation call throw NullPointerException.
	 */
	public MUSSFindUsersByLocationResponse() {
        recommendations = new ArrayList<UserDetailsWithLocation>();
    }

	public List<UserDetailsWithLocation> getRecommendations() {
		return recommendations;
	}

	/**
	 * Appends to whatever list is current, including one handed to setRecommendations, so that
	 * caller's list is changed too. An unmodifiable list throws UnsupportedOperationException
	 * here.
	 */
	public void addRecommendation(UserDetailsWithLocation recommendation) {
        recommendations.add(recommendation);
    }

	public void setRecommendations(List<UserDetailsWithLocation> recommendations) {
		this.recommendations = recommendations;
	}

	@Override
	public String toString() {
		return "MUSSFindUsersByLocationResponse{" +
				"recommendations=" + recommendations +
				'}';
	}
}
