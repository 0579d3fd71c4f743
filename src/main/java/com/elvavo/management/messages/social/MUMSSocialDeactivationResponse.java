/*
 * Reply type for social deactivation. It adds nothing to the social response base.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SocialDeactivationResponse")
public class MUMSSocialDeactivationResponse extends MUMSSocialResponse {
	private static final long serialVersionUID = 1002686208511713640L;
}
