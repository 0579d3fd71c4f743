/*
 * Abstract base that fills a participant's name and type from a DBChatParticipant when
 * constructed; subclasses may overwrite both through the protected setters.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoomParticipant;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

abstract class M800ChatRoomParticipantImpl implements IM800ChatRoomParticipant {

    private ParticipantType type;
    private String name;

    M800ChatRoomParticipantImpl(DBChatParticipant participant) {
        setName(participant.getRoomId());
        setType(toParticipantType(participant.getIdentityType()));
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setType(ParticipantType type) {
        this.type = type;
    }

    /**
     * SYSTEM_TEAM and SMS map to their own kinds; INVALID, BROADCAST_INVISIBLE and null give
     * INVALID; every other type, such as GROUP or NATIVE, counts as M800_USER.
     */
    private ParticipantType toParticipantType(ElvavoChatType type) {
        if (type == null) {
            return ParticipantType.INVALID;
        }

        switch (type) {
            case SYSTEM_TEAM:
                return ParticipantType.M800_SYSTEM;
            case SMS:
                return ParticipantType.SMS;
            case INVALID:
            case BROADCAST_INVISIBLE:
                return ParticipantType.INVALID;
            default:
                return ParticipantType.M800_USER;
        }
    }
}
