/*
 * Lists the media directions known internally, each with a wire name and its public
 * M800ConferenceMediaDirection, and looks a constant up by either one. NONE has no public value.
 */
package com.m800.sdk.conference.internal.model;

import com.m800.sdk.conference.M800ConferenceMediaDirection;

public enum DomainConferenceMediaDirection {

    NONE("none", null),
    SEND_RECEIVE("sendrecv", M800ConferenceMediaDirection.SEND_RECEIVE),
    RECEIVE_ONLY("recvonly", M800ConferenceMediaDirection.RECEIVE_ONLY),;

    private final String mName;
    private final M800ConferenceMediaDirection mM800ConferenceMediaDirection;

    DomainConferenceMediaDirection(String name, M800ConferenceMediaDirection m800ConferenceMediaDirection) {
        mName = name;
        mM800ConferenceMediaDirection = m800ConferenceMediaDirection;
    }

    public String getName() {
        return mName;
    }

    public M800ConferenceMediaDirection getM800ConferenceMediaDirection() {
        return mM800ConferenceMediaDirection;
    }

    /**
     * Matches without regard to case, in declaration order, so "SENDRECV" gives SEND_RECEIVE. A
     * null or unmatched name gives null.
     */
    public static DomainConferenceMediaDirection fromName(String name) {
        if (name != null) {
            for (DomainConferenceMediaDirection domainConferenceMediaDirection : values()) {
                if (domainConferenceMediaDirection.getName().compareToIgnoreCase(name) == 0) {
                    return domainConferenceMediaDirection;
                }
            }
        }
        return null;
    }

    /**
     * Compares by identity. A null argument returns NONE, the first constant whose public value is
     * null, and a value not listed here returns null.
     */
    public static DomainConferenceMediaDirection fromM800ConferenceMediaDirection(M800ConferenceMediaDirection m800ConferenceMediaDirection) {
        for (DomainConferenceMediaDirection domainConferenceMediaDirection : values()) {
            if (domainConferenceMediaDirection.getM800ConferenceMediaDirection() == m800ConferenceMediaDirection) {
                return domainConferenceMediaDirection;
            }
        }
        return null;
    }
}
