/*
 * Response holding the results of user profile queries as a collection of query responses.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;

import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

/**
 * The type name identifies this class in polymorphic JSON. The ProGuard annotation keeps its
 * public members, so accessors found by name survive shrinking.
 */
@JsonTypeName("GetUserProfileResponse")
@KeepPublicClassMembers
public class MUMSGetUserProfileResponse extends MUMSResponse {

	private static final long serialVersionUID = -3499106019893908236L;
	
	private Collection<MUMSProfileQueryResponse> queryResponses;

	public Collection<MUMSProfileQueryResponse> getQueryResponses() {
		return queryResponses;
	}

	public void setQueryResponses(
			Collection<MUMSProfileQueryResponse> queryResponses) {
		this.queryResponses = queryResponses;
	}
	
	@Override
	public String toString() {
		return "MUMSGetUserProfileResponse{" +
				"queryResponses=" + queryResponses +
				'}';
	}
}
