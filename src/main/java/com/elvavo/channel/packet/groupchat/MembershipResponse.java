/*
 * Holds the groups in a membership result and writes each group's XML inside a membership element.
 * The IQ type is set to result when the object is constructed.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatGroup;

import java.util.Collections;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

public class MembershipResponse extends ElvavoIQ {
	Set<ElvavoChatGroup> groups = Sets.newHashSet();

	public MembershipResponse() {
		super();
		setType(IQ.Type.RESULT);
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<membership xmlns=\"urn:elvavo:group\">");
		for (ElvavoChatGroup g : this.groups) {
			buf.append(g.toXML());
		}
		buf.append("</membership>");
		return buf.toString();
	}
	
	public void addGroup(ElvavoChatGroup group) {
		// The contains check skips groups already present by equals, which Set.add would also do
		// on its own.
		if (!this.groups.contains(group)) {
			groups.add(group);
		}
	}
	
	public Set<ElvavoChatGroup> getGroups() {
		// Callers get a read-only view that still reflects later additions.
		return Collections.unmodifiableSet(groups);
	}
}
