/*
 * One callback that receives each packet along with its id.
 */
package com.elvavo.connect.object;

public interface IElvavoPacketListener {
    void onPacketReceived(final String packetId, final IElvavoPacket packet);
}
