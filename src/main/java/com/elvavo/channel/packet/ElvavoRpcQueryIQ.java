/*
 * Abstract base for RPC query IQs, adding nothing beyond ElvavoIQ itself.
 */
package com.elvavo.channel.packet;

public abstract class ElvavoRpcQueryIQ extends ElvavoIQ {

	public ElvavoRpcQueryIQ() {
		super();
	}
}
