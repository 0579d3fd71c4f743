package com.m800.msme.api;

/**
 * This interface represents an outgoing call and provides methods to trigger
 * and control outgoing call
 *
 */
public interface M800OutgoingCall extends M800Call {

    /**
     * Dial outgoing call.
     */
    public abstract void dial();
}
