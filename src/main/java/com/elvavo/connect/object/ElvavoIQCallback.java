package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * Receives IQ results. onIQResultForId also passes the id the result belongs to.
 */
public interface ElvavoIQCallback {
    void onIQResult(ElvavoIQ iq);
    void onIQResultForId(final String id, ElvavoIQ iq);
}
