/*
 * Store request of Jackson type ClaimRequest: the transaction whose item is claimed, plus string
 * attributes sent with the claim.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

import java.util.Map;

/**
 * Claims the item of a finished transaction.
 */
@JsonTypeName("ClaimRequest")
public class ClaimRequest extends StoreRequest {

	private static final long serialVersionUID = -716293561200387412L;

	private String transactionId;
	/**
	 * Null until set; the map set here is the one kept and sent.
	 */
	private Map<String, String> attributes;

	public ClaimRequest() {
		super();
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// Prints the request id, the transaction id and the attributes.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("transactionId", transactionId)
				.add("attributes", attributes)
				.toString();
	}
}
