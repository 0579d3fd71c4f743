/*
 * Base for RPC requests rendered as a query element in the urn:elvavo:rpc namespace with a node
 * attribute taken from getNodeValue.
 */
package com.elvavo.channel.packet;

import java.util.HashMap;
import java.util.Map;

public abstract class ElvavoRpcRequest extends ElvavoRequest {

	protected ElvavoRpcRequest() {
		super();
		// getNodeValue runs inside this constructor, before subclass fields are initialised, so it
		// must not depend on them.
		addNodeAttribute();
	}

	protected ElvavoRpcRequest(Object elvavoRequest) {
		super(elvavoRequest);
		addNodeAttribute();
	}
	
	private void addNodeAttribute() {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("node", getNodeValue());
		setChildElementAttributes(map);
	}

	@Override
	protected String getChildNameSpace() {
		return "urn:elvavo:rpc";
	}

	@Override
	protected String getChildType() {
		return "query";
	}

	protected abstract String getNodeValue();
}
