/*
 * Typed callback that ConferenceEventHandler invokes with an event already cast to Type.
 */
package com.m800.sdk.conference.internal.event;

public interface OnEventListener<Type extends ConferenceEvent> {
    void onEvent(Type event);
}
