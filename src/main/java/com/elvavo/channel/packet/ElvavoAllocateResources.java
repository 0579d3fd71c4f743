/*
 * Wraps management allocation data as an IQ result addressed to mgmt.elvavo.com; JSON passed to
 * setJson goes to the allocations extension, which both yields the parsed allocations and renders
 * the child element.
 */
package com.elvavo.channel.packet;

import com.elvavo.channel.packet.extension.ElvavoAllocationsExtension;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoAllocateResources extends ElvavoIQ {

	private final ElvavoAllocationsExtension allocations = new ElvavoAllocationsExtension();
	
	public ElvavoAllocateResources() {
		setTo("mgmt.elvavo.com");
		setType(IQ.Type.RESULT);
	}
	
	public void setJson(final String json) {
		allocations.setJson(json);
	}
	
	public Collection<MUMSInstanceAllocation> getAllocations() {
		return allocations.getAllocations();
	}
	
	@Override
	public String getChildElementXML() {
		return allocations.toXML().toString();
	}
}
