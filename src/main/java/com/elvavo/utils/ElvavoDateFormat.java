/*
 * A SimpleDateFormat whose parse can clamp future dates to the moment of parsing. Whether it
 * clamps is fixed at construction.
 */
package com.elvavo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ElvavoDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 3566724066912727541L;

    private final boolean mReturnTimeAfterCurrectTime;

    public ElvavoDateFormat(String template, Locale locale, boolean returnTimeAfterCurrectTime) {
        super(template, locale);
        mReturnTimeAfterCurrectTime = returnTimeAfterCurrectTime;
    }


    @Override
    public Date parse(String string) throws ParseException {
        Date date = super.parse(string);
        Date currentDate = new Date();
        // With the flag false, a parsed time later than now is replaced by now. For example, a
        // timestamp one hour ahead comes back as the current time. Past times are returned
        // unchanged.
        if (!mReturnTimeAfterCurrectTime) {
            return date.after(currentDate) ? currentDate : date;
        } else {
            return date;
        }
    }
}
