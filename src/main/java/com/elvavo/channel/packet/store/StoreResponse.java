/*
 * Root of the store's response types, which Jackson reads polymorphically. The concrete class is
 * picked by the name in the "@type" property, and unknown properties are skipped. Every response
 * carries the request id of the request it answers.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonSubTypes(value = {
		@JsonSubTypes.Type(name="GetCategoriesResponse", value=GetCategoriesResponse.class),
		@JsonSubTypes.Type(name="GetItemsResponse", value=GetItemsResponse.class),
		@JsonSubTypes.Type(name="GetItemDetailsResponse", value=GetItemDetailsResponse.class),
		@JsonSubTypes.Type(name="CheckoutResponse", value=CheckoutResponse.class),
		@JsonSubTypes.Type(name="ClaimResponse", value=ClaimResponse.class),
		@JsonSubTypes.Type(name="CancelResponse", value=CancelResponse.class),
		@JsonSubTypes.Type(name="FailResponse", value=FailResponse.class),
		@JsonSubTypes.Type(name="GetMyApplyingsResponse", value=GetMyApplyingsResponse.class),
		@JsonSubTypes.Type(name="ApplyResponse", value=ApplyResponse.class),
		@JsonSubTypes.Type(name="BulkApplyResponse", value=BulkApplyResponse.class)
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@type", use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class StoreResponse implements Serializable {

	private static final long serialVersionUID = 4209112734398610277L;

	// Protected, so the subclasses' toString methods print it directly.
	protected String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
