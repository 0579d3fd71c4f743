/*
 * Profile lookup request holding a collection of MUMSProfileQuery entries under the Jackson type
 * name GetUserProfileRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSProfileQuery;

import java.util.Collection;

@JsonTypeName("GetUserProfileRequest")
public class MUMSGetUserProfileRequest extends MUMSRequest {

	private static final long serialVersionUID = 2116750659066979439L;

	/**
	 * Null until set, in which case toString prints targetProfileQuery=null; the setter keeps the
	 * caller's collection itself.
	 */
	private Collection<MUMSProfileQuery> targetProfileQuery;
	
	public Collection<MUMSProfileQuery> getTargetProfileQuery() {
		return targetProfileQuery;
	}
	public void setTargetProfileQuery(
			Collection<MUMSProfileQuery> targetProfileQuery) {
		this.targetProfileQuery = targetProfileQuery;
	}
	
	@Override
	public String toString() {
		return "MUMSGetUserProfileRequest{" +
				"targetProfileQuery=" + targetProfileQuery +
				'}';
	}
}
