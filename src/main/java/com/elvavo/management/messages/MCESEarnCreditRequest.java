package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("EarnCreditRequest")
public class MCESEarnCreditRequest extends MCESRequest {
	private static final long serialVersionUID = -2764403416224617903L;
}
