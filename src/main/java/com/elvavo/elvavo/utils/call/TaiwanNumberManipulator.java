/*
 * Supplies calling code 886 and an IDD pattern only, with no national step.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class TaiwanNumberManipulator extends NumberManipulator {

    /**
     * Any three-digit prefix of "00" plus one digit counts: "002" + "81312345678" gives
     * "+81312345678".
     */
    private final static Pattern iddPattern = Pattern.compile("^(00[0-9])([0-9]{7,21})");

    private TaiwanNumberManipulator() {
    }

    public static TaiwanNumberManipulator getInstance() {
        return new TaiwanNumberManipulator();
    }

    @Override
    protected Pattern getIddPattern() {
        return iddPattern;
    }

    @Override
    public int getCountryCode() {
        return 886;
    }

    @Override
    protected Pattern getNationalPattern() {
        return null;
    }
}
