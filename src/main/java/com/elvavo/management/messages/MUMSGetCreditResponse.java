/*
 * Credit query reply wrapping one MUMSCreditInformation under the Jackson type name
 * GetCreditResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSCreditInformation;

@JsonTypeName("GetCreditResponse")
public class MUMSGetCreditResponse extends MUMSResponse {

	private static final long serialVersionUID = 3319225541331242658L;
	
	private MUMSCreditInformation creditInformation;

	public MUMSCreditInformation getCreditInformation() {
		return creditInformation;
	}

	public void setCreditInformation(MUMSCreditInformation creditInformation) {
		this.creditInformation = creditInformation;
	}

	@Override
	public String toString() {
		// The nested value prints through its own toString; if it is unset, it prints as null.
		return "MUMSGetCreditResponse{" +
				"creditInformation=" + creditInformation +
				'}';
	}
}
