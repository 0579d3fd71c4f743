/*
 * Store request of Jackson type GetItemDetailsRequest, carrying a single item identifier.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Asks the details of one item by its identifier.
 */
@JsonTypeName("GetItemDetailsRequest")
public class GetItemDetailsRequest extends StoreRequest {

	private static final long serialVersionUID = -2387651188093246734L;

	private String identifier;

	public GetItemDetailsRequest() {
		super();
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public String toString() {
		// Unlike the transaction requests, this printout also shows the inherited applicationKey
		// and language next to the request id and identifier.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("applicationKey", applicationKey)
				.add("language", language)
				.add("identifier", identifier)
				.toString();
	}
}
