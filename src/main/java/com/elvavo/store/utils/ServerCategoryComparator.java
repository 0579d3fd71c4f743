package com.elvavo.store.utils;

import com.elvavo.channel.packet.store.dto.ServerCategory;

import java.util.Comparator;

public class ServerCategoryComparator implements Comparator<ServerCategory> {

    @Override
    public int compare(ServerCategory arg0, ServerCategory arg1) {
        return compareCategories(arg0, arg1);
    }

    /**
     * Nulls sort first, then ascending display value, with ties ordered by identifier. When the
     * first identifier is null, a tie falls through and returns 0, so the pair counts as equal.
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
                return arg0.getIdentifier().compareTo(arg1.getIdentifier());
            }
        }

        return result;
    }
}
