/*
 * Supplies calling code 852 and an IDD pattern only. With no national pattern, numbers it does not
 * match fall to the inherited "00" rule.
 */
package com.elvavo.elvavo.utils.call;

import java.util.regex.Pattern;

public class HongKongNumberManipulator extends NumberManipulator{
    /**
     * Lists fixed access prefixes plus any four-digit 15xx or 16xx, so "0030" + "81312345678"
     * gives "+81312345678".
     */
    private final static Pattern iddPattern = Pattern.compile("^(001|007|009|0030|0050|0060|0080|0082|0088|16470|1718|1966|1968|1[56][0-9]{2})([0-9]{7,20})");

    private HongKongNumberManipulator() {
    }

    public static HongKongNumberManipulator getInstance() {
        return new HongKongNumberManipulator();
    }

    @Override
    protected Pattern getIddPattern() {
        return iddPattern;
    }

    @Override
    public int getCountryCode() {
        return 852;
    }

    @Override
    protected Pattern getNationalPattern() {
        return null;
    }
}
