package com.m800.sdk.conference.internal.event.session;

import com.m800.sdk.conference.internal.event.ConferenceGroupEvent;

/**
 * Participant change event
 */
public abstract class ConferenceSessionParticipantEvent extends ConferenceGroupEvent {
	protected final String participantId;

	/**
	 * The first argument goes to the parent as its group ID. Both subclasses here pass a
	 * conference ID in that slot.
	 */
	public ConferenceSessionParticipantEvent(String groupId, String participantId) {
		super(groupId);
		this.participantId = participantId;
	}

	public String getParticipantId() {
		return participantId;
	}
}
