/*
 * Maps one JSON object of charging rates into plain fields. load reads each known key on its own,
 * so a missing or unreadable key leaves only that field unchanged. It then turns the rates array
 * into ChargingRatesInfo entries by passing each element to ChargingRatesInfo.load. Fields are
 * assigned only when their key is present, and load clears nothing first, so a second call on the
 * same instance keeps earlier values for keys the new object lacks.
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
public class ChargingRates implements Serializable {

    private String id;
    private String carrier;
    private String startDate;
    private String endDate;
    private String type;
    /**
     * Stays 0 when the currency key is absent or its value cannot be read as an int.
     */
    private int currency;
    private List<ChargingRatesInfo> rates;

    public ChargingRates() {

    }

    public void load(JSONObject data) {

        JSONArray jsonRates = null;

        // Null input is a no-op rather than an error, and every field keeps its current value.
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

            if (data.has("startDate")) {

                startDate = data.getString("startDate");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("endDate")) {

                endDate = data.getString("endDate");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("type")) {

                type = data.getString("type");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("currency")) {

                currency = data.getInt("currency");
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

        // Without a readable rates array, the previous rates list is kept rather than replaced
        // with an empty one; on a new instance that list is null.
        if (jsonRates == null) {

            return;
        }

        // A fresh list replaces any earlier one, so an empty JSON array gives an empty list, not
        // null.
        rates = new ArrayList<ChargingRatesInfo>();

        for (int index = 0; index < jsonRates.length(); index++) {

            try {

                ChargingRatesInfo chargingRatesInfoItem = new ChargingRatesInfo();

                // getJSONObject throws for an element that is not an object, which skips the add
                // below, so the list can be shorter than the array; for example, [{...}, 5, {...}]
                // gives two entries.
                chargingRatesInfoItem.load(jsonRates.getJSONObject(index));

                rates.add(chargingRatesInfoItem);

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

    public String getStartDate() {

        return startDate;
    }

    public void setStartDate(String startDate) {

        this.startDate = startDate;
    }

    public String getEndDate() {

        return endDate;
    }

    public void setEndDate(String endDate) {

        this.endDate = endDate;
    }

    public String getType() {

        return type;
    }

    public void setType(String type) {

        this.type = type;
    }

    public int getCurrency() {

        return currency;
    }

    public void setCurrency(int currency) {

        this.currency = currency;
    }

    public List<ChargingRatesInfo> getRates() {

        return rates;
    }

    public void setRates(List<ChargingRatesInfo> rates) {

        this.rates = rates;
    }
}
