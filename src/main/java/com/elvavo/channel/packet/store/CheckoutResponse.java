/*
 * Store response of Jackson type CheckoutResponse: the transaction id the store opened for a
 * checkout, plus the inherited request id that links it back to its request.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Store reply to a checkout: the transaction that was opened.
 */
@JsonTypeName("CheckoutResponse")
public class CheckoutResponse extends StoreResponse {

	private static final long serialVersionUID = -6606398115437710942L;

	private String transactionId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("transactionId", transactionId)
				.toString();
	}
}
