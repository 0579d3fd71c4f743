package com.m800.sdk.rate;

/**
 * The only implementation shown uses the off-net call rate table.
 */
public interface IM800RateManager {

    /**
     * Returns the rate for the given number and duration.
     */
    float getRate(String number, long duration);
}
