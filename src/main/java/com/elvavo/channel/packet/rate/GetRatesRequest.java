/*
 * Wraps a rate management request in an RPC request whose node value is rate.
 */
package com.elvavo.channel.packet.rate;

import com.elvavo.channel.packet.ElvavoRpcRequest;
import com.elvavo.management.messages.rate.MUMSGetRatesRequest;

public class GetRatesRequest extends ElvavoRpcRequest {
	
	public GetRatesRequest(MUMSGetRatesRequest request) {
		super(request);
	}

	@Override
	protected String getNodeValue() {
		return "rate";
	}
}
