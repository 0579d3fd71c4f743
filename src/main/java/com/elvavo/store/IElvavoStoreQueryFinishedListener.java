/*
 * Receives either a query's result or the IQ packet of the failed query.
 */
package com.elvavo.store;

import com.elvavo.channel.packet.ElvavoIQ;

public interface IElvavoStoreQueryFinishedListener<T> {
    void onQueryFinished(T result);
    void onQueryFailed(ElvavoIQ iq);
}
