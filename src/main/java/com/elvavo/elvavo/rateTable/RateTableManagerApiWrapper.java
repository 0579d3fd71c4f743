/*
 * Instance-method front for static RateTableManager calls: each method passes its arguments
 * straight to one manager method and returns that result unchanged, so callers can reach the rate
 * table through an object.
 */
package com.elvavo.elvavo.rateTable;

import android.content.Context;

import com.elvavo.utils.RateTableManager;

public class RateTableManagerApiWrapper {

    public RateTableManagerApiWrapper() {
    }

    public float[] getChargingRates(String countryCode, RateTableManager.ChargingRateType rateType) {
        return RateTableManager.getRateValues(countryCode, rateType);
    }

    public String[] formatAmount(Context context, float amount) {
        return RateTableManager.formatCreditAmounts(context, amount);
    }

    public String[] getRateDescriptions(Context context, String countryCode, RateTableManager.ChargingRateType rateType) {
        return RateTableManager.getRateDisplays(context, countryCode, rateType);
    }

    /**
     * The same formatting RateTableAdapter applies to every display after the first.
     */
    public String normalizeRateText(String value) {
        return RateTableManager.formatApproximate(value);
    }

}
