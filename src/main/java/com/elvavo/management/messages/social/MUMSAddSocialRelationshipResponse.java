/*
 * Reply type for adding a social relationship. It adds no fields to the social response base.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "AddSocialRelationshipResponse")
public class MUMSAddSocialRelationshipResponse extends MUMSSocialResponse {
	private static final long serialVersionUID = -7829344012119839333L;
}
