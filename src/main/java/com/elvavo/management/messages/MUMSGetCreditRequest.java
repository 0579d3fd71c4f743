/*
 * Credit query with no fields of its own under the Jackson type name GetCreditRequest; toString
 * shows the inherited username and carrierName.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("GetCreditRequest")
public class MUMSGetCreditRequest extends MUMSRequest {

	private static final long serialVersionUID = -4808724888538559664L;
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("username", username)
				.add("carrierName", carrierName)
				.toString();
	}

}
