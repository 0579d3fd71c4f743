/*
 * Maps media directions between stored integer indexes and domain values. fromIndex returns null
 * for any index other than 0, 1 or 2. toIndex throws IllegalArgumentException when no constant
 * holds the given domain direction, for example for null. Both search values() in declaration
 * order and return the first match.
 */
package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;

public enum DBConferenceMediaDirection {
    NONE(0, DomainConferenceMediaDirection.NONE),
    SEND_RECEIVE(1, DomainConferenceMediaDirection.SEND_RECEIVE),
    RECEIVE_ONLY(2, DomainConferenceMediaDirection.RECEIVE_ONLY);

    private final int index;
    private final DomainConferenceMediaDirection mDirection;

    DBConferenceMediaDirection(int index, DomainConferenceMediaDirection direction) {
        this.index = index;
        this.mDirection = direction;
    }

    public int getIndex() {
        return index;
    }

    public DomainConferenceMediaDirection getDirection() {
        return mDirection;
    }

    public static DBConferenceMediaDirection fromIndex(int index) {
        for (DBConferenceMediaDirection direction : DBConferenceMediaDirection.values()) {
            if (direction.index == index) {
                return direction;
            }
        }
        return null;
    }

    public static int toIndex(DomainConferenceMediaDirection direction) {
        for (DBConferenceMediaDirection dbDirection : DBConferenceMediaDirection.values()) {
            if (dbDirection.getDirection() == direction) {
                return dbDirection.getIndex();
            }
        }
        throw new IllegalArgumentException("invalid direction!");
    }


}
