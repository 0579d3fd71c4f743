/*
 * Reports a failed login as a SASL error, holding either a SASL failure with no SSO packet or,
 * through the other constructor, a null failure and the server's SSO packet.
 */
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.packet.ElvavoSSOPacket;

public class ElvavoSASLErrorException extends SASLErrorException {
    final private ElvavoSSOPacket mSSOFailurePacket;

    public ElvavoSASLErrorException(String mechanism, SASLMechanism.SASLFailure saslFailure) {
        super(mechanism, saslFailure);
        mSSOFailurePacket = null;
    }

    public ElvavoSASLErrorException(String mechanism, ElvavoSSOPacket ssoPacket) {
        super(mechanism, null);
        mSSOFailurePacket = ssoPacket;
    }

    public ElvavoSSOPacket getSSOFailurePacket() {
        return mSSOFailurePacket;
    }
}
