/*
 * Store request with no fields of its own, named GetMyApplyingsRequest for Jackson. Its toString
 * also reports username and carrierName, which are transient and dropped by Java serialization.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("GetMyApplyingsRequest")
public class GetMyApplyingsRequest extends StoreRequest {

	private static final long serialVersionUID = 1267645325699516929L;

	public GetMyApplyingsRequest() {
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
