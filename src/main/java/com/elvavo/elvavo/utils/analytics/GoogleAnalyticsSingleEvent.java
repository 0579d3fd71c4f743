/*
 * Base for events whose action is fixed; subclasses supply the rest.
 */
package com.elvavo.elvavo.utils.analytics;

public abstract class GoogleAnalyticsSingleEvent implements GoogleAnalyticsEvent {
	
	@Override
	public String getAction() {
		return "Single Events";
	}
}
