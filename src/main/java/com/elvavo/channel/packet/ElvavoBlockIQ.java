/*
 * Builds blocking IQs: each static factory picks the action, which becomes both the child element
 * name and the IQ type (set for block and unblock, get for blocklist), and addJid collects the
 * JIDs listed as items in the XML.
 */
package com.elvavo.channel.packet;

import com.elvavo.database.ElvavoDatabase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoBlockIQ extends ElvavoIQ {

	public static enum BlockType {
		block, unblock, blocklist
	}

	private BlockType blockType;
	private final HashSet<String> jids;

	private ElvavoBlockIQ() {
		// A set, so adding the same JID twice yields one item, and items are not kept in insertion
		// order.
		jids = new HashSet<>(2);

		setTo(null);
		setFrom(null);
	}

	public static ElvavoBlockIQ createBlock() {
		final ElvavoBlockIQ result = new ElvavoBlockIQ();
		result.blockType = BlockType.block;
		result.setType(IQ.Type.SET);
		result.setFrom(ElvavoDatabase.User.getCurrentUser());
		return result;
	}

	public static ElvavoBlockIQ createUnblock() {
		final ElvavoBlockIQ result = new ElvavoBlockIQ();
		result.blockType = BlockType.unblock;
		result.setType(IQ.Type.SET);
		return result;
	}

	public static ElvavoBlockIQ createBlocklist() {
		final ElvavoBlockIQ result = new ElvavoBlockIQ();
		result.blockType = BlockType.blocklist;
		result.setType(IQ.Type.GET);
		return result;
	}

	public void addJid(final String jid) {
		jids.add(jid);
	}

	public Collection<String> getJids() {
		return Collections.unmodifiableCollection(jids);
	}

	public BlockType getBlockType() {
		return blockType;
	}

	@Override
	public String getChildElementXML() {
		// Example: a block IQ holding the single JID a@b renders <block
		// xmlns='urn:xmpp:blocking'><item jid='a@b'/></block>; with no JIDs the element is empty.
		final StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(blockType.name());
		sb.append(" xmlns='");
		sb.append("urn:xmpp:blocking");
		sb.append("'>");
		for (String jid : jids) {
			sb.append("<item jid='");
			sb.append(jid);
			sb.append("'/>");
		}
		sb.append("</");
		sb.append(blockType.name());
		sb.append(">");

		return sb.toString();
	}
}
