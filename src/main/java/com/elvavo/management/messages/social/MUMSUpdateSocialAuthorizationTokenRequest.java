package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Request to update the social authorization token.
 */
@JsonTypeName(value="UpdateSocialAuthorizationTokenRequest")
public class MUMSUpdateSocialAuthorizationTokenRequest extends MUMSSocialRequest {

	private static final long serialVersionUID = 7692445515429679714L;
	private String socialAuthorizationToken;
	/**
	 * -1 marks an expiration that was never set, which keeps 0 distinct from unset.
	 */
	private long expirationTimestamp = -1;
	/**
	 * False unless set.
	 */
	private boolean isExchange = false;

	/**
	 * @return the expirationTimestamp
	 */
	public long getExpirationTimestamp() {
		return this.expirationTimestamp;
	}

	/**
	 * @param expirationTimestamp
	 *            the expirationTimestamp to set
	 */
	public void setExpirationTimestamp(long expirationTimestamp) {
		this.expirationTimestamp = expirationTimestamp;
	}

	/**
	 * @return the isExchange
	 */
	public boolean isExchange() {
		return this.isExchange;
	}

	/**
	 * @param isExchange
	 *            the isExchange to set
	 */
	public void setExchange(boolean isExchange) {
		this.isExchange = isExchange;
	}

	/**
	 * @return socialAuthorizationToken
	 */
	public String getSocialAuthorizationToken() {
		return this.socialAuthorizationToken;
	}

	/**
	 * @param socialAuthorizationToken
	 *            the socialAuthorizationToken to set
	 */
	public void setSocialAuthorizationToken(String socialAuthorizationToken) {
		this.socialAuthorizationToken = socialAuthorizationToken;
	}

	/**
	 * Prints the token in full and leaves out the inherited fields.
	 */
	@Override
	public String toString() {
		return "MUMSUpdateSocialAuthorizationTokenRequest [socialAuthorizationToken=" + socialAuthorizationToken + ", expirationTimestamp="
				+ expirationTimestamp + ", isExchange=" + isExchange + "]";
	}

}
