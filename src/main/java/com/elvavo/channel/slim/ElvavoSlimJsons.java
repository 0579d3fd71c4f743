/*
 * Defines a fixed two-way table between short codes and JSON property names. ElvavoSlimXMPPMapImpl
 * uses it to rename the keys of JSON text: jsonKeyToCode shortens keys and codeToJsonKey restores
 * them. Only keys go through this table, and values are never looked up here. The table is filled
 * once in the static initializer, and the reverse direction is taken as its inverse view at the
 * end. Unlike the other tables in this package the class is public, though its fields stay
 * package-private.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public class ElvavoSlimJsons {

    /**
     * Codes and names must each stay unique. HashBiMap throws IllegalArgumentException on a put
     * whose name is already bound to another code, so adding a name twice under different codes
     * fails at class load and is not silently accepted.
     */
    final static BiMap<String, String> codeToJsonKey = HashBiMap.create();
    /**
     * Assigned at the end of the static block as the inverse of codeToJsonKey. Because it is a
     * view, it always agrees with the forward table.
     */
    final static BiMap<String, String> jsonKeyToCode;

    static {
        codeToJsonKey.put("A","@type");
        codeToJsonKey.put("B","accountStatus");
        codeToJsonKey.put("C","additionalInformation");
        codeToJsonKey.put("D","age");
        codeToJsonKey.put("E","allAttributes");
        codeToJsonKey.put("F","allocations");
        codeToJsonKey.put("G","application");
        // Dotted names such as "application.version" are stored whole. translateMap looks up each
        // key as one string, so the dot implies no nesting.
        codeToJsonKey.put("H","application.version");
        codeToJsonKey.put("I","applicationKey");
        codeToJsonKey.put("J","applicationUsers");
        codeToJsonKey.put("K","applyings");
        codeToJsonKey.put("L","attribute");
        codeToJsonKey.put("M","attributes");
        codeToJsonKey.put("N","birthday");
        codeToJsonKey.put("O","capabilites");
        codeToJsonKey.put("P","capsig");
        codeToJsonKey.put("Q","carrierName");
        codeToJsonKey.put("R","carriers");
        codeToJsonKey.put("S","categories");
        codeToJsonKey.put("T","clearPreviousData");
        codeToJsonKey.put("U","consumable");
        codeToJsonKey.put("V","contactsInAddressBook");
        codeToJsonKey.put("W","countryCode");
        codeToJsonKey.put("X","cover");
        codeToJsonKey.put("Y","cpuClock");
        codeToJsonKey.put("Z","credit");
        codeToJsonKey.put("a","creditExpirationTimestamp");
        codeToJsonKey.put("b","creditInfo");
        codeToJsonKey.put("c","creditStatus");
        codeToJsonKey.put("d","currencyCode");
        codeToJsonKey.put("e","currentBalance");
        codeToJsonKey.put("f","description");
        codeToJsonKey.put("g","deviceAttributes");
        codeToJsonKey.put("h","deviceId");
        codeToJsonKey.put("i","deviceInformation");
        codeToJsonKey.put("j","deviceProfile");
        codeToJsonKey.put("k","display");
        codeToJsonKey.put("l","emailAddresses");
        codeToJsonKey.put("m","exchange");
        codeToJsonKey.put("n","expirationTimestamp");
        codeToJsonKey.put("o","expires");
        codeToJsonKey.put("p","featured");
        codeToJsonKey.put("q","featuredorder");
        codeToJsonKey.put("r","female");
        codeToJsonKey.put("s","first");
        codeToJsonKey.put("t","firstName");
        codeToJsonKey.put("u","hardwareIdentifier");
        codeToJsonKey.put("v","homeMCC");
        codeToJsonKey.put("w","homeMNC");
        codeToJsonKey.put("x","host");
        codeToJsonKey.put("y","icon");
        codeToJsonKey.put("z","identifier");
        codeToJsonKey.put("_","image");
        codeToJsonKey.put("\u00c0","integrationMethod");
        codeToJsonKey.put("\u00c1","items");
        codeToJsonKey.put("\u00c2","landRate");
        codeToJsonKey.put("\u00c3","language");
        codeToJsonKey.put("\u00c4","lastName");
        codeToJsonKey.put("\u00c5","male");
        codeToJsonKey.put("\u00c6","max");
        codeToJsonKey.put("\u00c7","middleName");
        codeToJsonKey.put("\u00c8","mobileRate");
        codeToJsonKey.put("\u00c9","name");
        codeToJsonKey.put("\u00ca","networkType");
        codeToJsonKey.put("\u00cb","normalizedPhoneNumber");
        codeToJsonKey.put("\u00cc","osIdentifier");
        codeToJsonKey.put("\u00cd","phoneNumber");
        codeToJsonKey.put("\u00ce","phoneNumbers");
        codeToJsonKey.put("\u00cf","platformIdentifier");
        codeToJsonKey.put("\u00d0","port");
        codeToJsonKey.put("\u00d1","preview");
        codeToJsonKey.put("\u00d2","product");
        codeToJsonKey.put("\u00d3","promoted");
        codeToJsonKey.put("\u00d4","protocol");
        codeToJsonKey.put("\u00d5","provisionalInformation");
        codeToJsonKey.put("\u00d6","publisher");
        codeToJsonKey.put("\u00d8","pushToken");
        codeToJsonKey.put("\u00d9","queryResponses");
        codeToJsonKey.put("\u00da","ramSize");
        codeToJsonKey.put("\u00db","rateTable");
        codeToJsonKey.put("\u00dc","rates");
        codeToJsonKey.put("\u00dd","ratesVersion");
        codeToJsonKey.put("\u00de","reason");
        codeToJsonKey.put("\u00df","recommendations");
        codeToJsonKey.put("\u00e0","requestId");
        codeToJsonKey.put("\u00e1","resolution");
        codeToJsonKey.put("\u00e2","sex");
        codeToJsonKey.put("\u00e3","showcollectionview");
        codeToJsonKey.put("\u00e4","smsRate");
        codeToJsonKey.put("\u00e5","socialId");
        codeToJsonKey.put("\u00e6","socialNetworks");
        codeToJsonKey.put("\u00e7","sticker");
        codeToJsonKey.put("\u00e8","targetProfileQuery");
        codeToJsonKey.put("\u00e9","timezone");
        codeToJsonKey.put("\u00ea","total");
        codeToJsonKey.put("\u00eb","transactionId");
        codeToJsonKey.put("\u00ec","type");
        codeToJsonKey.put("\u00ed","udp");
        codeToJsonKey.put("\u00ee","uid");
        codeToJsonKey.put("\u00ef","uniqueIdentifier");
        codeToJsonKey.put("\u00f0","updatedEntries");
        codeToJsonKey.put("\u00f1","username");
        codeToJsonKey.put("\u00f2","value");
        codeToJsonKey.put("\u00f3","verified");
        codeToJsonKey.put("\u00f4","version");
        codeToJsonKey.put("\u00f5","versionMajor");
        codeToJsonKey.put("\u00f6","versionMinor");
        codeToJsonKey.put("\u00f8","versionPatch");
        codeToJsonKey.put("\u00f9","video");

        // Built after all puts; jsonKeyToCode.get("@type") yields "A".
        jsonKeyToCode = codeToJsonKey.inverse();
    }

}
