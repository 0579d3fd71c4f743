/*
 * Prices a call by fetching the number's off-net call rate values from RateTableManager. Those
 * values are then charged over the given duration to give the result.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800RateManager;
import com.elvavo.utils.RateTableManager;

public class M800RateManagerImpl implements IM800RateManager {

    @Override
    public float getRate(String number, long duration) {
        float[] rateArray = RateTableManager.getRateValues(number, RateTableManager.ChargingRateType.OFFNET_CALL);
        return RateTableManager.calculateChargeFromArray(rateArray, duration);
    }
}
