/*
 * Store response of Jackson type GetItemsResponse, holding the list of ServerItem entries of a
 * category.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Lists;
import com.elvavo.channel.packet.store.dto.ServerItem;

import java.util.List;

/**
 * Store reply listing the items of a category.
 */
@JsonTypeName("GetItemsResponse")
public class GetItemsResponse extends StoreResponse {

	private static final long serialVersionUID = 1553960821574017428L;

	/**
	 * Starts as an empty list, so a reply without an items field reads as no items instead of
	 * null.
	 */
	private List<ServerItem> items = Lists.newArrayList();

	public List<ServerItem> getItems() {
		return items;
	}

	public void setItems(List<ServerItem> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "GetItemsResponse{" +
				"items=" + items +
				'}';
	}
}
