/*
 * A response under the type name "UpdatePushTokenResponse" that returns one MUMSPushToken besides
 * the inherited requestId.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSPushToken;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("UpdatePushTokenResponse")
public class MUMSUpdatePushTokenResponse extends MUMSResponse {
	private static final long serialVersionUID = 749719542409819112L;

	/**
	 * One object despite the plural name; bean mapping exposes it as the property "pushTokens".
	 */
	private MUMSPushToken pushTokens;

	public MUMSPushToken getPushTokens() {
		return pushTokens;
	}

	public void setPushTokens(MUMSPushToken pushTokens) {
		this.pushTokens = pushTokens;
	}

	@Override
	public String toString() {
		return "MUMSUpdatePushTokenResponse{" +
				"pushTokens=" + pushTokens +
				'}';
	}
}
