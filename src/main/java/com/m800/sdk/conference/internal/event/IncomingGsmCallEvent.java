package com.m800.sdk.conference.internal.event;

/**
 * Represents the event of an incoming GSM call.
 */
public class IncomingGsmCallEvent extends ConferenceEvent {
}
