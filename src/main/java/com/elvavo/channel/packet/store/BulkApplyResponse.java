/*
 * Store response that carries a set of ServerApplying entries under the Jackson type name
 * BulkApplyResponse. Being a Set, entries equal to each other collapse into one; the field stays
 * null until it is set.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerApplying;

import java.util.Set;

@JsonTypeName("BulkApplyResponse")
public class BulkApplyResponse extends StoreResponse {

	private static final long serialVersionUID = 8200148931274071687L;

	private Set<ServerApplying> applyings;

	public Set<ServerApplying> getApplyings() {
		return applyings;
	}

	public void setApplyings(Set<ServerApplying> applyings) {
		this.applyings = applyings;
	}

	@Override
	public String toString() {
		return "BulkApplyResponse{" +
				"applyings=" + applyings +
				'}';
	}
}
