package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Removes a user from the recommendations.
 */
@JsonTypeName("RemoveRecommendationRequest")
public class MUSSRemoveRecommendationRequest extends MUSSRequest {

	private static final long serialVersionUID = 1L;

	private String targetUsername;
	private String targetCarrierName;

	public String getTargetUsername() {
		return targetUsername;
	}

	public void setTargetUsername(String targetUsername) {
		this.targetUsername = targetUsername;
	}

	public String getTargetCarrierName() {
		return targetCarrierName;
	}

	public void setTargetCarrierName(String targetCarrierName) {
		this.targetCarrierName = targetCarrierName;
	}

	@Override
	public String toString() {
		return "MUSSRemoveRecommendationRequest{" + "targetUsername=" + targetUsername + ", targetCarrierName=" + targetCarrierName + '}';
	}
}
