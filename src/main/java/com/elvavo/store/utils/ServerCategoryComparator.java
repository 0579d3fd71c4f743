package com.elvavo.store.utils;

import com.elvavo.channel.packet.store.dto.ServerCategory;

import java.util.Comparator;

public class ServerCategoryComparator implements Comparator<ServerCategory> {

    @Override
    public int compare(ServerCategory arg0, ServerCategory arg1) {
        return compareCategories(arg0, arg1);
    }

    /**
     * Nulls sort first, then ascending display value, with ties ordered by identifier. A null
     * identifier orders before a non-null one, and two null identifiers count as equal.
     */
    public int compareCategories(ServerCategory arg0, ServerCategory arg1) {
        if (arg0 == null) {
            return (arg1 == null) ? 0 : -1;
        }

        if (arg1 == null) {
            return 1;
        }

        int result = arg0.getDisplay() - arg1.getDisplay();
        if (result == 0) {
            if (arg0.getIdentifier() != null) {
                return (arg1.getIdentifier() == null) ? 1 : arg0.getIdentifier().compareTo(arg1.getIdentifier());
            }
            if (arg1.getIdentifier() != null) {
                return -1;
            }
        }

        return result;
    }
}
