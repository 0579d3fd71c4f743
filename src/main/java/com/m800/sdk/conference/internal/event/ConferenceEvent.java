/*
 * Empty abstract root type shared by every event published or dispatched here.
 */
package com.m800.sdk.conference.internal.event;

public abstract class ConferenceEvent {
}
