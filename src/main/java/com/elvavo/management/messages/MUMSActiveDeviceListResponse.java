/*
 * Holds a collection of MUMSDevice entries under the Jackson type name ActiveDeviceListResponse.
 * It implements Serializable itself rather than extending MUMSResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Collection;

@JsonTypeName("ActiveDeviceListResponse")
public class MUMSActiveDeviceListResponse implements Serializable {

	/**
	 * The setter stores the caller's collection itself, so later changes to it show through.
	 */
	private Collection<MUMSDevice> devices;

	public Collection<MUMSDevice> getDevices() {
		return devices;
	}

	public void setDevices(Collection<MUMSDevice> devices) {
		this.devices = devices;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("devices", devices)
				.toString();
	}
}
