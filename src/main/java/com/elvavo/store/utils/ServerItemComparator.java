package com.elvavo.store.utils;

import com.elvavo.channel.packet.store.dto.ServerItem;

import java.util.Comparator;

public class ServerItemComparator implements Comparator<ServerItem> {

    @Override
    public int compare(ServerItem arg0, ServerItem arg1) {
        return compareItems(arg0, arg1);
    }

    /**
     * Nulls sort first, then ascending display value, with ties ordered by identifier. A tie where
     * either identifier is null returns 0.
     */
    public int compareItems(ServerItem arg0, ServerItem arg1) {
        if (arg0 == null) {
            return (arg1 == null) ? 0 : -1;
        }

        if (arg1 == null) {
            return 1;
        }

        int result = arg0.getDisplay() - arg1.getDisplay();
        if (result == 0) {
            if (arg0.getIdentifier() != null && arg1.getIdentifier() != null)
                return arg0.getIdentifier().compareTo(arg1.getIdentifier());
        }

        return result;
    }
}
