/*
 * Maps server category identifiers to tab Types, falling back to OTHERS when nothing matches.
 */
package com.elvavo.elvavo.store.fragment;

import com.elvavo.channel.packet.store.dto.ServerItem;

import java.util.Set;

public class StorefrontUtils {
    /**
     * Walks the Types in declaration order, skipping FEATURE, and returns the first one that any
     * of the item's categories names. An item in {"animation", "sticker"} yields STICKER because
     * STICKER is declared first. A null item or no match gives OTHERS.
     */
    public static StorefrontTabObject.Type getTabType(ServerItem item) {
        if (item == null) {
            return StorefrontTabObject.Type.OTHERS;
        }

        Set<String> identifiers = item.getCategories();
        String[] stringArray = new String[identifiers.size()];
        identifiers.toArray(stringArray);

        for (StorefrontTabObject.Type type : StorefrontTabObject.Type.values()) {
            if (type != StorefrontTabObject.Type.FEATURE) {
                for (String i : stringArray) {
                    if (type.toString().equalsIgnoreCase(i)) {
                        return type;
                    }
                }
            }
        }

        return StorefrontTabObject.Type.OTHERS;
    }

    public static StorefrontTabObject.Type fromIdentifier(String identifier) {
        for (StorefrontTabObject.Type type : StorefrontTabObject.Type.values()) {
            if (type.toString().equalsIgnoreCase(identifier)) {
                return type;
            }
        }
        return StorefrontTabObject.Type.OTHERS;
    }
}
