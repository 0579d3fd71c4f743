/*
 * Drives automatic reconnection of the connection's channel on one background thread. reconnect2
 * and forceReconnection2 submit a ReconnectingRunnable only when none is pending or running,
 * guarded by the reconnecting flag. The runnable retries startConnecting while
 * isReconnectionAllowed holds, waits with a growing delay, and tells connection listeners each
 * second of the countdown and each failure. cancelReconnection stops it through the cancelled flag
 * and shuts the executor down.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ChannelConnectionListener;
import com.elvavo.channel.ElvavoChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReconnectionManager {

    private final static String logTag = "ReconnectionManager";

    private final ElvavoConnectImpl connection;
    private final ExecutorService executor;
    /**
     * cancelled is one-way, since nothing in this class resets it. reconnecting stays true from
     * submission until run returns, so at most one loop is queued or running.
     */
    private final AtomicBoolean cancelled;
    private final AtomicBoolean reconnecting;

    ReconnectionManager(ElvavoConnectImpl connection) {
        this.connection = connection;
        executor = Executors.newSingleThreadExecutor();
        cancelled = new AtomicBoolean(false);
        reconnecting = new AtomicBoolean(false);
    }

    void reconnect2() {
        scheduleReconnect();
    }

    /**
     * Forcing only skips the foreground and keep-alive test in isReconnectionAllowed; the cancel,
     * channel, network, connected and username checks still apply. If a loop is already running
     * the request is dropped, and that loop keeps its own force value.
     */
    void forceReconnection2() {
        Log.debug(logTag, "forceReconnection()");
        startReconnecting(true);
    }

    /**
     * The flag is set first so the running loop throws at its next countdown second. shutdown does
     * not interrupt the task; it lets the task end on its own.
     */
    void cancelReconnection() {
        Log.debug(logTag, "Cancel reconnection..");
        cancelled.set(true);
        executor.shutdown();
    }

    /**
     * Checks run in order, and the first failing one logs and denies. An exception in any check
     * also denies, which ends the loop.
     */
    private boolean isReconnectionAllowed(ElvavoChannel channel, boolean force) {
        boolean isAllowed = false;
        try {
            if (cancelled.get()) {
                Log.warn(logTag, "NOT ALLOWED! RECONNECTION MANAGER IS CANCELLED");
            } else if (connection.getChannel() == null) {
                Log.warn(logTag, "NOT ALLOWED! CHANNEL IS NULL");
            } else if (!isNetworkAvailable(connection.getContext())) {
                Log.warn(logTag, "NOT ALLOWED! NETWORK IS NOT AVAILABLE");
            } else if (channel.isConnected2()) {
                Log.info(logTag, "NOT ALLOWED! ALREADY CONNECTED");
            } else if (TextUtils.isEmpty(channel.getConfiguration().getUserName())) {
                Log.debug(logTag, "NOT ALLOWED! USERNAME IS NULL OR EMPTY");
            } else if (force || connection.getDaemon().isInForeground() || connection.getDaemon().shouldKeepAlive()) {
                isAllowed = true;
                Log.debug(logTag, "ALLOWED TO RECONNECT..." + "is Channel connected: " + channel.isConnected2());
            } else {
                Log.warn(logTag, "NOT ALLOWED! APPLICATION IS IN BACKGROUND AND GCM ENABLED");
            }
        } catch (Exception e) {
            Log.error(logTag, "isAllowedReconnection failed:", e);
        }

        return isAllowed;
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
           (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Requires an active network in the CONNECTED state; getActiveNetworkInfo returns null
        // when there is none.
        return info != null && NetworkInfo.State.CONNECTED == info.getState();
    }

    private void scheduleReconnect() {
        startReconnecting(false);
    }

    private void startReconnecting(boolean force) {
        // Only the caller that flips false to true submits a task.
        if (reconnecting.compareAndSet(false, true)) {
            executor.submit(new ReconnectingRunnable(force));
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyReconnectionFailed(Exception reason) {
        ElvavoChannel channel = connection.getChannel();
        if (null != channel) {
            for (ChannelConnectionListener listener : channel.getConnectionListeners()) {
                try {
                    listener.onConnectionClosedOnError(reason);
                } catch (Exception e) {
                    Log.error(logTag, "notifyReconnectionFailed:", e);
                }
            }
        }
    }

    private void notifyReconnectingIn(int seconds) {
        Log.debug(logTag, "Channel is going to reconnect in " + seconds + " seconds.");
        if (connection.getChannel() != null) {
            for (ChannelConnectionListener listener : connection.getChannel().getConnectionListeners()) {
                try {
                    listener.onReconnecting(seconds);
                } catch (Exception e) {
                    Log.error(logTag, "notify Attempt To Reconnect In" + seconds, e);
                }
            }
        }
    }

    private class ReconnectingRunnable implements Runnable {

        private final boolean force;

        ReconnectingRunnable(boolean force) {
            super();
            this.force = force;
        }

        @Override
        public void run() {
            try {
                reconnectLoop();
            } catch (Exception e) {
                Log.error(logTag, "ReconnectionRunnable reconnect() failed due to exception:", e);
            }
            // Reached after an exception too, because errors from reconnectLoop are caught above,
            // so a later call can start a new loop.
            reconnecting.set(false);
        }

        /**
         * Starting at 1 second, the wait grows on attempts 5, 10 and 15 to 5, 10 and 15 seconds.
         * It then stays at 15 because the attempt counter stops once the wait reaches 15.
         */
        private void reconnectLoop() throws InterruptedException {
            ElvavoChannel channel = connection.getChannel();

            int reconnectInSecs = 1;
            int connectAttempts = 0;

            Log.debug(logTag, "Initial reconnection wait in secs: " +
                              reconnectInSecs);

            // The first check uses the channel captured above. Each pass then reloads it from the
            // connection, so a replaced channel is picked up.
            while (isReconnectionAllowed(channel, force)) {
                channel = connection.getChannel();
                if (null != channel) {
                    if (channel.isConnected2()) {
                        Log.debug(logTag, "Already has channel connection, stop reconnection task now!");
                        break;
                    }
                    Log.warn(logTag, "Attempt to reconnect now by " + this);
                    try {
                        // A failed attempt is reported to listeners through
                        // onConnectionClosedOnError, and the loop goes on.
                        channel.startConnecting();
                    } catch (Exception e) {
                        Log.error(logTag, "Failed to reconnect", e);
                        notifyReconnectionFailed(e);
                    }
                }

                if (reconnectInSecs < 15) {
                    connectAttempts++;
                    if (connectAttempts >= 5) {
                        // After every five attempts the wait grows: 1, 5, 10, then 15 seconds.
                        reconnectInSecs +=
                                reconnectInSecs == 1 ? 4 : 5;

                        if (reconnectInSecs > 15) {
                            reconnectInSecs = 15;
                        }
                        connectAttempts = 0;
                    }
                }

                Log.debug(logTag, "Reconnect wait in secs: " +
                                  reconnectInSecs);

                // Counts down one second at a time and tells listeners the seconds left, for
                // example 5, 4, 3, 2, 1. Cancellation throws out of the loop, which skips the
                // cleanup at the end. If the channel connects, i becomes 0, listeners get 0 after
                // one more second of sleep, and the while check then ends the loop.
                for (int i = reconnectInSecs; i > 0; i--) {
                    if (cancelled.get()) {
                        throw new InterruptedException("Reconnection task is cancelled");
                    } else if (channel != null && channel.isConnected2()) {
                        //Already has connection means restore connection is finished.
                        i = 0;
                    }
                    notifyReconnectingIn(i);
                    Thread.sleep(1000);
                }
            }

            Log.warn(logTag, "Reconnection finished! result:" + (channel == null ? null : channel.isConnected2()) + ", reconnection task will stop now");
            // Runs whether or not the channel reconnected, but not after cancellation: keep-alive
            // is cleared and the daemon is asked to schedule a disconnect.
            connection.setKeepAlive(false);
            connection.getDaemon().scheduleDisconnect();
        }
    }

}
