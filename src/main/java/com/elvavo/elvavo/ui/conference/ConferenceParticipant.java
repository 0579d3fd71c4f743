/*
 * Holds one conference member's user id, chat-room role, connection flag and a media state derived
 * from its media channels. Equality and hashing use only the user id, so two instances with the
 * same id match in sets and list lookups.
 */
package com.elvavo.elvavo.ui.conference;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.M800ConferenceMediaDirection;

import java.util.List;

public class ConferenceParticipant implements ConferenceParticipantState {
    private final String userId;
    /**
     * Null until updateState runs; null counts as not muted but as having conference support.
     */
    private State state;
    private boolean connected;
    private IM800MultiUserChatRoomParticipant.Role role;

    public ConferenceParticipant(String userId, IM800MultiUserChatRoomParticipant.Role role) {
        this.userId = userId;
        this.role = role;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isMuted() {
        return state == State.MUTED;
    }

    public boolean hasConferenceSupport() {
        return state != State.NO_CONFERENCE_SUPPORT;
    }

    /**
     * An empty list gives NO_CONFERENCE_SUPPORT. Otherwise only the first channel's direction
     * counts: SEND_RECEIVE gives NORMAL, RECEIVE_ONLY gives MUTED, and any other direction gives
     * null.
     */
    public void updateState(List<M800ConferenceMediaChannel> mediaChannels) {
        if (mediaChannels.isEmpty()) {
            state = State.NO_CONFERENCE_SUPPORT;
        } else {
            state = State.fromDirection(mediaChannels.get(0).getDirection());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ConferenceParticipant && this.userId.equals(((ConferenceParticipant) o).userId));
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    public IM800MultiUserChatRoomParticipant.Role getRole() {
        return role;
    }

    public void setRole(IM800MultiUserChatRoomParticipant.Role role) {
        this.role = role;
    }

    enum State {
        NORMAL(M800ConferenceMediaDirection.SEND_RECEIVE),
        MUTED(M800ConferenceMediaDirection.RECEIVE_ONLY),
        NO_CONFERENCE_SUPPORT(null);

        private final M800ConferenceMediaDirection mDirection;

        State(M800ConferenceMediaDirection direction) {
            this.mDirection = direction;
        }

        /**
         * Matches with ==, so a null direction returns NO_CONFERENCE_SUPPORT. A direction that no
         * constant holds returns null.
         */
        static State fromDirection(M800ConferenceMediaDirection direction) {
            for (State state : State.values()) {
                if (state.mDirection == direction) {
                    return state;
                }
            }
            return null;
        }
    }

}
