/*
 * Fields shared by every management request: a request id, the user name, the carrier name, an
 * application key and a device id. All are plain strings that stay null until set, and subclasses
 * inherit their getters and setters alongside their own fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base of the management requests; each subclass names its "@type" with JsonTypeName.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSRequest implements Serializable {
	private static final long serialVersionUID = 4526418113564370123L;

	protected String requestId;
	protected String username;
	protected String carrierName;
	/**
	 * Private, unlike its neighbours, so subclasses reach it only through the getter and setter.
	 */
	private String applicationKey;
	protected String deviceId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Subclasses that override toString, such as MUMSQrCodeValidationRequest, don't call this one,
	 * so these five fields are missing from their output.
	 */
	@Override
	public String toString() {
		return "MUMSRequest{" +
				"requestId='" + requestId + '\'' +
				", username='" + username + '\'' +
				", carrierName='" + carrierName + '\'' +
				", applicationKey='" + applicationKey + '\'' +
				", deviceId='" + deviceId + '\'' +
				'}';
	}
}
