/*
 * Turns dates and durations into display text and parses ISO-8601 UTC timestamps. The day-relative
 * formatters share one pattern: they load the date and the current moment into Calendars in the
 * default time zone, build a "yesterday" Calendar one day back, and compare YEAR plus DAY_OF_YEAR
 * to choose today, yesterday or older wording. Localized words come from string resources, and
 * date and time patterns come from the device settings through the given Context. The clock
 * formatters work on plain numbers, and parseIsoDate needs no Context.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.utils.ElvavoDateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil extends ElvavoDateUtil {

    private static final String logTag = DateUtil.class.getSimpleName();

    /**
     * Protected, so only subclasses and classes in this package can construct it; every method is
     * static.
     */
    protected DateUtil() {

    }

    /**
     * Returns the localized word for today or yesterday, or the device short date for any other
     * day, past or future; a null date gives an empty string. Both YEAR and DAY_OF_YEAR must
     * match, so the same day a year earlier is not "today".
     */
    public static String formatRelativeDay(Date date, Context context) {
        if (date == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar now = Calendar.getInstance();
        // Calendar.add rolls over month and year, so on January 1 the yesterday check matches
        // December 31 of the previous year, which DAY_OF_YEAR minus one would miss.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        if ((calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR))
                && calendar.get(Calendar.DAY_OF_YEAR) == (now.get(Calendar.DAY_OF_YEAR))) {
            return context.getResources().getString(R.string.ss_today);
        } else if ((calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
                && calendar.get(Calendar.DAY_OF_YEAR) == (yesterday.get(Calendar.DAY_OF_YEAR))) {
            return context.getResources().getString(R.string.YESTERDAY);
        } else {
            return android.text.format.DateFormat.getDateFormat(context).format(date);
        }
    }

    /**
     * Always includes the time: the today and yesterday resources take the time as their one
     * argument, and the fallback resource takes the date, then the time.
     */
    public static String formatLastSeen(Date date, Context context) {
        if (date == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        String time = android.text.format.DateFormat.getTimeFormat(context).format(date);
        String day = android.text.format.DateFormat.getDateFormat(context).format(date);
        if ((calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR))
                && calendar.get(Calendar.DAY_OF_YEAR) == (now.get(Calendar.DAY_OF_YEAR))) {
            return context.getResources().getString(R.string.ss_last_seen_today, time);
        } else if ((calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
                && calendar.get(Calendar.DAY_OF_YEAR) == (yesterday.get(Calendar.DAY_OF_YEAR))) {
            return context.getResources().getString(R.string.ss_last_seen_yesterday, time);
        } else {
            return context.getResources().getString(R.string.ss_last_seen, day, time);
        }
    }

    /**
     * Hours appear only when nonzero and are unpadded, while minutes and seconds are always two
     * digits. For 3725: hours 1, mins (3725 % 3600) / 60 = 2, secs 5, giving "1:02:05"; 125 gives
     * "02:05".
     */
    public static String formatSecondsClock(int seconds) {
        int hours = seconds / 3600;
        int mins = (seconds % 3600) / 60;
        int secs = seconds % 60;

        StringBuilder stringBuilder = new StringBuilder();
        if (hours > 0) {
            stringBuilder.append(hours).append(":").append(String.format(Locale.US, "%02d", mins));
        } else {
            stringBuilder.append(String.format(Locale.US, "%02d", mins));
        }
        stringBuilder.append(":").append(String.format(Locale.US, "%02d", secs));
        return stringBuilder.toString();
    }

    /**
     * Formats a millisecond duration as h:mm:ss, prefixing a minus for negative input and dropping
     * the part below one second. For -3723500: sign "-", hour 1, remainder 123500 gives minute 2,
     * remainder 3500 gives seconds 3, so "-1:02:03".
     */
    public static String formatMillisClock(long millis) {
        StringBuilder sb = new StringBuilder(20);
        long seconds, hour, minute;
        String sign = "";

        if (millis < 0) {
            sign = "-";
            millis = Math.abs(millis);
        }
        hour = millis / 3600000;
        millis = millis % 3600000;
        minute = millis / 60000;
        millis = millis % 60000;
        seconds = millis / 1000;

        appendZeroPadded(sb, sign, 0, hour); // hours are not capped at 24
        // Width 2 gives values 0 to 9 one leading zero, so 2 minutes becomes "02".
        appendZeroPadded(sb, ":", 2, minute);
        appendZeroPadded(sb, ":", 2, seconds);

        return sb.toString();
    }

    /**
     * Appends the specified prefix and number to the StringBuilder. The number
     * is left-padded with zeros up to the given width.
     *
     * @param sb string builder to append.
     * @param prefix prefix to be appended before number, can be empty.
     * @param indent minimum number of digits; no padding when 1 or less.
     * @param number number to be appended.
     */
    private static void appendZeroPadded(StringBuilder sb, String prefix, int indent, long number) {
        // Starts with indent - 1 padding zeros and drops one for each extra digit, testing the
        // number against 9, 99, 999 and so on. With indent 2 and number 7, digits stays 1 and the
        // output is "07"; with 42 the loop runs once, digits falls to 0 and the output is "42". An
        // indent of 0 or 1 makes digits nonpositive, so no zeros are added.
        int scale = 1;
        int digits = indent - 1;
        int i;
        sb.append(prefix);
        while ((number > 10 * scale - 1) && (digits > 0)) {
            if (digits > 0) {
                digits--;
            }
            scale = scale * 10;
        }
        for (i = 0; i < digits; i++) {
            sb.append('0');
        }
        sb.append(number);
    }

    /**
     * Joins a day label and the device-format time with a space: the localized today or yesterday
     * word, otherwise the device short date. A null date leaves the initial empty string.
     */
    public static String formatDateTime(Date date, Context context) {
        String result = "";

        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            if ((calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR))
                    && calendar.get(Calendar.DAY_OF_YEAR) == (now.get(Calendar.DAY_OF_YEAR))) {
                result = context.getResources().getString(R.string.ss_today) + " "
                        + android.text.format.DateFormat.getTimeFormat(context).format(date);
            } else if ((calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
                    && calendar.get(Calendar.DAY_OF_YEAR) == (yesterday.get(Calendar.DAY_OF_YEAR))) {
                result = context.getResources().getString(R.string.YESTERDAY) + " "
                        + android.text.format.DateFormat.getTimeFormat(context).format(date);
            } else {
                result = android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                        + android.text.format.DateFormat.getTimeFormat(context).format(date);
            }
        }
        return result;
    }

    /**
     * Today's time is always 24-hour "HH:mm", whatever the device setting; yesterday gives the
     * localized word and other days the device short date.
     */
    public static String formatShortTime(Date date, Context context) {
        String result = "";

        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            if ((calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR))
                    && calendar.get(Calendar.DAY_OF_YEAR) == (now.get(Calendar.DAY_OF_YEAR))) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                result = sdf.format(date);
            } else if ((calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
                    && calendar.get(Calendar.DAY_OF_YEAR) == (yesterday.get(Calendar.DAY_OF_YEAR))) {
                result = context.getResources().getString(R.string.YESTERDAY);
            } else {
                result = android.text.format.DateFormat.getDateFormat(context).format(date);
            }
        }
        return result;
    }

    /**
     * Same branches as formatShortTime, except today's time follows the device 12- or 24-hour time
     * format.
     */
    public static String formatTimeOrDate(Date date, Context context) {
        String result = "";

        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar now = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            if ((calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR))
                    && calendar.get(Calendar.DAY_OF_YEAR) == (now.get(Calendar.DAY_OF_YEAR))) {
                result = android.text.format.DateFormat.getTimeFormat(context).format(date);
            } else if ((calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
                    && calendar.get(Calendar.DAY_OF_YEAR) == (yesterday.get(Calendar.DAY_OF_YEAR))) {
                result = context.getResources().getString(R.string.YESTERDAY);
            } else {
                result = android.text.format.DateFormat.getDateFormat(context).format(date);
            }
        }
        return result;
    }

    /**
     * Year, month and day run together, then hours, minutes and seconds each after an underscore,
     * in the default time zone with Locale.US digits.
     */
    public static String formatFileTimestamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.US);
        return sdf.format(date);
    }

    /**
     * Return a relative date string for the given timestamp: recent, last week,
     * last month, a month name or a year.
     *
     * @param timeStamp given timestamp
     * @param context context used to resolve string resources
     * @return formatted date string
     */
    public static String formatRelativeDate(long timeStamp, Context context) {
        // Buckets come from calendar fields, not elapsed time: inside the current month, the same
        // WEEK_OF_MONTH is "recent", the week numbered one below is "last week", and any other
        // week is "last month". The month numbered one below in the same year is also "last
        // month"; other months of this year show the full month name in the default locale.
        long currentTimeStamp = System.currentTimeMillis();
        Calendar calendarOfTimeStamp = Calendar.getInstance();
        calendarOfTimeStamp.setTime(new Date(timeStamp));

        Calendar currentDayCalendar = Calendar.getInstance();
        currentDayCalendar.setTime(new Date(currentTimeStamp));

        if (calendarOfTimeStamp.get(Calendar.YEAR) == currentDayCalendar.get(Calendar.YEAR)) {
            if (calendarOfTimeStamp.get(Calendar.MONTH) == currentDayCalendar.get(Calendar.MONTH)) {
                if (calendarOfTimeStamp.get(Calendar.WEEK_OF_MONTH) == currentDayCalendar.get(
                        Calendar.WEEK_OF_MONTH)) {
                    return context.getResources().getString(R.string.recent);
                } else if (calendarOfTimeStamp.get(Calendar.WEEK_OF_MONTH) == currentDayCalendar.get(
                        Calendar.WEEK_OF_MONTH) - 1) {
                    return context.getResources().getString(R.string.last_week);
                } else {
                    return context.getResources().getString(R.string.last_month);
                }
            } else if (calendarOfTimeStamp.get(Calendar.MONTH) == (currentDayCalendar.get(
                    Calendar.MONTH) - 1)) {
                return context.getResources().getString(R.string.last_month);
            } else {
                return calendarOfTimeStamp.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            }
        } else {
            // For the previous year, months at or after the current month number show their name:
            // with the current month March, April of last year shows the month name, while
            // February of last year shows the year number, as does every other year.
            if (calendarOfTimeStamp.get(Calendar.YEAR) == currentDayCalendar.get(Calendar.YEAR) - 1 &&
                    (calendarOfTimeStamp.get(Calendar.MONTH) >= currentDayCalendar.get(
                            Calendar.MONTH))) {
                return calendarOfTimeStamp.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            } else {
                return String.valueOf(calendarOfTimeStamp.get(Calendar.YEAR));
            }
        }
    }

    /**
     * Switches to the pattern with three fractional digits whenever the input contains a dot.
     * Failures are logged and yield null, so callers must handle a null Date.
     */
    public static Date parseIsoDate(final String input) {
        String expirationStringFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        if (input.contains(".")) {
            expirationStringFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        }
        final SimpleDateFormat expirationFormat = new SimpleDateFormat(expirationStringFormat, Locale.US);
        // The trailing Z means this is a zulu timezone which is +0000 GMT
        // this information is required for the parser to calculate the offset correctly
        expirationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            return expirationFormat.parse(input);
        } catch (ParseException e) {
            Log.e(logTag, "parse expiration to format date error " + e);
            return null;
        }
    }
}
