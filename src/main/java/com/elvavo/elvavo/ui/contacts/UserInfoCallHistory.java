/*
 * Holds one call-log entry as a fluent bean whose setters return this so calls can chain. Static
 * helpers turn call data into display strings: a title picked from the contact and email flags, a
 * status that is either a result label or an HH:MM:SS duration, a clock time, and a relative day
 * label. The number field drives email handling: any value containing "@" is treated as an email
 * address by getEmailAddress, isEmailAddress and getDisplayNumber, so setNumber must run before
 * any of them.
 */
package com.elvavo.elvavo.ui.contacts;

import android.content.Context;
import android.text.format.DateFormat;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserInfoCallHistory {
    private String name;
    private String number;
    private int count;
    /**
     * Call start as epoch milliseconds; formatTime and getDateLabel both read it that way.
     */
    private long time;
    private CallResult result;
    private boolean contact;
    /**
     * Length in seconds, since formatDuration splits it by 60 and 3600 and the adapter divides it
     * by 60 for minutes.
     */
    private int duration;
    private double cost = 0;
    private boolean freeCall = false;
    private boolean videoCall = false;

    public boolean isContact() {
        return contact;
    }

    public UserInfoCallHistory setContact(boolean contact) {
        this.contact = contact;
        return this;
    }

    public CallResult getResult() {
        return result;
    }

    public UserInfoCallHistory setResult(CallResult result) {
        this.result = result;
        return this;
    }

    public int getCount() {
        return count;
    }

    public UserInfoCallHistory setCount(int count) {
        this.count = count;
        return this;
    }

    /**
     * The title comes from the two flags alone: contact with email gives ss_incoming_calls,
     * contact without email gives offnet_incoming_name, non-contact with email gives ss_free_call,
     * and anything else gives ss_outgoing_calls.
     */
    public static String getCallTitle(Context context, String number, boolean isContact, boolean isEmailAddress) {
        if (isContact) {
            if (isEmailAddress) {
                return context.getString(R.string.ss_incoming_calls);
            } else {
                return context.getString(R.string.offnet_incoming_name);
            }
        } else {

            if (isEmailAddress) {
                return context.getString(R.string.ss_free_call);
            } else {
                return context.getString(R.string.ss_outgoing_calls);
            }
        }
    }

    /**
     * The number must be set first, because a null number throws NullPointerException at
     * contains(). Entries with "@" are passed through ElvavoStringUtils.extractPhoneNumber, and all others
     * are returned as stored.
     */
    public String getDisplayNumber() {
        String number = this.number;
        if (number.contains("@")) {
            number = ElvavoStringUtils.extractPhoneNumber(this.number);
        }
        return number;
    }

    public String getEmailAddress() {
        // Throws NullPointerException if setNumber was never called; plain phone numbers give
        // null.
        if (this.number.contains("@")) {
            return this.number;
        }

        return null;
    }

    public UserInfoCallHistory setNumber(String number) {
        this.number = number;
        return this;
    }

    public boolean isEmailAddress() {
        return number.contains("@");
    }

    /**
     * True only for a non-contact entry whose number has no "@"; the adapter shows a cost only for
     * such entries.
     */
    public boolean isPhoneOnly() {
        return !contact && !isEmailAddress();
    }

    public String getName() {
        return name;
    }

    public UserInfoCallHistory setName(String name) {
        this.name = name;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public UserInfoCallHistory setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public double getCost() {
        return cost;
    }

    public UserInfoCallHistory setCost(double cost) {
        this.cost = cost;
        return this;
    }

    public UserInfoCallHistory setFreeCall(boolean freeCall) {
        this.freeCall = freeCall;
        return this;
    }

    public UserInfoCallHistory setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
        return this;
    }


    public boolean isFreeCall() {
        return freeCall;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Missed and Rejected always get their label. Canceled gets its label only at zero duration;
     * otherwise it leaves the switch and, like every other result, is shown as a duration.
     */
    public static String getStatusText(long duration, Context context, CallResult status) {
        switch (status) {
            case Missed:
                return context.getString(R.string.ss_missed_calls);
            case Rejected:
                return context.getString(R.string.ss_declined_calls);
            case Canceled:
                if (duration == 0) {
                    return context.getString(R.string.ss_canceled_calls);
                }
        }

        return formatDuration(duration);
    }

    /**
     * Builds HH:MM:SS from seconds. For example, 3725 gives hours 1, minutes 2 and seconds 5, so
     * "01:02:05". Hours are not capped, so 360000 seconds prints "100:00:00".
     */
    private static String formatDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        int sec = (int) (duration % 60);
        int min = (int) ((duration / 60) % 60);
        int hours = (int) (duration / 3600);

        appendPaddedMinutes(hours, sb);
        appendPaddedMinutes(min, sb);
        appendPaddedSeconds(sec, sb);

        return sb.toString();
    }

    public static String formatTime(long time, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);

        // Android's time format follows the device's 12 or 24 hour setting.
        java.text.DateFormat dateFormatInList = android.text.format.DateFormat.getTimeFormat(context);
        String durationText = dateFormatInList.format(date.getTime());

        return durationText;
    }

    /**
     * Pads values below 10 with one zero and adds a trailing colon; it is used for both the hour
     * and the minute fields.
     */
    private static void appendPaddedMinutes(int minutes, StringBuilder sb) {
        if (minutes >= 10) {
            sb.append(minutes);
            sb.append(":");
        } else {
            sb.append("0");
            sb.append(minutes);
            sb.append(":");
        }
    }

    private static void appendPaddedSeconds(int seconds, StringBuilder sb) {
        if (seconds >= 10) {
            sb.append(seconds);
        } else {
            sb.append("0");
            sb.append(seconds);
        }
    }

    public long getTime() {
        return time;
    }

    public UserInfoCallHistory setTime(long time) {
        this.time = time;
        return this;
    }

    /**
     * Returns null when lastTime is nonzero and falls on the same local day as time, so a list can
     * label only day changes. Passing 0 as lastTime always yields a label.
     */
    public static String getDateLabel(Context context, long lastTime, long time, boolean applyTimeFormat) {
        Date today = new Date();
        Date thisDate = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);

        // Day numbers are whole local calendar days since the epoch in the device's time zone, so
        // "today" and "yesterday" roll over at local midnight. For example, 172800000 ms of local time is day 2.
        int todayNumberInDate = (int) ((today.getTime() + TimeZone.getDefault().getOffset(today.getTime())) / 86400000);
        int lastNumberInDate = (int) ((lastTime + TimeZone.getDefault().getOffset(lastTime)) / 86400000);
        int thisNumberInDate = (int) ((time + TimeZone.getDefault().getOffset(time)) / 86400000);

        if (lastTime != 0 && (thisNumberInDate - lastNumberInDate == 0)) {
            return null;
        } else {
            // Positive values count days back from today. For example, today as day 19000 and the
            // entry as day 18999 give 1, which returns the yesterday string.
            int minusDate = todayNumberInDate - thisNumberInDate;

            // With applyTimeFormat the clock time replaces the word for today.
            if (minusDate == 0) {
                if (applyTimeFormat) {
                    return android.text.format.DateFormat.getTimeFormat(context).format(thisDate);
                } else {
                    return context.getResources().getString(R.string.ss_today);
                }
            }
            if (minusDate == 1) {
                return context.getResources().getString(R.string.YESTERDAY);
            }
            // Future days and days two or more back both get the short date format.
            if (minusDate < 0) {
                return android.text.format.DateFormat.getDateFormat(context).format(thisDate);
            }
            return android.text.format.DateFormat.getDateFormat(context).format(thisDate);
        }
    }
}
