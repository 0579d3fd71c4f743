package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;

import java.util.Collection;

/**
 * This class contains a collection of social identity
 */
@JsonTypeName(value="GetSocialIdentityResponse")
public class MUMSGetSocialIdentityResponse extends MUMSSocialResponse {
	private static final long serialVersionUID = 7948231039548905039L;
	/**
	 * Stored as given, without copying, and null until set.
	 */
	private Collection<MUMSSocialIdentity> identities;

	/**
	 * @return the identities
	 */
	public Collection<MUMSSocialIdentity> getIdentities() {
		return identities;
	}

	/**
	 * @param identities the identities to set
	 */
	public void setIdentities(Collection<MUMSSocialIdentity> identities) {
		this.identities = identities;
	}
	
	
}
