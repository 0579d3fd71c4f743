/*
 * Holds a typed response value in an IQ that is marked as a result when constructed.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoJsonResponseIQ<T> extends ElvavoIQ {
	private final T responseJson;

	public ElvavoJsonResponseIQ(T responseJson) {
		setType(IQ.Type.RESULT);
		this.responseJson = responseJson;
	}

	public T getResponseJson() {
		return responseJson;
	}
}
