/*
 * Supplies calling code 66 and an IDD pattern only, so just the IDD and "00" steps apply.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class ThailandNumberManipulator extends NumberManipulator {

    /**
     * "001" is followed by 7 to 21 digits: "001" + "85212345678" gives "+85212345678".
     */
    private final static Pattern iddPattern = Pattern.compile("^(001)([0-9]{7,21})");

    private ThailandNumberManipulator() {
    }

    public static ThailandNumberManipulator getInstance() {
        return new ThailandNumberManipulator();
    }

    @Override
    protected Pattern getIddPattern() {
        return iddPattern;
    }

    @Override
    public int getCountryCode() {
        return 66;
    }

    @Override
    protected Pattern getNationalPattern() {
        return null;
    }
}
