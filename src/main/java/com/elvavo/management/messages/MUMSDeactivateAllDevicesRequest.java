/*
 * Request under the Jackson type name DeactivateAllDevices with one flag, include_this, that is
 * false until set.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("DeactivateAllDevices")
public class MUMSDeactivateAllDevicesRequest extends MUMSRequest {
	private boolean include_this;

	/**
	 * The annotation binds the JSON key include_this to this setter when reading.
	 */
	@JsonProperty("include_this")
	public void setIncludeThis(boolean value) {
		include_this = value;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("include_this", include_this)
				.add("requestId", requestId)
				.toString();
	}
}
