package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("InviteMappingRequest")
public class MCESInviteMappingRequest extends MCESRequest {
	private static final long serialVersionUID = 8937128006021446671L;
}
