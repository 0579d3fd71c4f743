package com.elvavo.store;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.StoreResponse;

/**
 * 所有需要與 Elvavo server 互動的 method 都會利用這個 callback 回傳結果。
 *
 * Callback used by all store requests to Elvavo server.
 *
 * @param <T> response content
 */
interface IElvavoStorefrontIQCallback<T extends StoreResponse> {

    /**
     * Gets the reply body parsed into T.
     */
    void onResponse(T response);

    /**
     * Gets the raw IQ when the reply was not a ElvavoResponse or was not tied to a request id.
     */
    void onError(ElvavoIQ iq);

}
