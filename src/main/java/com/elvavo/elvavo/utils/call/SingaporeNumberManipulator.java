/*
 * Supplies calling code 65 and an IDD pattern only, so getNationalPattern returning null skips the
 * national step.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class SingaporeNumberManipulator extends NumberManipulator {

    /**
     * Only "001" is stripped here, while "0085212345678" still becomes "+85212345678" through the
     * inherited "00" rule.
     */
    private final static Pattern iddPattern = Pattern.compile("^(001)([0-9]{7,21})");

    private SingaporeNumberManipulator() {
    }

    public static SingaporeNumberManipulator getInstance() {
        return new SingaporeNumberManipulator();
    }

    @Override
    protected Pattern getIddPattern() {
        return iddPattern;
    }

    @Override
    public int getCountryCode() {
        return 65;
    }

    @Override
    protected Pattern getNationalPattern() {
        return null;
    }
}
