/*
 * A request carrying one id under the type name "GetUserPreferencesRequest". Its toString shows
 * only that id, not the requestId, username or other fields inherited from MUMSRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("GetUserPreferencesRequest")
public class MUMSGetUserPreferencesRequest extends MUMSRequest {
	private static final long serialVersionUID = 3841075045801961046L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "MUMSGetUserPreferencesRequest{" +
				"id='" + id + '\'' +
				'}';
	}
}
