/*
 * Conference view for chat room info that adds a members update taking participants keyed by
 * string.
 */
package com.elvavo.elvavo.ui.conference.view;

import com.elvavo.elvavo.ui.conference.MucParticipant;

import java.util.HashMap;

/**
 * Conference Info
 */

public class ChatRoomInfoConferenceView extends ConferenceView {
    public void updateMembers (HashMap<String, MucParticipant> participants) {

    }
}
