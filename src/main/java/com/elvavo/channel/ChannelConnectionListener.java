/*
 * Callbacks for connection events: connected, disconnected, failed, closed on error and reconnect
 * attempts.
 */
package com.elvavo.channel;

public interface ChannelConnectionListener {
    public void onDisconnected();
    public void onConnected();
    public void onConnectionFailed(Exception exception);
    public void onConnectionClosedOnError(Exception exception);
    public void onReconnecting(int id);

}
