/*
 * Supplies calling code 1, an IDD pattern and a national pattern for the inherited
 * toInternationalNumber, which tries IDD first.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class USNumberManipulator extends NumberManipulator {

    /**
     * The prefix is "001" or "011", then 7 to 17 digits: "011" + "81312345678" gives
     * "+81312345678".
     */
    private final static Pattern iddPattern = Pattern.compile("^(001|011)([0-9]{7,17})");
    /**
     * Matches only strings of exactly ten digits.
     */
    private final static Pattern nationalPattern = Pattern.compile("^([0-9]{3})([0-9]{7})");

    private USNumberManipulator() {
    }

    public static USNumberManipulator getInstance() {
        return new USNumberManipulator();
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
        return 1;
    }
}
