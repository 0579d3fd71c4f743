/*
 * The response class that MCESResponse maps to the "@type" value "InviteMappingResponse"; apart
 * from the inherited requestId it holds one string.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The transaction id is the invitation link sent to the invited numbers.
 */
@JsonTypeName("InviteMappingResponse")
public class MCESInviteMappingResponse extends MCESResponse {

	private static final long serialVersionUID = 2086617262925458104L;

	private String transactionId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Shows only transactionId; the inherited requestId is not printed.
	 */
	@Override
	public String toString() {
		return "MCESInviteMappingResponse{" +
				"transactionId='" + transactionId + '\'' +
				'}';
	}
}
