/*
 * Store response listing ServerCategory entries under the Jackson type name GetCategoriesResponse.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Lists;
import com.elvavo.channel.packet.store.dto.ServerCategory;

import java.util.List;

@JsonTypeName("GetCategoriesResponse")
public class GetCategoriesResponse extends StoreResponse {

	private static final long serialVersionUID = -8258732848523512366L;

	/**
	 * Starts as an empty list, so getCategories returns non-null until setCategories replaces it,
	 * which may set null.
	 */
	private List<ServerCategory> categories = Lists.newArrayList();

	public List<ServerCategory> getCategories() {
		return categories;
	}

	public void setCategories(List<ServerCategory> categories) {
		this.categories = categories;
	}

	@Override
	public String toString() {
		return "GetCategoriesResponse{" +
				"categories=" + categories +
				'}';
	}
}
