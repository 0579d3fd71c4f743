/*
 * Names the two trackers; each constant holds the manifest meta-data key that
 * GoogleAnalyticsManager reads for its tracking id.
 */
package com.elvavo.elvavo.utils.analytics;

public enum GoogleAnalyticsType {
	GUI("ga_trackingId_gui"),
	SDK("ga_trackingId_sdk"),
	;
	
	private final String mTrackerIdKey;
	
	private GoogleAnalyticsType(String trackIdKey) {
		mTrackerIdKey = trackIdKey;
	}
	
	public String getTrackerIdKey() {
		return mTrackerIdKey;
	}
}
