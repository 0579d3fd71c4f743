package com.elvavo.elvavo.utils.analytics;

/**
 * Builds GUI events in category "Virtual Store" with action "Elvavo Credits"; only the label
 * varies, e.g. Buy("Gold") gives the label "Buy (Gold)".
 */
public class CreditSingleEventFactory {
	
	private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
	
	/**
	 * Passes the item name as the label unchanged, unlike the other factories, which wrap it.
	 */
	public static GoogleAnalyticsEvent Select(String itemName) {
		return new SingleEvents(itemName);
	}
	
	public static GoogleAnalyticsEvent Buy(String itemName) {
		return new SingleEvents("Buy (" + itemName + ")");
	}
	
	public static GoogleAnalyticsEvent Back(String itemName) {
		return new SingleEvents("Back (" + itemName + ")");
	}
	
	public static GoogleAnalyticsEvent Confirmed(String itemName) {
		return new SingleEvents("Confirmed (" + itemName + ")");
	}
	
	public static GoogleAnalyticsEvent Cancel(String itemName) {
		return new SingleEvents("Cancel (" + itemName + ")");
	}
	
	private static class SingleEvents implements GoogleAnalyticsEvent {
		
		private String mLabel;
		
		public SingleEvents(String label) {
			mLabel = label;
		}

		@Override
		public String getCategory() {
			return "Virtual Store";
		}

		@Override
		public String getLabel() {
			return mLabel;
		}
		
		@Override
		public String getAction() {
            return "Elvavo Credits";
		}
		
		@Override
		public String toString() {
			// The parts are joined with no separator, e.g. "Virtual StoreElvavo CreditsBuy (Gold)".
			return this.getCategory() + this.getAction() + this.getLabel();
		}

		@Override
		public GoogleAnalyticsType getGoogleAnalyticsType() {
			return GA_TYPE;
		}
	}
}
