/*
 * Holds a conference media channel as a pair of internal enums, a media type and a direction, and
 * converts it to and from the public M800ConferenceMediaChannel. Building from the public form
 * looks each part up by its public enum value. Converting back returns null when either part has
 * no public counterpart. Equality and hash code depend on both enums.
 */
package com.m800.sdk.conference.internal.model;

import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.M800ConferenceMediaDirection;
import com.m800.sdk.conference.M800ConferenceMediaType;

public class DomainConferenceMediaChannel {

    private final DomainConferenceMediaType type;
    private final DomainConferenceMediaDirection direction;

    /**
     * Each part is found by matching its public value. A null public type matches VIDEO and a null
     * direction matches NONE, because those constants carry null.
     */
    public DomainConferenceMediaChannel(M800ConferenceMediaChannel m800ConferenceMediaChannel) {
        this(DomainConferenceMediaType.fromM800ConferenceMediaType(m800ConferenceMediaChannel.getType()),
                DomainConferenceMediaDirection.fromM800ConferenceMediaDirection(m800ConferenceMediaChannel.getDirection()));
    }

    public DomainConferenceMediaChannel(DomainConferenceMediaType type, DomainConferenceMediaDirection direction) {
        this.type = type;
        this.direction = direction;
    }

    public DomainConferenceMediaType getType() {
        return type;
    }

    public DomainConferenceMediaDirection getDirection() {
        return direction;
    }

    /**
     * Returns null when the type is VIDEO or the direction is NONE, since those map to null. For
     * example, AUDIO with RECEIVE_ONLY gives a public channel, but VIDEO with SEND_RECEIVE gives
     * null.
     */
    public M800ConferenceMediaChannel toM800ConferenceMediaChannel() {
        M800ConferenceMediaType m800ConferenceMediaType = type.getM800ConferenceMediaType();
        M800ConferenceMediaDirection m800ConferenceMediaDirection = direction.getM800ConferenceMediaDirection();
        if (m800ConferenceMediaType == null || m800ConferenceMediaDirection == null) {
            return null;
        }
        return new M800ConferenceMediaChannel(m800ConferenceMediaType, m800ConferenceMediaDirection);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DomainConferenceMediaChannel that = (DomainConferenceMediaChannel) o;

        if (type != that.type) {
            return false;
        }
        return direction == that.direction;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + direction.hashCode();
        return result;
    }
}
