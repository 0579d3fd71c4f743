package com.m800.msme.api;

import java.util.Date;

/**
 * This interface represents an incoming call and provides methods to control
 * incoming call.
 * 
 */
public interface M800IncomingCall extends M800Call {

    /**
     * Accept incoming call.
     * @param artifacts  Artifact data accompanied with invite
     */
    public abstract void reject(String artifacts);

    /**
     * Decline incoming call.
     */
    public abstract void answer();

    public abstract Date endTime();

    public abstract boolean hasOtherActiveCalls();

}
