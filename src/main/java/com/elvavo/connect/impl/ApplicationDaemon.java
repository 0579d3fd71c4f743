/*
 * Tracks whether the app is in the foreground and drops the server connection some time after it
 * goes to the background, unless something needs the connection kept. onPause calls
 * scheduleDisconnect, which posts an offline presence at once and a delayed disconnect. onResume
 * cancels both tasks, reconnects and sends a default presence. The lifecycle methods act only on a
 * real change of inForeground, so repeated calls are ignored. Keep-alive reasons and the absence
 * of every push token both block the disconnect, and dispose stops every later call and any task
 * that has not yet run.
 */
package com.elvavo.connect.impl;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationDaemon {
    private final static String logTag = ApplicationDaemon.class.getSimpleName();

    private final ElvavoConnectImpl connect;
    /**
     * Checked by onResume, onPause and both tasks. Nothing in this class sets it back to false.
     */
    private AtomicBoolean disposed;

    /**
     * Named reasons that block a scheduled disconnect. As a set, adding the same reason twice
     * still needs only one removal to clear it. The copy-on-write set lets callers on different
     * threads add or remove reasons without a lock.
     */
    private Set<String> keepAliveReasons;
    /**
     * Starts true, so the first onPause is the first transition that schedules anything.
     */
    private AtomicBoolean inForeground;

    /**
     * The same two instances are always posted and cancelled, so cancelScheduledTasks can withdraw
     * exactly what scheduleDisconnect posted.
     */
    private Runnable disconnectTask = new DisconnectTask(this);
    private Runnable notifyOfflineTask = new NotifyOfflineTask(this);

    ApplicationDaemon(ElvavoConnectImpl connect) {
        this.connect = connect;
        this.disposed = new AtomicBoolean(false);
        this.keepAliveReasons = new CopyOnWriteArraySet<>();
        this.inForeground = new AtomicBoolean(true);
    }

    void onResume() {
        if (disposed.get()) {
            Log.d(logTag, "ApplicationDaemon has been disposed.");
            return;
        }

        Log.i(logTag, "Application onResume");

        // The compare-and-set runs the resume work only on a background-to-foreground change. A
        // second onResume finds true and does nothing.
        if (inForeground.compareAndSet(false, true)) {
            cancelScheduledTasks();
            // Removes only this daemon's own reason. Reasons added by other callers under other
            // names stay in place.
            setKeepAlive(false);
            reconnectNow();

            final ElvavoPresence presence = new ElvavoPresence();
            connect.sendPresence(presence);
        }
    }

    void onPause() {
        if (disposed.get()) {
            Log.d(logTag, "ApplicationDaemon has been disposed.");
            return;
        }

        Log.i(logTag, "Application onPause");

        //App is running in background. Schedule a task to disconnect
        //only when the app doesn't go back to foreground.
        if (inForeground.compareAndSet(true, false)) {
            // Runs only on a foreground-to-background change, so repeated onPause calls never post
            // the tasks twice.
            scheduleDisconnect();
        }
    }

    public boolean isInForeground() {
        return inForeground.get();
    }

    /**
     * Does nothing when not connected, when back in the foreground, or when shouldKeepAlive returns
     * true.
     */
    void scheduleDisconnect() {
        // With no connection there is nothing to drop, and no offline presence is sent either.
        if (!connect.isConnected()) {
            return;
        }

        if (!isInForeground()) {
            Log.i(logTag, "Try to schedule disconnection...");
            if (!shouldKeepAlive()) {
                // Clears any earlier pair first, so a second schedule restarts the countdown
                // instead of leaving two disconnects pending.
                cancelScheduledTasks();

                //Notify server app goes offline.
                ElvavoServiceExecutor.post(notifyOfflineTask);

                //Disconnect after the keep-alive interval.
                int timeout = connect.getConfiguration().getKeepAliveInterval();
                Log.d(logTag, "Disconnect in " + timeout + " seconds...");
                // The interval is in seconds and the executor takes milliseconds. For example, an
                // interval of 30 posts the disconnect for 30000 ms later.
                ElvavoServiceExecutor.postDelayed(disconnectTask, (timeout * 1000));
            } else {
                Log.i(logTag, "Need to keep alive, do not disconnect!");
            }
        } else {
            Log.i(logTag, "App is back to foreground, do not disconnect!");
        }
    }

    void dispose() {
        // Only sets the flag. Tasks already posted still run, but each one returns early when it
        // sees the flag.
        disposed.set(true);
    }

    void setKeepAlive(boolean value) {
        setKeepAliveReason(value, ApplicationDaemon.class.getName());
    }

    /**
     * Adding a reason cancels any pending disconnect and offline notice. Removing a reason does
     * not reschedule them; that happens only on the next scheduleDisconnect.
     */
    void setKeepAliveReason(boolean value, String reason) {
        if (value) {
            keepAliveReasons.add(reason);
        } else {
            keepAliveReasons.remove(reason);
        }

        if (value) {
            cancelScheduledTasks();
        }
    }

    private boolean hasKeepAliveReasons() {
        return !keepAliveReasons.isEmpty();
    }

    /**
     * True if any reason is held. Otherwise it is true only when all six stored push tokens are
     * empty, because TextUtils.isEmpty treats both null and "" as empty. A single registered token
     * of any kind allows the disconnect.
     */
    public boolean shouldKeepAlive() {
        //Should keep alive if there're reasons to do so
        if (hasKeepAliveReasons()) {
            return true;
        }

        //No push token has been registered.
        boolean result = TextUtils.isEmpty(ElvavoDatabase.System.gcmPushToken.getString()) &&
                TextUtils.isEmpty(ElvavoDatabase.System.fcmPushToken.getString()) &&
                TextUtils.isEmpty(ElvavoDatabase.System.jpushToken.getString()) &&
                TextUtils.isEmpty(ElvavoDatabase.System.mqttPushToken.getString()) &&
                TextUtils.isEmpty(ElvavoDatabase.System.huaweiPushToken.getString()) &&
                TextUtils.isEmpty(ElvavoDatabase.System.xiaomiPushToken.getString());

        if (result)
            Log.i(logTag, "No push token, keep connected!");

        return result;
    }

    private void cancelScheduledTasks() {
        ElvavoServiceExecutor.cancelPending(disconnectTask);
        ElvavoServiceExecutor.cancelPending(notifyOfflineTask);
    }

    private void reconnectNow() {
        connect.reconnect(false);
    }

    /*
     * Nested classes
     */
    private static class DisconnectTask implements Runnable {
        /**
         * A weak reference, so a task still waiting in the executor does not keep the daemon
         * reachable. If it has been collected, the task does nothing.
         */
        private final WeakReference<ApplicationDaemon> daemonRef;

        private DisconnectTask(ApplicationDaemon daemon) {
            daemonRef = new WeakReference<>(daemon);
        }

        @Override
        public void run() {
            try {
                ApplicationDaemon daemon = daemonRef.get();
                if (daemon == null || daemon.disposed.get()) {
                    Log.i(logTag, "ApplicationDaemon has been released.");
                    return;
                }

                Log.i(logTag, "App in background after timeout, no need to keep connection");
                // The connection may already have gone during the delay, so it is checked again
                // before disconnecting. Any exception is caught and logged below, so it does not
                // reach the executor.
                if (daemon.connect.isConnected())
                    daemon.connect.disconnectAsync();
                else
                    Log.i(logTag, "Disconnected already.");
            } catch (Exception e) {
                Log.d(logTag, "Failed to disconnect!", e);
            }
        }
    }

    private static class NotifyOfflineTask implements Runnable {
        private final WeakReference<ApplicationDaemon> daemonRef;

        private NotifyOfflineTask(ApplicationDaemon daemon) {
            daemonRef = new WeakReference<>(daemon);
        }

        @Override
        public void run() {
            ApplicationDaemon daemon = daemonRef.get();
            if (daemon == null || daemon.disposed.get()) {
                Log.i(logTag, "ApplicationDaemon has been released.");
                return;
            }

            // Tells the server the user is unavailable before the delayed disconnect runs. Unlike
            // DisconnectTask, an exception here is not caught.
            ElvavoPresence presence = new ElvavoPresence(ElvavoPresence.Type.unavailable);
            daemon.connect.sendPresence(presence);
        }
    }
}
