/*
 * Supplies calling code 86 and the IDD and national patterns that the inherited
 * toInternationalNumber tries, IDD first.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class ChinaNumberManipulator extends NumberManipulator{
    /**
     * The prefix is "001" or 1[1279]xxx followed by "00", so "1795100" + "85212345678" gives
     * "+85212345678".
     */
    private final static Pattern iddPattern = Pattern.compile("^(001|^1[1279]{1}[0-9]{3}00)([0-9]{7,17})");
    /**
     * This is the same five-digit prefix without "00", and the rest gets "+86": "17951" +
     * "13800000000" gives "+8613800000000".
     */
    private final static Pattern nationalPattern = Pattern.compile("^(1[1279]{1}[0-9]{3})([0-9]{11,17})");

    private ChinaNumberManipulator() {
    }

    public static ChinaNumberManipulator getInstance() {
        return new ChinaNumberManipulator();
    }

    @Override
    protected Pattern getIddPattern() {
        return iddPattern;
    }

    @Override
    protected Pattern getNationalPattern() {
        return nationalPattern;
    }

    @Override
    public int getCountryCode() {
        return 86;
    }
}
