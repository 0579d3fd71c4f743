/*
 * Invalidation reply built on the general response base, not the social one. It adds no fields.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;

@JsonTypeName(value = "SocialInvalidationResponse")
public class MUMSSocialInvalidationResponse extends MUMSResponse {
	private static final long serialVersionUID = -7065284804255652972L;
}
