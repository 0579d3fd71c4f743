/*
 * Request for social identities that carries only the fields inherited from the social request
 * base.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value="GetSocialIdentityRequest")
public class MUMSGetSocialIdentityRequest extends MUMSSocialRequest {
	private static final long serialVersionUID = -7917972756342712482L;
}
