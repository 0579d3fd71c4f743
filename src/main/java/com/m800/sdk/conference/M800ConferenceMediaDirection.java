/*
 * Whether a conference media channel both sends and receives, or only receives.
 */
package com.m800.sdk.conference;

public enum M800ConferenceMediaDirection {
    SEND_RECEIVE,
    RECEIVE_ONLY
}
