/*
 * Profile lookup reply holding a collection of MUMSProfileQueryResponse entries under the Jackson
 * type name GetUserProfileResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;

import java.util.Collection;

@JsonTypeName("GetUserProfileResponse")
public class MUMSGetUserProfileResponse extends MUMSResponse {
	private static final long serialVersionUID = -3499106019893908236L;
	
	/**
	 * Stored by reference, so this message shares the caller's collection.
	 */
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
