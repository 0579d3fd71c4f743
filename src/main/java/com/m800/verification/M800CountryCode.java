/*
 * Holds one country entry filled in by Gson, whose SerializedName keys map JSON fields onto these
 * private fields. compareTo orders entries by display name, so lists of them can be sorted
 * alphabetically.
 */
package com.m800.verification;

import com.google.gson.annotations.SerializedName;

public class M800CountryCode implements Comparable {

    @SerializedName("callCode") private int callCode;
    /**
     * The JSON key for this field is spelled countyCode, so input must use that exact key for the
     * value to be filled.
     */
    @SerializedName("countyCode") private String countryCode;
    @SerializedName("countryOrder") private int countryOrder;
    @SerializedName("name") private String name;
    @SerializedName("sectionIndex") private String sectionIndex;
    @SerializedName("sectionName") private String sectionName;

    @Override
    public int compareTo(Object another) {
        M800CountryCode that = (M800CountryCode) another;
        return this.name.compareTo(that.name);
    }

    public int getCallCode() {
        return callCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getCountryOrder() {
        return countryOrder;
    }

    public String getName() {
        return name;
    }

    public String getSectionIndex() {
        return sectionIndex;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setCallCode(int callCode) {
        this.callCode = callCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryOrder(int countryOrder) {
        this.countryOrder = countryOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSectionIndex(String sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
}
