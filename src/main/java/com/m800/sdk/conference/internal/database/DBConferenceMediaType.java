/*
 * Maps conference media types between stored indexes, 0 for audio and 1 for video, and domain
 * media types. fromIndex returns null for any other index, so a caller reading a stored value must
 * handle null. toIndex throws IllegalArgumentException when no constant matches, which includes a
 * null argument.
 */
package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;

public enum DBConferenceMediaType {
    AUDIO(0, DomainConferenceMediaType.AUDIO),
    VIDEO(1, DomainConferenceMediaType.VIDEO);

    private final int index;
    private final DomainConferenceMediaType mDomainConferenceMediaType;

    DBConferenceMediaType(int index, DomainConferenceMediaType mediaType) {
        this.index = index;
        this.mDomainConferenceMediaType = mediaType;
    }

    public int getIndex() {
        return index;
    }

    public DomainConferenceMediaType getConferenceMediaType() {
        return mDomainConferenceMediaType;
    }

    public static DBConferenceMediaType fromIndex(int index) {
        for (DBConferenceMediaType mediaType : DBConferenceMediaType.values()) {
            if (mediaType.index == index) {
                return mediaType;
            }
        }
        return null;
    }

    public static int toIndex(DomainConferenceMediaType mediaType) {
        for (DBConferenceMediaType dbConferenceMediaType: DBConferenceMediaType.values()) {
            if (dbConferenceMediaType.mDomainConferenceMediaType == mediaType) {
                return dbConferenceMediaType.index;
            }
        }
        throw new IllegalArgumentException("no matching mediaType, but why?");
    }
}
