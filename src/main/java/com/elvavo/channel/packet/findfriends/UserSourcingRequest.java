/*
 * RPC request base for user sourcing messages, using user.sourcing as both its node value and its
 * recipient; the message is attached through the package-private setUserSourcing.
 */
package com.elvavo.channel.packet.findfriends;

import com.elvavo.channel.packet.ElvavoRpcRequest;

public class UserSourcingRequest<T> extends ElvavoRpcRequest{
	
	UserSourcingRequest() {
		
	}

	void setUserSourcing(T userSourcing) {
		super.setElvavoRequest(userSourcing);
	}

	@Override
	protected String getNodeValue() {
		return "user.sourcing";
	}

	@Override
	public String getRecipient() {
		return "user.sourcing";
	}
}
