/*
 * Wraps a multi-user chat room participant with a conference media state that starts as NORMAL.
 * Only MUTED counts as muted, and identity in equality and hashing is the wrapped participant's
 * nickname.
 */
package com.elvavo.elvavo.ui.conference;

import android.text.TextUtils;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.M800ConferenceMediaDirection;

public class MucParticipant {

    public enum State {
        NORMAL(M800ConferenceMediaDirection.SEND_RECEIVE),
        MUTED(M800ConferenceMediaDirection.RECEIVE_ONLY),
        NO_CONFERENCE_SUPPORT(null);

        private final M800ConferenceMediaDirection mDirection;

        State(M800ConferenceMediaDirection direction) {
            this.mDirection = direction;
        }

        /**
         * Returns the first state whose direction is the same reference: a null direction maps to
         * NO_CONFERENCE_SUPPORT, and any direction other than send-receive or receive-only yields
         * null.
         */
        public static State fromDirection(M800ConferenceMediaDirection direction) {
            for (State state : values()) {
                if (state.mDirection == direction) return state;
            }
            return null;
        }
    }

    private State state = State.NORMAL;
    private IM800MultiUserChatRoomParticipant participant;

    public MucParticipant(IM800MultiUserChatRoomParticipant participant) {
        this.participant = participant;
    }

    public boolean isMuted() {
        return state == State.MUTED;
    }

    public String getParticipantId() {
        return participant.getNickname();
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Two wrappers are equal when their nicknames match, whatever their states, so a wrapper can
     * be looked up by its participant alone.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (
                o instanceof MucParticipant &&
                TextUtils.equals(getParticipantId(), ((MucParticipant) o).getParticipantId())
        );
    }

    @Override
    public int hashCode() {
        return getParticipantId().hashCode();
    }
}
