/*
 * Wraps a store payload in an RPC request whose node value is store.
 */
package com.elvavo.channel.packet.store;

import com.elvavo.channel.packet.ElvavoRpcRequest;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;

public class StoreFrontRequest<T extends Serializable> extends ElvavoRpcRequest {

	public StoreFrontRequest(T request, ElvavoConnectConfiguration configuration) {
		super(request);

		// A StoreRequest payload gets this packet's ID as its requestId, plus the configured
		// application key and language, and is sent as a SET. Any other payload makes this a
		// RESULT IQ, and configuration is then never read.
		if (request instanceof StoreRequest) {
			StoreRequest storeRequest = (StoreRequest) request;

			storeRequest.setRequestId(getPacketID());
			storeRequest.setApplicationKey(configuration.getApplicationKey());
			storeRequest.setLanguage(configuration.getLanguage());

			setType(IQ.Type.SET);
		} else {
			setType(IQ.Type.RESULT);
		}
	}

	@Override
	protected String getNodeValue() {
		return "store";
	}
}
