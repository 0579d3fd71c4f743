package com.elvavo.elvavo.calllog;

import com.elvavo.elvavo.call.TerminateCodeEnum;

public enum CallResult {
	Normal,
	Canceled,
	Rejected,
	Missed;
	
	/**
	 * Only 0 and 16 have their own result. Any other code becomes Canceled, and Missed is never
	 * returned here.
	 */
	public static CallResult fromStatusCode(int statusCode) {
        switch (statusCode) {
            case 0:  return Normal;
            case 16: return Rejected;
            default: return Canceled;
        }
    }

	/**
	 * The result of a call of the legacy CallManager from its terminate code: a missed call by the
	 * engine is Missed.
	 */
	public static CallResult getCallResult(TerminateCodeEnum terminateCode) {
        switch (terminateCode) {
            case NO_ERROR:         return Normal;
            case Declined:         return Rejected;
            case CallEngineMissed: return Missed;
            default:               return Canceled;
        }
    }
}
