/*
 * Keeps the latest chat state for each participant within each room, creating a room's map on its
 * first update. clear drops every room, and the class offers no read method.
 */
package com.elvavo.chat.message;

import android.support.v4.util.ArrayMap;

import com.elvavo.chat.packet.element.ChatState;

import java.util.Map;

public class ElvavoChatStateStorage {
    private final Map<String, ParticipantsChatStateMap> chatStates = new ArrayMap<>();

    public void clear() {
        chatStates.clear();
    }

    public void updateChatState(String roomJid, String participant, ChatState state) {
        if (!chatStates.containsKey(roomJid)) {
            chatStates.put(roomJid, new ParticipantsChatStateMap());
        }

        // A later state for the same participant replaces the earlier one.
        chatStates.get(roomJid).setState(participant, state);
    }

    private static class ParticipantsChatStateMap {
        private final Map<String, ChatState> states = new ArrayMap<>();

        void setState(String participant, ChatState state) {
            states.put(participant, state);
        }
    }
}
