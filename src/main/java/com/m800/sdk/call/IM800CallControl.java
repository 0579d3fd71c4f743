package com.m800.sdk.call;

/**
 * Provides common methods and data of a call.
 */
public interface IM800CallControl {
    enum Direction {
        Incoming,
        Outgoing,
        Multiple
    }

    enum CallType {
        Onnet,
        Offnet,
        Mixed
    }

    /**
     * M800CallSessionManager.getCallSession and mergeCalls look sessions up by this id.
     */
    String getCallId();

    Direction getDirection();

    /**
     * Sets the call on or off hold
     * @param isHold {@code true} to hold the call
     */
    void setOnHold(boolean isHold);

    /**
     * Returns the remote number of the call.
     * @return remote number
     */
    String getRemoteNumber();

    CallType getCallType();

    void hangUp();
}
