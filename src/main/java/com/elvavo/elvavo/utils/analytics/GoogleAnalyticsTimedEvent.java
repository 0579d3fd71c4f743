/*
 * Base for events timed by GoogleAnalyticsManager's start and end calls.
 */
package com.elvavo.elvavo.utils.analytics;

public abstract class GoogleAnalyticsTimedEvent implements GoogleAnalyticsEvent {
	
	@Override
	public String getAction() {
		return "Timed Events";
	}
}
