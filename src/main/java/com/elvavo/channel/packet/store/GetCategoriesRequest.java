/*
 * Store request with no fields of its own, named GetCategoriesRequest for Jackson. Its toString
 * also reports username and carrierName, which are transient and dropped by Java serialization.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("GetCategoriesRequest")
public class GetCategoriesRequest extends StoreRequest {

	private static final long serialVersionUID = 858467121138975429L;

	public GetCategoriesRequest() {
		super();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("applicationKey", applicationKey)
				.add("language", language)
				.add("username", username)
				.add("carrierName", carrierName)
				.toString();
	}
}
