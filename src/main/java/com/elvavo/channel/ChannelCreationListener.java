/*
 * Callbacks for received packets, delivery notices with recipient and date, and errors with a
 * message string.
 */
package com.elvavo.channel;

import com.elvavo.type.ElvavoError;

import java.util.Date;

public interface ChannelCreationListener {

    void onPacketReceived(ChannelPacket packet);

    void onPacketDelivered(ChannelPacket packet, String recipient, Date deliveredDate);

    void onError(ElvavoError error, String s);
}
