/*
 * Maps one JSON rate entry into strings, a prefix list and a blocked flag. Each key is read in its
 * own try block, so one bad value is logged and skipped without stopping the rest. Values are
 * assigned only when the key exists, and nothing is reset first, so fields absent from the object
 * keep whatever they held. The destination prefixes are the only nested value: they are collected
 * from an array into a new list, and either of two key spellings is accepted. ChargingRates.load
 * creates one instance for each element of its rates array and calls load on it.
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
public class ChargingRatesInfo implements Serializable {

    private String destinationCountryCode;
    private String name;
    private String packageId;
    private String homeArea;
    private String originArea;
    /**
     * Null until load sees a readable prefix array under either key spelling.
     */
    private List<String> destinationPrefixs;
    /**
     * Fee, rate and unit are kept as the raw strings from the JSON; nothing here parses them as
     * numbers.
     */
    private String connectionFee;
    private String rate;
    private String rateUnit;
    /**
     * Defaults to false when the blocked key is absent or cannot be read as a boolean.
     */
    private boolean blocked;

    public ChargingRatesInfo() {

    }

    public void load(JSONObject data) {

        JSONArray jsonDestinationPrefixes = null;

        if (data == null) {

            return;
        }

        try {

            if (data.has("destinationCountryCode")) {

                destinationCountryCode = data.getString("destinationCountryCode");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("name")) {

                name = data.getString("name");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("packageId")) {

                packageId = data.getString("packageId");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("homeArea")) {

                homeArea = data.getString("homeArea");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("originArea")) {

                originArea = data.getString("originArea");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        // both spellings of the key are accepted
        try {

            // When both keys exist, destinationPrefixes wins. If its value is not an array,
            // getJSONArray throws into the catch below and the other spelling is never tried, so
            // the list is left untouched.
            if (data.has("destinationPrefixes")) {

                jsonDestinationPrefixes = data.getJSONArray("destinationPrefixes");
            } else if (data.has("destinationPrefixs")) {

                jsonDestinationPrefixes = data.getJSONArray("destinationPrefixs");
            }

        } catch (Exception ex) {

            jsonDestinationPrefixes = null;

            Log.e(ex.toString(), ex);
        }

        if (jsonDestinationPrefixes != null) {

            // The list is rebuilt from scratch, so an empty array gives an empty list while an
            // unreadable one keeps the old value.
            destinationPrefixs = new ArrayList<String>();

            for (int index = 0; index < jsonDestinationPrefixes.length(); index++) {

                try {

                    // An element that getString cannot read is logged and left out, so the list
                    // keeps the remaining prefixes in array order.
                    destinationPrefixs.add(jsonDestinationPrefixes.getString(index));

                } catch (Exception ex) {

                    Log.e(ex.toString(), ex);
                }
            }
        }

        try {

            if (data.has("connectionFee")) {

                connectionFee = data.getString("connectionFee");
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

            if (data.has("rateUnit")) {

                rateUnit = data.getString("rateUnit");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }

        try {

            if (data.has("blocked")) {

                // Assigned only on a successful read, so a failed read keeps the earlier flag
                // rather than forcing false.
                blocked = data.getBoolean("blocked");
            }

        } catch (Exception ex) {

            Log.e(ex.toString(), ex);
        }
    }

    public String getDestinationCountryCode() {

        return destinationCountryCode;
    }

    public void setDestinationCountryCode(String destinationCountryCode) {

        this.destinationCountryCode = destinationCountryCode;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getPackageId() {

        return packageId;
    }

    public void setPackageId(String packageId) {

        this.packageId = packageId;
    }

    public String getHomeArea() {

        return homeArea;
    }

    public void setHomeArea(String homeArea) {

        this.homeArea = homeArea;
    }

    public String getOriginArea() {

        return originArea;
    }

    public void setOriginArea(String originArea) {

        this.originArea = originArea;
    }

    public List<String> getDestinationPrefixs() {

        return destinationPrefixs;
    }

    public void setDestinationPrefixs(List<String> destinationPrefixs) {

        this.destinationPrefixs = destinationPrefixs;
    }

    public String getConnectionFee() {

        return connectionFee;
    }

    public void setConnectionFee(String connectionFee) {

        this.connectionFee = connectionFee;
    }

    public String getRate() {

        return rate;
    }

    public void setRate(String rate) {

        this.rate = rate;
    }

    public String getRateUnit() {

        return rateUnit;
    }

    public void setRateUnit(String rateUnit) {

        this.rateUnit = rateUnit;
    }

    public boolean isBlocked() {

        return blocked;
    }

    public void setBlocked(boolean blocked) {

        this.blocked = blocked;
    }
}
