/*
 * Store request of Jackson type BulkApplyRequest, carrying many transaction ids at once.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

import java.util.Set;

/**
 * Applies the items of several transactions at once.
 */
@JsonTypeName("BulkApplyRequest")
public class BulkApplyRequest extends StoreRequest {

	private static final long serialVersionUID = 3520917745120683351L;

	/**
	 * A Set, so an id added twice is kept and sent once; it stays null until setTransactionIds is
	 * called.
	 */
	private Set<String> transactionIds;

	public BulkApplyRequest() {
		super();
	}

	public Set<String> getTransactionIds() {
		return transactionIds;
	}

	public void setTransactionIds(Set<String> transactionIds) {
		this.transactionIds = transactionIds;
	}

	@Override
	public String toString() {
		// Prints the request id and the whole id set.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("transactionIds", transactionIds)
				.toString();
	}
}
