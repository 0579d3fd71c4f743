/*
 * A serializable bean describing an additional identity: a jid, a display name, a graph id and a
 * creation timestamp, each read and written through plain accessors.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSAdditionalIdentity implements Serializable {
	private static final long serialVersionUID = -2168304284629114002L;

	private String jid;
	private String name;
	/**
	 * A boxed Long, so a missing graph id stays null, while the primitive creationTimestamp
	 * defaults to 0 when never set.
	 */
	private Long graphId;
	private long creationTimestamp;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getGraphId() {
		return graphId;
	}

	public void setGraphId(Long graphId) {
		this.graphId = graphId;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	@Override
	public String toString() {
		return "MUMSAdditionalIdentity{" +
				"jid='" + jid + '\'' +
				", name='" + name + '\'' +
				", graphId=" + graphId +
				", creationTimestamp=" + creationTimestamp +
				'}';
	}
}
