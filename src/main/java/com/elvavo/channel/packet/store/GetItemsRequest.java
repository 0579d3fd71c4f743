/*
 * Store request of Jackson type GetItemsRequest: a category plus two integer bounds for paging
 * through its items.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Asks the items of one category, from index first up to index max.
 */
@JsonTypeName("GetItemsRequest")
public class GetItemsRequest extends StoreRequest {

	private static final long serialVersionUID = 4870377123459961210L;

	private String category;
	/**
	 * Both bounds are ints that default to 0, so a request that never calls setFirst or setMax
	 * sends 0 for each.
	 */
	private int first;
	private int max;

	public GetItemsRequest() {
		super();
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public String toString() {
		// Prints the inherited request id, applicationKey and language, then category, first and
		// max.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("applicationKey", applicationKey)
				.add("language", language)
				.add("category", category)
				.add("first", first)
				.add("max", max)
				.toString();
	}
}
