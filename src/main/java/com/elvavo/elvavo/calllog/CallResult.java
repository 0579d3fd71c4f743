package com.elvavo.elvavo.calllog;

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
}
