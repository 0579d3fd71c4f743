/*
 * Holds the fields of a roster IQ and builds its child XML: a jabber:iq:roster query element with
 * an optional escaped ver attribute, followed by the XML of each item in insertion order. Items
 * sit in a synchronized list, so one thread can add items while another serializes them.
 */
package com.elvavo.roster;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The roster query (jabber:iq:roster) and its result or push: version, source, the social network
 * fields and the items.
 */
public class ElvavoRosterPacket extends ElvavoIQ {
	String version;
	public String source;
	boolean extendedDetails;
	public SocialNetworkType socialNetworkType;
	public String socialId;
	public SocialUserType socialUserType;
	int count;
	int max;
	int index;
	/**
	 * getItems hands out this synchronized list itself, so a caller iterating it must lock on it,
	 * as getChildElementXML does.
	 */
	private final List<ElvavoRosterItem> items = Collections.synchronizedList(new ArrayList<ElvavoRosterItem>());

	public ElvavoRosterPacket() {
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isExtendedDetails() {
		return extendedDetails;
	}

	public void setExtendedDetails(boolean extendedDetails) {
		this.extendedDetails = extendedDetails;
	}

	/**
	 * @param limit the most items one page holds
	 */
	public void setLimit(int limit) {
		this.max = limit;
	}

	/**
	 * @param page the index of the page asked for
	 */
	public void setPage(int page) {
		this.index = page;
	}

	public void addRosterItem(ElvavoRosterItem item) {
		items.add(item);
	}

	public List<ElvavoRosterItem> getItems() {
		return items;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns=\"jabber:iq:roster\"");
		// A null version leaves ver out. A set version is XML-escaped, so a value containing a
		// quote cannot end the attribute early.
		if (version != null) {
			builder.append(" ver=\"").append(StringUtils.escapeForXML(version)).append("\"");
		}
		builder.append(">");
		// The lock is held for the whole loop, because synchronizedList guards only single calls,
		// and a concurrent add would otherwise throw ConcurrentModificationException.
		synchronized (items) {
			for (ElvavoRosterItem item : items) {
				builder.append(item.buildXml());
			}
		}
		builder.append("</query>");
		return builder.toString();
	}
}
