/*
 * Sorts participants so connected ones come first, then those with conference support, then by
 * user id in ascending string order. The raw Comparator casts both arguments to
 * ConferenceParticipant.
 */
package com.elvavo.elvavo.ui.conference;

import java.util.Comparator;

public class ConferenceParticipantComparator implements Comparator {
    @Override
    public int compare(Object p1, Object p2) {
        return compareParticipants((ConferenceParticipant) p1, (ConferenceParticipant) p2);
    }

    public int compareParticipants(ConferenceParticipant p1, ConferenceParticipant p2) {
        if(p1.isConnected() != p2.isConnected()) {
            return p1.isConnected() ? -1 : 1;
        }else if(p1.hasConferenceSupport() != p2.hasConferenceSupport()) {
            return p1.hasConferenceSupport() ? -1 : 1;
        }else{
            return p1.getUserId().compareTo(p2.getUserId());
        }
    }
}
