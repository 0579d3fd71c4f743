/*
 * Category, action, label and tracker type that GoogleAnalyticsManager sends per event.
 */
package com.elvavo.elvavo.utils.analytics;

public interface GoogleAnalyticsEvent {
	public String getCategory();
	
	public String getAction();
	
	public String getLabel();
	
	public GoogleAnalyticsType getGoogleAnalyticsType();
}
