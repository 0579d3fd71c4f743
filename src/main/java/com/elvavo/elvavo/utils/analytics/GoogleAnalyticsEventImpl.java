/*
 * Holds a category, action and label fixed at construction and always reports the GUI type, so
 * GoogleAnalyticsManager sends it to the GUI tracker.
 */
package com.elvavo.elvavo.utils.analytics;

public class GoogleAnalyticsEventImpl implements GoogleAnalyticsEvent {
	
	private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
	
	private String mCategory;
	private String mAction;
	private String mLabel;
	
	public GoogleAnalyticsEventImpl(String cate, String action, String label) {
		mCategory = cate;
		mAction = action;
		mLabel = label;
	}

	@Override
	public String getCategory() {
		return mCategory;
	}

	@Override
	public String getAction() {
		return mAction;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}
	
	/**
	 * The parts are joined with no separator, e.g. ("A", "B", "C") gives "ABC".
	 */
	@Override
	public String toString() {
		return this.getCategory() + this.getAction() + this.getLabel();
	}

	@Override
	public GoogleAnalyticsType getGoogleAnalyticsType() {
		return GA_TYPE;
	}
}
