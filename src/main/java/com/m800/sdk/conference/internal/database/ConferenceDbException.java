/*
 * Checked exception that carries only a message, for conference database failures.
 */
package com.m800.sdk.conference.internal.database;

public class ConferenceDbException extends Exception {

    private static final long serialVersionUID = -199900992067189977L;

    public ConferenceDbException(String message) {
        super(message);
    }
}
