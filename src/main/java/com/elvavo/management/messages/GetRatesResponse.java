/*
 * Parses the text of a rate query reply into two etags, a list of ChargingRates and a list of
 * ExchangeRates. Each entry is handed to its class's own load, which in turn builds the Info
 * entries. load must run before the getters return anything but defaults, and it keeps the raw
 * text so getResponseText can return it unchanged. Every key is read in its own try block, so one
 * malformed section is logged and skipped while the others still load. Exchange rates are accepted
 * either as one object or as an array.
 */
package com.elvavo.management.messages;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepClassMembers;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@type", use = JsonTypeInfo.Id.NAME)
@JsonTypeName("GetRatesResponse")
@KeepClassMembers
public class GetRatesResponse extends ElvavoIQ implements Serializable {

    private String chargingRateEtag;
    private String exchangeRateEtag;
    private List<ChargingRates> chargingRates;
    private List<ExchangeRates> exchangeRates;

    /**
     * Holds the raw text passed to load; it is set before parsing, so even text that is not valid
     * JSON is kept.
     */
    private String mJsonData = null;

    public GetRatesResponse() {
    }

    public void load(String jsonData) {

        JSONObject data = null;
        JSONArray jsonChargingRates = null;

        // Null or empty input returns before mJsonData is set, so an earlier response text
        // survives.
        if (TextUtils.isEmpty(jsonData)) {
            return;
        }

        mJsonData = jsonData;

        try {
            data = new JSONObject(jsonData);
        } catch (Exception ex) {
            data = null;
            Log.e(ex.toString(), ex);
        }

        if (data == null) {

            return;
        }

        try {

            if (data.has("chargingRateEtag")) {

                chargingRateEtag = data.getString("chargingRateEtag");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("exchangeRateEtag")) {

                exchangeRateEtag = data.getString("exchangeRateEtag");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("chargingRates")) {

                jsonChargingRates = data.getJSONArray("chargingRates");
            }

        } catch (Exception ex) {

            jsonChargingRates = null;

            Log.e(ex.toString(), ex);
        }

        // Without a readable chargingRates array, the list stays as it was, which is null on a new
        // instance.
        if (jsonChargingRates != null) {

            chargingRates = new ArrayList<>();

            for (int i = 0; i < jsonChargingRates.length(); i++) {

                try {

                    ChargingRates chargingRateItem = new ChargingRates();

                    // A null or non-object element makes getJSONObject throw, so that entry is
                    // logged and left out.
                    chargingRateItem.load(jsonChargingRates.getJSONObject(i));

                    chargingRates.add(chargingRateItem);

                } catch (Exception ex) {

                    Log.e(ex.toString(), ex);
                }
            }
        }

        // exchangeRates may come as a single object or as an array
        try {

            if (data.has("exchangeRates")) {

                // The list is created before the type check, so a value that is neither an object
                // nor an array still leaves an empty list, not null.
                exchangeRates = new ArrayList<>();

                Object exchangeRatesObject = data.get("exchangeRates");

                if (exchangeRatesObject instanceof JSONObject) {

                    JSONObject exchangeRateJsonObject = (JSONObject) exchangeRatesObject;

                    ExchangeRates exchangeRateItem = new ExchangeRates();
                    exchangeRateItem.load(exchangeRateJsonObject);

                    exchangeRates.add(exchangeRateItem);

                } else if (exchangeRatesObject instanceof JSONArray) {

                    JSONArray exchangeRateJSONArray = (JSONArray) exchangeRatesObject;
                    for (int i = 0; i < exchangeRateJSONArray.length(); i++) {

                        try {

                            ExchangeRates exchangeRateItem = new ExchangeRates();

                            // Null array entries are skipped quietly here, while other non-object
                            // entries fail in getJSONObject and are logged.
                            if (!exchangeRateJSONArray.isNull(i)) {

                                exchangeRateItem.load(exchangeRateJSONArray.getJSONObject(i));

                                exchangeRates.add(exchangeRateItem);
                            }

                        } catch (Exception ex) {

                            Log.e(ex.toString(), ex);
                        }
                    }

                } else {

                    Log.e("exchangeRates not found");
                }
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }
    }

    public String getChargingRateEtag() {

        // Returns an empty string instead of null, so this getter never yields a null etag, even
        // before load.
        return !TextUtils.isEmpty(chargingRateEtag) ? chargingRateEtag : "";
    }

    public void setChargingRateEtag(String chargingRateEtag) {

        this.chargingRateEtag = chargingRateEtag;
    }

    public String getExchangeRateEtag() {

        return !TextUtils.isEmpty(exchangeRateEtag) ? exchangeRateEtag : "";
    }

    public void setExchangeRateEtag(String exchangeRateEtag) {

        this.exchangeRateEtag = exchangeRateEtag;
    }

    public List<ChargingRates> getChargingRates() {

        return chargingRates;
    }

    public void setChargingRates(List<ChargingRates> chargingRates) {

        this.chargingRates = chargingRates;
    }

    public List<ExchangeRates> getExchangeRates() {

        return exchangeRates;
    }

    public void setExchangeRates(List<ExchangeRates> exchangeRates) {

        this.exchangeRates = exchangeRates;
    }

    public String getResponseText() {
        // Falls back to an empty string when load was never given text.
        return TextUtils.isEmpty(mJsonData) ? "" : mJsonData;
    }
}
