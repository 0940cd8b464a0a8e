package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSProfileQuery;
import java.util.List;

/**
 * Asks for the profiles of other users.
 */
@JsonTypeName("GetUserProfileRequest")
public class MUMSGetUserProfileRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private List<MUMSProfileQuery> targetProfileQuery;

	public List<MUMSProfileQuery> getTargetProfileQuery() {
		return targetProfileQuery;
	}

	public void setTargetProfileQuery(List<MUMSProfileQuery> targetProfileQuery) {
		this.targetProfileQuery = targetProfileQuery;
	}

	@Override
	public String toString() {
		return "MUMSGetUserProfileRequest{" + "targetProfileQuery=" + targetProfileQuery + '}';
	}
}
