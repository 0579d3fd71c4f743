/*
 * Base for the conference views, with methods for answering controls, participant role,
 * participant lists, per-participant mute, title, controls visibility, messages and conference
 * errors. Every body is empty, so each call has no effect unless a subclass overrides it. The int
 * visibility and state parameters are passed through as given.
 */
package com.elvavo.elvavo.ui.conference.view;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.M800ConferenceError;
import com.elvavo.elvavo.ui.conference.ConferenceParticipant;

import java.util.List;

/**
 * Base class for all Conference views.
 *
 */

public class ConferenceView {
    public void showAnsweringControls (int state) {

    }

    public void setRole(IM800MultiUserChatRoomParticipant.Role role) {

    }

    public void updateParticipants(List<ConferenceParticipant> participants) {

    }

    public void addParticipants(List<ConferenceParticipant> participants, int update_type) {

    }

    public void setParticipantMuted (boolean isMuted, ConferenceParticipant participant) {

    }

    public void showTitle(String title) {

    }

    public void setCallingControlsVisibility (int visibility) {

    }

    public void showMessage(String s) {

    }

    public void onConferenceError(int callState, M800ConferenceError error) {

    }


}
