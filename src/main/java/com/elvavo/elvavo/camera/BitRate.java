/*
 * Maps three quality levels to encoder bit rates, falling back to MEDIUM for unknown names and
 * values.
 */
package com.elvavo.elvavo.camera;

public enum BitRate{
	LOW,
	MEDIUM,
	HIGH;

	private static int LOW_NUMERIC = 500000;
	private static int MEDIUM_NUMERIC= 900000;
	private static int HIGH_NUMERIC = 1800000;
	
	/**
	 * valueOf is case-sensitive, so "low" or null both yield MEDIUM.
	 */
	public static BitRate fromString(String myEnumString) {
	    try {
	        return valueOf(myEnumString);
	    } catch (Exception e) {
	        // For error cases
	        return MEDIUM;
	    }
	}
	
	public static int getRateForMediaFormat(BitRate bitrate){
		int ret;
		if(BitRate.LOW == bitrate) {
			ret = LOW_NUMERIC;
		} else if (BitRate.HIGH == bitrate) {
			ret = HIGH_NUMERIC;
		} else {
			// A null argument also lands here, giving 900000.
			ret = MEDIUM_NUMERIC;
		}
		return ret;
	}
	
	public static int getDefault(){
		return MEDIUM_NUMERIC;
	}
}
