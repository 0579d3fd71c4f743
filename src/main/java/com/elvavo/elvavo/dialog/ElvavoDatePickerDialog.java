/*
 * A date picker dialog that keeps the chosen date between a minimum and a maximum year. Each date
 * change is checked against two bounds built in the constructor. An out-of-range pick snaps the
 * picker back to the bound. Both in-range and snapped picks are reported at once to the listener
 * through onDateSet.
 */
package com.elvavo.elvavo.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class ElvavoDatePickerDialog extends DatePickerDialog {

    private final int maxYear;
    private final int minYear;
    private final int month;
    private final int dayOfMonth;
    private final Date maxDate;
    private final Date minDate;

    private OnDateSetListener callback;

    /**
     * @param minYear The minimum allowed year for date pick.
     * @param maxYear The maximum allowed year for date pick.
     */
    @SuppressWarnings("deprecation")
    public ElvavoDatePickerDialog(Context context, OnDateSetListener callback, int year,
                                 int monthOfYear, int dayOfMonth, int minYear, int maxYear) {
        // The initial year is capped at maxYear, so a year of maxYear + 3 opens on maxYear. A year
        // below minYear is passed through unchanged.
        super(context, callback, Math.min(year, maxYear), monthOfYear, dayOfMonth);

        this.maxYear = maxYear;
        this.minYear = minYear;
        this.callback = callback;

        // Both bounds keep today's month, day and time of day and replace only the year. For
        // example, maxDate is today's month and day in maxYear.
        Calendar cal = Calendar.getInstance();
        month = cal.get(Calendar.MONTH);
        this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.YEAR, maxYear);
        maxDate = cal.getTime();
        cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, minYear);
        minDate = cal.getTime();

    }


    public void forwardDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        onDateChanged(view, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (isAfterMaxDate(year, monthOfYear, dayOfMonth)) {
            // Snapping resets the month and day to today's rather than the picked ones, and
            // registers this dialog again as the picker's listener.
            view.init(maxYear, month, this.dayOfMonth, this);
            if (callback != null) {
                callback.onDateSet(view, maxYear, month, this.dayOfMonth);
            }
        } else if (isBeforeMinDate(year, monthOfYear, dayOfMonth)) {
            view.init(minYear, month, this.dayOfMonth, this);
            if (callback != null) {
                callback.onDateSet(view, minYear, month, this.dayOfMonth);
            }
        } else {
            view.init(year, monthOfYear, dayOfMonth, this);
            if (callback != null) {
                // The listener is notified on every change, not only when the dialog is confirmed.
                callback.onDateSet(view, year, monthOfYear, dayOfMonth);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isBeforeMinDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTime().before(minDate);
    }

    @SuppressWarnings("deprecation")
    private boolean isAfterMaxDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTime().after(maxDate);
    }
}
