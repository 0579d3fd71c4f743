/*
 * Builds an outgoing empty network element with a category attribute and a numeric type attribute.
 * A caller either sets a Category directly or passes an Android TelephonyManager network type. A
 * static table maps that type to a three-digit code, and the hundreds digit of the code chooses
 * the 2G, 3G or 4G category. setCategory and setNetworkType both write the shared category and
 * code fields, so whichever runs last decides the value of each field it touches. Nothing is
 * parsed from incoming XML.
 */
package com.elvavo.channel.packet.extension;

import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.elvavo.Log;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkExtension extends BaseElvavoExtension {
    /**
     * These defaults serialize as category "unknown" with type 0 when no setter is called.
     */
    private Category category = Category.Unknown;
    private int networkTypeCode = 0;

    /**
     * Android network type code to elvavo network type code map
     */
    private final static SparseIntArray typeCodeMap = new SparseIntArray();

    static {
        // Map Android 2G into elvavo network types
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_GPRS, 201);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_EDGE, 202);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_CDMA, 203);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_1xRTT, 204);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_IDEN, 205);

        // Map Android 3G into elvavo network types
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_UMTS, 301);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_EHRPD, 302);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 303);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 304);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 305);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_HSPA, 306);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_HSUPA, 307);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_HSDPA, 308);
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_HSPAP, 309);

        // Map Android 4G into elvavo network types
        typeCodeMap.put(TelephonyManager.NETWORK_TYPE_LTE, 401);
    }

    public NetworkExtension() {
    }

    @Override
    public CharSequence toXML() {
        // Both values go through the getters, so the -1 handling in getNetworkTypeCode applies;
        // type is always present because String.valueOf never returns null.
        return new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .optAttribute("category", getCategory().getName())
                .optAttribute("type", String.valueOf(getNetworkTypeCode()))
                .closeEmptyElement();
    }

    public void setCategory(Category category) {
        this.category = category;
        // The 2G, 3G and 4G categories carry -1, so choosing them leaves the current code alone;
        // wifi, ethernet and unknown overwrite it with 10, 1 and 0.
        if(category.getNetworkTypeCode() >= 0) {
            this.networkTypeCode = category.getNetworkTypeCode();
        }
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Provides an network type code from upper level networks such as GPRS, EDGE etc.
     *
     * @param networkType Android API supplied network type
     */
    public void setNetworkType(int networkType) {
        // Store given network type code into ELVAVO track
        networkTypeCode = typeCodeMap.get(networkType);

        // Determine the category from the converted code
        // - 4G: from 400, 4xx
        // - 3G: from 300, 3xx
        // - 2G: from 200, 2xx
        switch (networkTypeCode / 100) {
            case 4:
                this.category = Category.Network4G;
                break;
            // Example: NETWORK_TYPE_HSDPA maps to 308, and 308 / 100 is 3, so the category becomes
            // Network3G.
            case 3:
                this.category = Category.Network3G;
                break;
            case 2:
                this.category = Category.Network2G;
                break;
            // An Android type missing from the table comes back from SparseIntArray.get as 0, so
            // the code becomes 0, only an error is logged, and the category keeps its previous
            // value.
            default:
                Log.error("Unknown category for android network type code : " + networkType + " converted--> " + networkTypeCode);
        }
    }

    /**
     * A code of -1 is logged, stored as 0 in the field and returned as 0, so later calls return 0
     * without logging.
     */
    public int getNetworkTypeCode() {
        if (networkTypeCode == -1) {
            Log.wtf("For 2/3/4G category a network type must be provided!!");
            networkTypeCode = 0;
        }
        return networkTypeCode;
    }

    /**
     * Empty because instances are only built in code and serialized.
     */
    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Not using this method.
    }

    @Override
    public String getElementName() {
        return "network";
    }

    @Override
    public String getNamespace() {
        return "";
    }

    /**
     * Each constant pairs the text for the category attribute with a default type code. -1 marks
     * the mobile categories, whose code has to come from setNetworkType.
     */
    public enum Category {
        Network2G("", -1), Network3G("", -1), Network4G("", -1), NetworkWifi("wifi", 10), NetworkEthernet("ethernet", 1), Unknown("unknown", 0);

        private final String mName;
        private final int mNetworkTypeCode;

        Category(String name, int networkTypeCode) {
            mName = name;
            mNetworkTypeCode = networkTypeCode;
        }

        public String getName() {
            return mName;
        }

        public int getNetworkTypeCode() {
            return mNetworkTypeCode;
        }
    }
}
