/*
 * MUMSProfileQueryResponse subtype whose only addition is a toString that lists username, carrier
 * name, attributes and the verified flag.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class UserDetails extends MUMSProfileQueryResponse {
	private static final long serialVersionUID = 1499155409403621343L;

	@Override
	public String toString() {
		// Reads each value through its getter, so a subclass that overrides those getters changes
		// what is printed here.
		return MoreObjects.toStringHelper(this)
				.add("username", getUsername())
				.add("carrierName", getCarrierName())
				.add("attributes", getAttributes())
				.add("verified", isVerified())
				.toString();
	}
}
