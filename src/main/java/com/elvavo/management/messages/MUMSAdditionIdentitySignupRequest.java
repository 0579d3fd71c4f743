/*
 * Signup request for an additional phone identity under the Jackson type name
 * AdditionIdentitySignupRequest. It carries the number, its country code and two flags, passive
 * validation and non-verified mode. The booleans are false until set.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("AdditionIdentitySignupRequest")
public class MUMSAdditionIdentitySignupRequest extends MUMSRequest {

	private static final long serialVersionUID = -8818834804082670204L;
	
	/**
	 * The phone number of addition identity.
	 */
	private String phoneNumber;
	
	/**
	 * The country code of addition identity.
	 */
	private String countryCode;
	
	/**
	 * Perform passive validation for the phone number to add.
	 */
	private boolean passiveValidation;
	
	/**
	 * Its getter uses the get prefix rather than is, as does passiveValidation's; Jackson accepts
	 * either form for a boolean property.
	 */
	private boolean nonVerifiedMode;
	
	public boolean getNonVerifiedMode() {
		return nonVerifiedMode;
	}

	public void setNonVerifiedMode(boolean nonVerifiedMode) {
		this.nonVerifiedMode = nonVerifiedMode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public boolean getPassiveValidation() {
		return passiveValidation;
	}

	public void setPassiveValidation(boolean passiveValidation) {
		this.passiveValidation = passiveValidation;
	}
	

	@Override
	public String toString() {
		// Prints only this class's four fields, not inherited ones such as requestId.
		return "MUMSAdditionIdentitySignupRequest{" +
				"phoneNumber='" + phoneNumber + '\'' +
				", countryCode='" + countryCode + '\'' +
				", passiveValidation=" + passiveValidation +
				", nonVerifiedMode=" + nonVerifiedMode +
				'}';
	}
}
