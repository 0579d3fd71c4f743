package com.elvavo.elvavo.utils.analytics;

/**
 * GA Events that represents action and their total counts
 */
public abstract class GoogleAnalyticsCountEvent implements GoogleAnalyticsEvent  {

    /**
     * Every subclass shares this one action label, so all count events are grouped under it.
     */
    @Override
    public String getAction() {
        return "Count Events";
    }
}
