/*
 * Event with no data and no group id; its type alone is the signal.
 */
package com.m800.sdk.conference.internal.event;

public class ChatRoomsSyncedEvent extends ConferenceEvent {

}
