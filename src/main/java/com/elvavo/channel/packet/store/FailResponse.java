/*
 * Store response with no fields of its own, registered under the Jackson type name FailResponse;
 * toString shows only the inherited requestId.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("FailResponse")
public class FailResponse extends StoreResponse {
	private static final long serialVersionUID = 5864629242132922303L;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.toString();
	}
}
