/*
 * Creates typed user sourcing RPC requests, with one nested subclass per management message type.
 * Each create method builds its subclass and stores the given message through setUserSourcing.
 * That method is package-private, so callers outside this package attach a message only through
 * these factory methods.
 */
package com.elvavo.channel.packet.findfriends;

import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindUsersByLocationRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSRemoveRecommendationRequest;
import com.elvavo.management.messages.MUSSReportUserRequest;

public class UserSourcingFactory {
	/**
	 * Empty subclasses that only fix the generic message type; all request behavior comes from
	 * UserSourcingRequest.
	 */
	public static class GetRecommendationsRequest extends UserSourcingRequest<MUSSGetRecommendationsRequest> {
	}
	
	/**
	 * A null request is passed through unchanged to setElvavoRequest.
	 */
	public static GetRecommendationsRequest createGetRecommendationsRequest(MUSSGetRecommendationsRequest request) {
		GetRecommendationsRequest result = new GetRecommendationsRequest();
		result.setUserSourcing(request);
		return result;
	}
	
	public static class RemoveRecommendationRequest extends UserSourcingRequest<MUSSRemoveRecommendationRequest> {
	}
	
	/**
	 * Like every factory method here, returns a new instance on each call; nothing is cached or
	 * shared between requests.
	 */
	public static RemoveRecommendationRequest createRemoveRecommendationRequest(MUSSRemoveRecommendationRequest request) {
		RemoveRecommendationRequest result = new RemoveRecommendationRequest();
		result.setUserSourcing(request);
		return result;
	}
	
	public static class FindUsersByLocationsRequest extends UserSourcingRequest<MUSSFindUsersByLocationRequest> {
	}
	
	public static FindUsersByLocationsRequest createFindUsersByLocationsRequest(MUSSFindUsersByLocationRequest request) {
		FindUsersByLocationsRequest result = new FindUsersByLocationsRequest();
		result.setUserSourcing(request);
		return result;
	}
	
	public static class FindSingleUserRequest extends UserSourcingRequest<MUSSFindSingleUserRequest> {
	}
	
	public static FindSingleUserRequest createFindSingleUserRequest(MUSSFindSingleUserRequest request) {
		FindSingleUserRequest result = new FindSingleUserRequest();
		result.setUserSourcing(request);
		return result;
	}
	
	public static class ReportUserRequest extends UserSourcingRequest<MUSSReportUserRequest> {
	}
	
	public static ReportUserRequest createReportUserRequest(MUSSReportUserRequest request) {
		ReportUserRequest result = new ReportUserRequest();
		result.setUserSourcing(request);
		return result;
	}
}
