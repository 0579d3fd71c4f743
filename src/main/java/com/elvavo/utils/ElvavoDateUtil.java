/*
 * Computes a whole-year age from a "year-month-day" string. getAge measures against the current
 * time, while calculateAge takes the reference Calendar explicitly so it can be given any date.
 */
package com.elvavo.utils;

import com.google.common.base.Strings;
import com.elvavo.Log;

import java.util.Calendar;

public class ElvavoDateUtil {

    public static int getAge(String strBirthDay) {
        Calendar calendar = Calendar.getInstance();
        return calculateAge(strBirthDay, calendar);
    }

    public static int calculateAge(String strBirthDay, Calendar calendar) {
        // Null or empty input gives age 0 rather than an error.
        if (Strings.isNullOrEmpty(strBirthDay)) {
            Log.debug("birthday is null , return 0");
            return 0;
        }

        int age;
        Calendar birthday = Calendar.getInstance();

        // Expects exactly three dash-separated numeric parts in year, month, day order.
        // Non-numeric parts raise NumberFormatException.
        String[] birthdayParts = strBirthDay.split("-");

        int bMonth = Integer.parseInt(birthdayParts[1]);
        // Calendar months are zero-based, so 1..12 maps to 0..11. Any other month value falls back
        // to January.
        if (1 <= bMonth && bMonth <= 12) {
            bMonth--;
        } else {
            bMonth = 0;
        }

        birthday.set(Integer.parseInt(birthdayParts[0]), bMonth, Integer.parseInt(birthdayParts[2]));

        int today_year = calendar.get(Calendar.YEAR);
        int today_monthOfYear = calendar.get(Calendar.MONTH);
        int today_dayOfMonth = calendar.get(Calendar.DATE);

        int birthday_year = birthday.get(Calendar.YEAR);
        int birthday_monthOfYear = birthday.get(Calendar.MONTH);
        int birthday_dayOfMonth = birthday.get(Calendar.DATE);

        // Subtracts one when this year's birthday has not yet come. For example, born 2000-06-15
        // and today 2024-06-14: 24 becomes 23, because the months match and 14 < 15.
        age = today_year - birthday_year;

        if (today_monthOfYear < birthday_monthOfYear) {
            age--;
        } else if (birthday_monthOfYear == today_monthOfYear
                && today_dayOfMonth < birthday_dayOfMonth) {
            age--;
        }
        return age;
    }

}
