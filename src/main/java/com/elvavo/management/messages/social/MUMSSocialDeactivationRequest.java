/*
 * Social deactivation request carrying an OAuth token and a flag saying whether it comes from the
 * social provider.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SocialDeactivationRequest")
public class MUMSSocialDeactivationRequest extends MUMSSocialRequest {
	private static final long serialVersionUID = 6077789611919412370L;

	/**
	 * Defaults to true, so a message that omits the flag counts as from the provider. The
	 * accessors expose it as the bean property fromSocialProvider.
	 */
	private boolean isFromSocialProvider = true;
	private String oauthToken;

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public boolean isFromSocialProvider() {
		return isFromSocialProvider;
	}

	public void setFromSocialProvider(boolean isFromSocialProvider) {
		this.isFromSocialProvider = isFromSocialProvider;
	}
}
