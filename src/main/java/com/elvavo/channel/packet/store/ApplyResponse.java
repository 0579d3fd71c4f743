/*
 * Store response that carries one ServerApplying, registered under the Jackson type name
 * ApplyResponse so polymorphic store JSON can resolve it.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerApplying;

@JsonTypeName("ApplyResponse")
public class ApplyResponse extends StoreResponse {

	private static final long serialVersionUID = -7596623342658594328L;

	private ServerApplying applying;

	public ServerApplying getApplying() {
		return applying;
	}

	public void setApplying(ServerApplying applying) {
		this.applying = applying;
	}

	@Override
	public String toString() {
		return "ApplyResponse{" +
				"applying=" + applying +
				'}';
	}
}
