package com.elvavo.connect.listener;

import com.elvavo.channel.packet.ElvavoPresence;

/**
 * Receives presence updates carried as ElvavoPresence packets.
 */
public interface IElvavoPresenceListener {
    void onPresenceChanged(final ElvavoPresence presence);
}
