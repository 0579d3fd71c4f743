/*
 * Maps one JSON object holding an id, a carrier and a rates array into fields, turning each array
 * element into an ExchangeRatesInfo through its own load call. Keys are read independently and
 * assigned only when present, so a missing or unreadable key leaves that field as it was.
 * GetRatesResponse.load builds these either from a single object or from each entry of an array.
 */
package com.elvavo.management.messages;

import com.elvavo.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ExchangeRates implements Serializable{

    private String id;
    private String carrier;
    private List<ExchangeRatesInfo> rates;

    public ExchangeRates() {

    }

    public void load(JSONObject data) {

        JSONArray jsonRates = null;

        if (data == null) {

            return;
        }

        try {

            if (data.has("id")) {

                id = data.getString("id");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("carrier")) {

                carrier = data.getString("carrier");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("rates")) {

                jsonRates = data.getJSONArray("rates");
            }

        } catch (Exception ex) {

            jsonRates = null;

            Log.e(ex.toString(), ex);
        }

        // A missing or non-array rates value returns here, keeping the previous rates list rather
        // than setting an empty one.
        if (jsonRates == null) {

            return;
        }

        rates = new ArrayList<ExchangeRatesInfo>();

        for (int index = 0; index < jsonRates.length(); index++) {

            try {

                ExchangeRatesInfo exchangeRatesInfoItem = new ExchangeRatesInfo();

                // Elements that are not JSON objects throw before the add and are skipped, so
                // rates can hold fewer entries than the array.
                exchangeRatesInfoItem.load(jsonRates.getJSONObject(index));

                rates.add(exchangeRatesInfoItem);

            } catch (Exception ex) {

                Log.e(ex.toString(), ex);
            }
        }
    }

    public String getId() {

        return id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public String getCarrier() {

        return carrier;
    }

    public void setCarrier(String carrier) {

        this.carrier = carrier;
    }

    public List<ExchangeRatesInfo> getRates() {

        return rates;
    }

    public void setRates(List<ExchangeRatesInfo> rates) {

        this.rates = rates;
    }
}
