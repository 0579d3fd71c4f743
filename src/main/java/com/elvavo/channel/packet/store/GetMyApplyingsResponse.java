/*
 * Store response listing ServerApplying entries under the type name GetMyApplyingsResponse. Unlike
 * GetCategoriesResponse, the list starts null, so callers must handle null until setApplyings
 * runs.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerApplying;

import java.util.List;

@JsonTypeName("GetMyApplyingsResponse")
public class GetMyApplyingsResponse extends StoreResponse {

	private static final long serialVersionUID = -9038850986698000103L;

	private List<ServerApplying> applyings;

	public List<ServerApplying> getApplyings() {
		return applyings;
	}

	public void setApplyings(List<ServerApplying> applyings) {
		this.applyings = applyings;
	}

	@Override
	public String toString() {
		return "GetMyApplyingsResponse{" +
				"applyings=" + applyings +
				'}';
	}
}
