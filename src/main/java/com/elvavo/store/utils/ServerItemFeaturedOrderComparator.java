/*
 * Orders store items by the integer in their "featuredorder" attribute. Null items come first,
 * then items with an order in ascending value, then items that have no order.
 */
package com.elvavo.store.utils;

import com.elvavo.channel.packet.store.dto.ServerItem;

import java.util.Comparator;
import java.util.Map;

public class ServerItemFeaturedOrderComparator implements Comparator<ServerItem> {

    @Override
    public int compare(ServerItem arg0, ServerItem arg1) {
        return compareFeaturedOrder(arg0, arg1);
    }

    public int compareFeaturedOrder(ServerItem arg0, ServerItem arg1) {
        if (arg1 == null) {
            return arg0 == null ? 0 : 1;
        }

        if (arg0 == null) {
            return -1;
        }

        Map<String, String> secondAttributes = arg1.getAttributes();
        Map<String, String> firstAttributes = arg0.getAttributes();

        String secondFeaturedOrder = null;
        String firstFeaturedOrder = null;
        // Both attribute maps must be present. If either is null, neither order is read and the
        // pair falls through to the no-order branch.
        if (secondAttributes != null && firstAttributes != null) {
            secondFeaturedOrder = secondAttributes.get("featuredorder");
            firstFeaturedOrder = firstAttributes.get("featuredorder");
        }

        if (firstFeaturedOrder == null) {
            return (secondFeaturedOrder == null) ? 0 : 1;
        }

        if (secondFeaturedOrder == null) {
            return -1;
        }

        // Orders are parsed as decimal integers, so "3" against "10" gives -7 rather than string
        // order; a non-numeric value throws NumberFormatException.
        return (Integer.valueOf(firstFeaturedOrder) - Integer.valueOf(secondFeaturedOrder));
    }

}
