/*
 * Supplies calling code 81 and an IDD pattern only, so numbers it does not match fall to the
 * inherited "00" rule.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class JapanNumberManipulator extends NumberManipulator {

    /**
     * The prefix is "001" or "010", then 7 to 21 digits: "010" + "85212345678" gives
     * "+85212345678".
     */
    private final static Pattern iddPattern = Pattern.compile("^(001|010)([0-9]{7,21})");

    private JapanNumberManipulator() {
    }

    public static JapanNumberManipulator getInstance() {
        return new JapanNumberManipulator();
    }

    @Override
    protected Pattern getIddPattern() {
        return iddPattern;
    }

    @Override
    public int getCountryCode() {
        return 81;
    }

    @Override
    protected Pattern getNationalPattern() {
        return null;
    }
}
