package com.m800.sdk.conference.internal.service.error;

import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;

/**
 * Carries the IQ whose error led to the failure. The IQ may be null.
 */
public class IQException extends MimsServiceException {
    private static final long serialVersionUID = -6764124279610997989L;

    private ElvavoIQ mElvavoIQ;

    public IQException(ElvavoIQ elvavoIQ) {
        mElvavoIQ = elvavoIQ;
    }
    public IQException(String message, ElvavoIQ elvavoIQ) {
        super(message);
        mElvavoIQ = elvavoIQ;
    }

    public ElvavoIQ getElvavoIQ() {
        return mElvavoIQ;
    }

    /**
     * Prefers the IQ's own error: a ElvavoPacketError logs as message[code], other errors via
     * toString. With no IQ or no error it falls back to the exception message.
     */
    @Override
    public void logError(Logger logger, String tag) {
        if (mElvavoIQ != null &&  mElvavoIQ.getError() != null) {
            if (mElvavoIQ.getError() instanceof ElvavoPacketError) {
                ElvavoPacketError elvavoError = (ElvavoPacketError)mElvavoIQ.getError();
                logger.logError(tag, elvavoError.getMessage() + "[" + elvavoError.getErrorCode() + "]");
            } else {
                logger.logError(tag, mElvavoIQ.getError().toString());
            }
        } else {
            super.logError(logger, tag);
        }
    }
}
