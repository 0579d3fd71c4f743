/*
 * Lists the media types known internally, each with a wire name and its public
 * M800ConferenceMediaType, and looks a constant up by either one. VIDEO has no public value, so it
 * is dropped when channels are converted to the public form.
 */
package com.m800.sdk.conference.internal.model;

import com.m800.sdk.conference.M800ConferenceMediaType;

public enum DomainConferenceMediaType {

    AUDIO("audio", M800ConferenceMediaType.AUDIO),
    VIDEO("video", null),;

    private final String mName;
    private final M800ConferenceMediaType mM800ConferenceMediaType;

    DomainConferenceMediaType(String name, M800ConferenceMediaType m800ConferenceMediaType) {
        mName = name;
        mM800ConferenceMediaType = m800ConferenceMediaType;
    }

    public String getName() {
        return mName;
    }

    public M800ConferenceMediaType getM800ConferenceMediaType() {
        return mM800ConferenceMediaType;
    }

    /**
     * Matches the wire name without regard to case, so "Audio" gives AUDIO. A null name or no
     * match gives null.
     */
    public static DomainConferenceMediaType fromName(String name) {
        if (name != null) {
            for (DomainConferenceMediaType domainConferenceMediaType : values()) {
                if (domainConferenceMediaType.getName().compareToIgnoreCase(name) == 0) {
                    return domainConferenceMediaType;
                }
            }
        }
        return null;
    }

    /**
     * A null argument returns VIDEO, because AUDIO's public value is not null and VIDEO's is.
     */
    public static DomainConferenceMediaType fromM800ConferenceMediaType(M800ConferenceMediaType m800ConferenceMediaType) {
        for (DomainConferenceMediaType domainConferenceMediaType : values()) {
            if (domainConferenceMediaType.getM800ConferenceMediaType() == m800ConferenceMediaType) {
                return domainConferenceMediaType;
            }
        }
        return null;
    }
}
