/*
 * Store response holding a single ServerItem under the Jackson type name GetItemDetailsResponse;
 * the item is protected, so subclasses read it directly.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerItem;

@JsonTypeName("GetItemDetailsResponse")
public class GetItemDetailsResponse extends StoreResponse {

	private static final long serialVersionUID = -3029384272480487126L;

	protected ServerItem item;

	public GetItemDetailsResponse() {
		super();
	}

	public ServerItem getItem() {
		return item;
	}

	public void setItem(ServerItem item) {
		this.item = item;
	}

	@Override
	public String toString() {
		return "GetItemDetailsResponse{" +
				"item=" + item +
				'}';
	}
}
