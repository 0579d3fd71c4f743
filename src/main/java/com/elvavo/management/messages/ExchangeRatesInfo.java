/*
 * Copies one JSON exchange rate entry into two currency codes, a rate string, a precision and two
 * display format strings. Each key is read in its own try block and assigned only when it is
 * present and readable. Any failure is logged and leaves that field at its prior value, which is 0
 * or null on a new instance. ExchangeRates.load creates one instance for each element of its rates
 * array.
 */
package com.elvavo.management.messages;

import com.elvavo.Log;

import java.io.Serializable;

import org.json.JSONObject;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ExchangeRatesInfo implements Serializable {

    /**
     * Currency codes are ints, like ChargingRates.currency, and stay 0 when the key is missing.
     */
    private int fromCurrency;
    private int toCurrency;
    /**
     * Kept as the raw JSON string; nothing here parses it or applies precision to it.
     */
    private String rate;
    /**
     * Stays 0 when absent, the same value a real zero from the JSON would give, so the two cases
     * cannot be told apart after load.
     */
    private int precision;
    private String displayFormatInDollar;
    private String displayFormatInCent;

    public ExchangeRatesInfo() {

    }

    public void load(JSONObject data) {

        if (data == null) {

            return;
        }

        try {

            if (data.has("fromCurrency")) {

                fromCurrency = data.getInt("fromCurrency");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("toCurrency")) {

                toCurrency = data.getInt("toCurrency");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("rate")) {

                rate = data.getString("rate");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("precision")) {

                precision = data.getInt("precision");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("displayFormatInDollar")) {

                displayFormatInDollar = data.getString("displayFormatInDollar");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("displayFormatInCent")) {

                displayFormatInCent = data.getString("displayFormatInCent");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }
    }

    public int getFromCurrency() {

        return fromCurrency;
    }

    public void setFromCurrency(int fromCurrency) {

        this.fromCurrency = fromCurrency;
    }

    public int getToCurrency() {

        return toCurrency;
    }

    public void setToCurrency(int toCurrency) {

        this.toCurrency = toCurrency;
    }

    public String getRate() {

        return rate;
    }

    public void setRate(String rate) {

        this.rate = rate;
    }

    public int getPrecision() {

        return precision;
    }

    public void setPrecision(int precision) {

        this.precision = precision;
    }

    public String getDisplayFormatInDollar() {

        return displayFormatInDollar;
    }

    public void setDisplayFormatInDollar(String displayFormatInDollar) {

        this.displayFormatInDollar = displayFormatInDollar;
    }

    public String getDisplayFormatInCent() {

        return displayFormatInCent;
    }

    public void setDisplayFormatInCent(String displayFormatInCents) {

        displayFormatInCent = displayFormatInCents;
    }
}
