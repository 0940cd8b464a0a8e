/*
 * Builds user-sourcing RPC requests from management messages. Each nested class binds
 * UserSourcingRequest to one message type, and the createRequest overload picked at compile time
 * by the argument's static type creates the matching subclass and stores the message through
 * setRequestObject. The base constructor is package-private, so code outside this package gets
 * these requests through these factory methods.
 */
package com.elvavo.channel.packet.findfriends;

import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindUsersByLocationRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSRemoveRecommendationRequest;
import com.elvavo.management.messages.MUSSReportUserRequest;

public class UserSourcingFactory {
	/* Request */
	public static class GetRecommendationsRequest extends UserSourcingRequest<MUSSGetRecommendationsRequest> {}
	public static class RemoveRecommendationRequest extends UserSourcingRequest<MUSSRemoveRecommendationRequest> {}
	public static class FindUsersByLocationsRequest extends UserSourcingRequest<MUSSFindUsersByLocationRequest> {}
	public static class FindSingleUserRequest extends UserSourcingRequest<MUSSFindSingleUserRequest> {}
	public static class ReportUserRequest extends UserSourcingRequest<MUSSReportUserRequest> {}
	
	/**
	 * All five overloads follow the same three steps; a call with a bare null literal matches
	 * every overload and does not compile.
	 */
	public static GetRecommendationsRequest createRequest(MUSSGetRecommendationsRequest request) {
		GetRecommendationsRequest sourcingRequest = new GetRecommendationsRequest();
		sourcingRequest.setRequestObject(request);
		return sourcingRequest;
	}
	
	public static RemoveRecommendationRequest createRequest(MUSSRemoveRecommendationRequest request) {
		RemoveRecommendationRequest sourcingRequest = new RemoveRecommendationRequest();
		sourcingRequest.setRequestObject(request);
		return sourcingRequest;
	}
	
	public static FindUsersByLocationsRequest createRequest(MUSSFindUsersByLocationRequest request) {
		FindUsersByLocationsRequest sourcingRequest = new FindUsersByLocationsRequest();
		sourcingRequest.setRequestObject(request);
		return sourcingRequest;
	}
	
	public static FindSingleUserRequest createRequest(MUSSFindSingleUserRequest request) {
		FindSingleUserRequest sourcingRequest = new FindSingleUserRequest();
		sourcingRequest.setRequestObject(request);
		return sourcingRequest;
	}
	
	public static ReportUserRequest createRequest(MUSSReportUserRequest request) {
		ReportUserRequest sourcingRequest = new ReportUserRequest();
		sourcingRequest.setRequestObject(request);
		return sourcingRequest;
	}
}
