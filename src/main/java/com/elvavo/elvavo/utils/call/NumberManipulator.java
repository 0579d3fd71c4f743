package com.elvavo.elvavo.utils.call;

import com.elvavo.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses must return a non-null IDD pattern and may return null for the national one; both
 * patterns need exactly two groups.
 */
public abstract class NumberManipulator {

    // Format 00[CountryCode][Number]
    private final static Pattern zeroPrefixPattern = Pattern.compile("^00([1-9][0-9]+)");

    /**
     * Converts a dialed number to international form. A prefix matched by the
     * country's IDD or national pattern is removed, otherwise a leading "00"
     * is replaced by "+". Numbers already starting with "+" are returned as is.
     */
    public String toInternationalNumber(String number) {
        // A null number throws here.
        if (number.startsWith("+")) {
            // No test on this number since it is already full form but cannot
            // make decision that it is from international or national
            return number;
        }

        // matches() needs the whole string to fit, so spaces, dashes or trailing text make every
        // pattern fail.
        Matcher matcher = getIddPattern().matcher(number);
        if (matcher.matches()) {
            // A wrong group count only logs and falls through to the next step.
            if (matcher.groupCount() == 2) {
                // Group 1 is IDD part, Group 2 is rest part
                return "+" + matcher.group(2);
            }
            else {
                Log.wtf("The regex for international IDD has incorrect group count : " + getCountryCode());
            }
        }

        Pattern nationalPattern = getNationalPattern();
        if (nationalPattern != null) {
            matcher = nationalPattern.matcher(number);
            if (matcher.matches()) {
                if (matcher.groupCount() == 2) {
                    // Group 1 is NDD part, Group 2 is rest part
                    return "+" + getCountryCode() + matcher.group(2);
                }
                else {
                    Log.wtf("The regex for national IDD has incorrect group count : " + getCountryCode());
                }
            }
        }
        else {
            Log.debug("No national regex for : " + getCountryCode());
        }

        // Last resort: "0044123" becomes "+44123", but "000..." is left alone because the digit
        // after "00" must be nonzero.
        matcher = zeroPrefixPattern.matcher(number);
        if (matcher.matches()) {
            return "+" + matcher.group(1);
        }

        return number;
    }

    public abstract int getCountryCode();
    protected abstract Pattern getIddPattern();
    protected abstract Pattern getNationalPattern();
}
