/*
 * Store request of Jackson type ApplyRequest, carrying one transaction id in addition to the
 * request id it inherits.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Applies the item of one transaction.
 */
@JsonTypeName("ApplyRequest")
public class ApplyRequest extends StoreRequest {

	private static final long serialVersionUID = -4461205939013850627L;

	private String transactionId;

	public ApplyRequest() {
		super();
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String toString() {
		// Only the request id and the transaction id are printed.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("transactionId", transactionId)
				.toString();
	}
}
