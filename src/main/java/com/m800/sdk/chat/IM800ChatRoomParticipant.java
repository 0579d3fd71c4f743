/*
 * Participant contract that only declares the ParticipantType kinds, INVALID among them.
 */
package com.m800.sdk.chat;

public interface IM800ChatRoomParticipant {

    enum ParticipantType {
        M800_USER(),
        M800_SYSTEM(),
        SMS(),
        INVALID(),
        ;
    }

}
