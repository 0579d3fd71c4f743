/*
 * A request naming the phone numbers to invite and one country code for them, under the Jackson
 * type name "InviteMappingRequest".
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("InviteMappingRequest")
public class MCESInviteMappingRequest extends MCESRequest {
	private static final long serialVersionUID = 8937128006021446671L;

	/**
	 * The setter keeps the caller's array itself, not a copy.
	 */
	private String[] phoneNumbers;
	private String countryCode;

	public String[] getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(String[] phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
