/*
 * Abstract base for request messages that holds the request id, user name, carrier name and device
 * identifier that the concrete requests inherit. Jackson writes and reads an "@type" name so the
 * right subclass is built. Two transient fields hold values that Java serialization drops.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = MUSSFindUsersByLocationRequest.class, name = "FindUsersByLocationRequest"),
		@JsonSubTypes.Type(value = MUSSFindSingleUserRequest.class, name = "FindSingleUserRequest"),
		@JsonSubTypes.Type(value = MUSSGetRecommendationsRequest.class, name = "GetRecommendationsRequest"),
		@JsonSubTypes.Type(value = MUSSRemoveRecommendationRequest.class, name = "RemoveRecommendationRequest"),
		@JsonSubTypes.Type(value = MUSSReportUserRequest.class, name = "ReportUserRequest")

})
public abstract class MUSSRequest implements Serializable {
	private static final long serialVersionUID = -56421586550748684L;
	
	protected String requestId;
	protected String username;
	protected String carrierName;
	private String deviceIdentifier;

	// Because this field is transient, Java serialization leaves it out and a deserialized copy
	// holds null here.
	private transient String genericRequestId;
	// Also transient, so it reads false after Java deserialization. It has a setter but no getter,
	// and only toString reads it back.
	private transient boolean genericOrigins;
	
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

	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public void setGenericOrigins(boolean genericOrigins) {
		this.genericOrigins = genericOrigins;
	}
	
	public String getGenericRequestId() {
		return genericRequestId;
	}
	
	public void setGenericRequestId(String genericRequestId) {
		this.genericRequestId = genericRequestId;
	}
	
	@Override
	public String toString() {
		// Prints the transient fields as well, so a sender's copy and a Java-deserialized copy of
		// the same request can log differently.
		return "MUSSRequest{" +
				"requestId='" + requestId + '\'' +
				", username='" + username + '\'' +
				", carrierName='" + carrierName + '\'' +
				", deviceIdentifier='" + deviceIdentifier + '\'' +
				", genericOrigins=" + genericOrigins +
				", genericRequestId='" + genericRequestId + '\'' +
				'}';
	}
}
