package com.m800.sdk.call.internal.history;

/**
 * Define the result of a call.
 */
public enum CallResult {

    /**
     * The call terminated normally.
     */
    Normal,
    /**
     * The call was canceled.
     */
    Canceled,
    /**
     * The call was rejected.
     */
    Rejected,
    /**
     * The call was missed.
     */
    Missed;

    /**
     * Maps an error code to a call result. Any code other than NO_ERROR, Declined or
     * CallEngineMissed counts as Canceled.
     */
    public static CallResult getCallResult(CallErrorCode inErrorCode) {
        switch(inErrorCode){
            case NO_ERROR:
                return Normal;
            case Declined:
                return Rejected;
            case CallEngineMissed:
                return Missed;
            default:
                return Canceled;
        }

    }
}
