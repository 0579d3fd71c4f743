/*
 * Parses dates with SimpleDateFormat and, unless future dates are allowed, returns the current
 * time in place of any parsed date later than now.
 */
package com.m800.sdk.call.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CappedDateFormat extends SimpleDateFormat {
    /**
     * Defaults to false, which turns the cap on.
     */
    private boolean allowFuture;

    @Override
    public Date parse(String source) throws ParseException {
        Date parsed = super.parse(source);
        // Now is read after parsing. Example: a source one hour in the future yields this instant
        // instead.
        Date currentTime = new Date();

        if (allowFuture) {
            return parsed;
        }

        // disallow future dated
        if (parsed.after(currentTime)) {
            return currentTime;
        } else {
            return parsed;
        }
    }
}
