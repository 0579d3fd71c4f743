/*
 * Combines the call and group-control filters over one shared cache store and reports a match when
 * any of them matches.
 */
package com.elvavo.chat.message.filter;

import android.support.v4.util.ArraySet;

import com.elvavo.chat.message.ElvavoMessage;

import java.util.Set;

public class ElvavoMessageFilter implements MessageFilter {

    private final Set<MessageFilter> filters = new ArraySet<>();

    public ElvavoMessageFilter() {
        MessageCacheStore store = new MessageCacheStore();

        filters.add(new CallMessageFilter(store));
        filters.add(new GroupControlMessageFilter(store));
    }

    @Override
    public boolean accept(ElvavoMessage msg) {
        // The loop stops at the first filter that returns true, so any filter after it neither
        // checks nor records this message.
        for (MessageFilter messageFilter : filters) {
            if (messageFilter.accept(msg)) {
                return true;
            }
        }
        return false;
    }
}
