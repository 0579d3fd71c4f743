/*
 * An abstract MUMSResponse subtype that carries a SocialNetworkType and a social id and is
 * registered under the Jackson type name "SocialResponse". Subclasses inherit both protected
 * fields and their accessors.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.enums.SocialNetworkType;

/**
 * Base of every social response, for the networkType and socialId its request named.
 */
@JsonTypeName(value="SocialResponse")
public abstract class MUMSSocialResponse extends MUMSResponse {
	private static final long serialVersionUID = 6094378457512264721L;

	/**
	 * Protected, so subclasses can set these directly as well as through the setters; both stay
	 * null until set.
	 */
	protected SocialNetworkType networkType;
	protected String socialId;

	public SocialNetworkType getNetworkType() {
		return networkType;
	}

	public void setNetworkType(SocialNetworkType networkType) {
		this.networkType = networkType;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}
}
