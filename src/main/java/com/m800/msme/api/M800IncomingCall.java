package com.m800.msme.api;

import java.util.Date;

/**
 * This interface represents an incoming call and provides methods to control
 * incoming call.
 * 
 */
public interface M800IncomingCall extends M800Call {

    /**
     * Reject incoming call.
     * @param artifacts  Reason sent with the rejection
     */
    public abstract void reject(String artifacts);

    /**
     * Accept incoming call.
     */
    public abstract void answer();

    public abstract Date endTime();

    public abstract boolean hasOtherActiveCalls();

}
