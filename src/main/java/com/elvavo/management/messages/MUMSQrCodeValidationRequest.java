/*
 * A request under the type name "QrCodeValidationRequest" that carries a validation code together
 * with the phone number and country it goes with, on top of the MUMSRequest fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("QrCodeValidationRequest")
public class MUMSQrCodeValidationRequest extends MUMSRequest {
	private static final long serialVersionUID = -2627890277656593940L;

	private String validationCode;
	private String phoneNumber;
	private String country;

	public String getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Prints only these three fields; the inherited requestId, username and other MUMSRequest
	 * fields are left out.
	 */
	@Override
	public String toString() {
		return "MUMSQrCodeValidationRequest{" +
				"validationCode='" + validationCode + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				", country='" + country + '\'' +
				'}';
	}
}
