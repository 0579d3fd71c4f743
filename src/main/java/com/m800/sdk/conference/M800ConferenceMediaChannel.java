/*
 * Immutable pairing of a media type and a direction that describes one conference media channel;
 * neither value is null-checked.
 */
package com.m800.sdk.conference;

public class M800ConferenceMediaChannel {

    private final M800ConferenceMediaType type;

    private final M800ConferenceMediaDirection direction;

    public M800ConferenceMediaChannel(M800ConferenceMediaType type, M800ConferenceMediaDirection direction) {
        this.type = type;
        this.direction = direction;
    }

    public M800ConferenceMediaType getType() {
        return type;
    }

    public M800ConferenceMediaDirection getDirection() {
        return direction;
    }

}
