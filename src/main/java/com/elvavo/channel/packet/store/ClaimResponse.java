/*
 * Store response holding one ServerApplying, registered under the Jackson type name ClaimResponse;
 * it has the same shape as ApplyResponse and differs only by that name.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerApplying;

@JsonTypeName("ClaimResponse")
public class ClaimResponse extends StoreResponse {

	private static final long serialVersionUID = -5050038784847969343L;

	private ServerApplying applying;

	public ServerApplying getApplying() {
		return applying;
	}

	public void setApplying(ServerApplying applying) {
		this.applying = applying;
	}

	@Override
	public String toString() {
		return "ClaimResponse{" +
				"applying=" + applying +
				'}';
	}
}
