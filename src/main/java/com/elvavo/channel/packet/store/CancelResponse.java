/*
 * Store response with no fields of its own, registered under the Jackson type name CancelResponse;
 * toString shows only the inherited requestId.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("CancelResponse")
public class CancelResponse extends StoreResponse {

	private static final long serialVersionUID = 3401082782415931099L;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.toString();
	}
}
