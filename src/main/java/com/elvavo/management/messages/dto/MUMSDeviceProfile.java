/*
 * Serializable wrapper around a map from string keys to string values for device attributes.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Map;

public class MUMSDeviceProfile implements Serializable {
	private static final long serialVersionUID = 8083183870379890988L;

	private Map<String, String> deviceAttributes;

	/**
	 * Returns the stored map itself, which is null until a map is set.
	 */
	public Map<String, String> getDeviceAttributes() {
		return deviceAttributes;
	}

	public void setDeviceAttributes(Map<String, String> deviceAttributes) {
		this.deviceAttributes = deviceAttributes;
	}

	@Override
	public String toString() {
		return "MUMSDeviceProfile{" +
				"deviceAttributes=" + deviceAttributes +
				'}';
	}
}
