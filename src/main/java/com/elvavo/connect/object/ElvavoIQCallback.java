package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * Receives IQ results: onIQResultForId a result with the id it belongs to, onIQError an error.
 */
public interface ElvavoIQCallback {
    void onIQError(ElvavoIQ iq);
    void onIQResultForId(final String id, ElvavoIQ iq);
}
