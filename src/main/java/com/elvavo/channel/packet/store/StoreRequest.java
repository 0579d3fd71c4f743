/*
 * Abstract base for store requests, serialized by Jackson with the subtype name in an @type
 * property taken from the JsonSubTypes list. requestId, applicationKey and language travel with
 * the request. StoreFrontRequest fills them in from the packet ID and configuration through the
 * protected setters. The transient fields hold local context that Java serialization drops.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonSubTypes(value = {
		@JsonSubTypes.Type(name="GetCategoriesRequest", value=GetCategoriesRequest.class),
		@JsonSubTypes.Type(name="GetItemsRequest", value=GetItemsRequest.class),
		@JsonSubTypes.Type(name="GetItemDetailsRequest", value=GetItemDetailsRequest.class),
		@JsonSubTypes.Type(name="CheckoutRequest", value=CheckoutRequest.class),
		@JsonSubTypes.Type(name="ClaimRequest", value=ClaimRequest.class),
		@JsonSubTypes.Type(name="CancelRequest", value=ClaimRequest.class),
		@JsonSubTypes.Type(name="FailRequest", value=ClaimRequest.class),
		@JsonSubTypes.Type(name="GetMyApplyingsRequest", value=GetMyApplyingsRequest.class),
		@JsonSubTypes.Type(name="ApplyRequest", value=ApplyRequest.class),
		@JsonSubTypes.Type(name="BulkApplyRequest", value=BulkApplyRequest.class)
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@type", use = JsonTypeInfo.Id.NAME)
public abstract class StoreRequest implements Serializable {

	private static final long serialVersionUID = -8823571860865591932L;

	// Set by StoreFrontRequest to the enclosing IQ's packet ID, which ties the payload to its
	// packet.
	protected String requestId;
	protected String applicationKey;
	protected String language;

	// non-serializable
	private transient boolean genericOrigins;
	// Transient like the fields around it, so it is null again after Java deserialization.
	private transient String genericRequestId;
	protected transient String username;
	protected transient String carrierName;

	public StoreRequest() {
	}

	public String getRequestId() {
		return requestId;
	}

	// Protected, so only subclasses and code in this package, such as StoreFrontRequest, can
	// assign the ID.
	protected void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	protected void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getLanguage() {
		return language;
	}

	protected void setLanguage(String language) {
		this.language = language;
	}

	public void setGenericOrigins(boolean genericOrigins) {
		this.genericOrigins = genericOrigins;
	}

	public String getGenericRequestId() {
		return genericRequestId;
	}

	public void setGenericRequestId(String genericRequestId) {
		this.genericRequestId = genericRequestId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}
}
