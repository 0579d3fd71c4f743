/*
 * A request carrying a single EarnCreditReason; JsonTypeName gives it the Jackson type name
 * "EarnCreditRequest". The reason is null until setReason is called.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.EarnCreditReason;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("EarnCreditRequest")
public class MCESEarnCreditRequest extends MCESRequest {
	private static final long serialVersionUID = -2764403416224617903L;

	private EarnCreditReason reason;

	public EarnCreditReason getReason() {
		return reason;
	}

	public void setReason(EarnCreditReason reason) {
		this.reason = reason;
	}
}
