/*
 * Reply to a social network connection request. It carries an authentication URL, an access token
 * and a social name, each a plain string set on its own.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value="AskSocialNetworkConnectionResponse")
public class MUMSAskSocialNetworkConnectionResponse extends MUMSSocialResponse {
    private static final long serialVersionUID = 2047099116112582131L;
	private String authenticationUrl;
	private String accessToken;
	/**
	 * The lowercase n, unlike socialName elsewhere, makes the bean property derived from the
	 * accessors socialname.
	 */
	private String socialname;

	public String getSocialname() {
		return socialname;
	}

	public void setSocialname(String socialname) {
		this.socialname = socialname;
	}

	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @param accessToken the accessToken to set
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * @return the authenticationUrl
	 */
	public String getAuthenticationUrl() {
		return authenticationUrl;
	}
	/**
	 * @param authenticationUrl the authenticationUrl to set
	 */
	public void setAuthenticationUrl(String authenticationUrl) {
		this.authenticationUrl = authenticationUrl;
	}

	@Override
	public String toString() {
		// Quotes each of the three strings, so a null field prints as 'null' in quotes and an
		// empty one as ''. The inherited response fields are not included.
		return "MUMSAskSocialNetworkConnectionResponse{" +
				"authenticationUrl='" + authenticationUrl + '\'' +
				", accessToken='" + accessToken + '\'' +
				", socialname='" + socialname + '\'' +
				'}';
	}
}
