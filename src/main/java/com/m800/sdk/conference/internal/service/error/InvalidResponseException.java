/*
 * An IQException built with a message and the offending IQ; it adds no state, so logging prefers
 * the IQ's own error.
 */
package com.m800.sdk.conference.internal.service.error;

import com.elvavo.channel.packet.ElvavoIQ;

public class InvalidResponseException extends IQException {
    private static final long serialVersionUID = 1850363143123035257L;

    public InvalidResponseException(String message, ElvavoIQ elvavoIQ) {
        super(message, elvavoIQ);
    }
}
