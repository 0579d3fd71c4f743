/*
 * Kinds of conference media; audio is the only one defined.
 */
package com.m800.sdk.conference;

public enum M800ConferenceMediaType {
    AUDIO
}
