/*
 * Response holding a phone number in strict international form under the Jackson type name
 * AdditionIdentitySignupResponse; the remove response extends it and inherits the field and
 * toString.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("AdditionIdentitySignupResponse")
public class MUMSAdditionIdentitySignupResponse extends MUMSResponse {

	private static final long serialVersionUID = 6594160576568981016L;
	
	/**
	 * The strict international format phone number.
	 */
	private String e164PhoneNumber;

	public String getE164PhoneNumber() {
		return e164PhoneNumber;
	}

	public void setE164PhoneNumber(String e164PhoneNumber) {
		this.e164PhoneNumber = e164PhoneNumber;
	}

	@Override
	public String toString() {
		// Only the phone number is printed; whatever MUMSResponse holds is left out.
		return "MUMSAdditionIdentitySignupResponse{" +
				"e164PhoneNumber='" + e164PhoneNumber + '\'' +
				'}';
	}
}
