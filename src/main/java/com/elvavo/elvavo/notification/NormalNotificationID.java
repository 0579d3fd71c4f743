/*
 * Fixed integer IDs for the app's notifications, read through ID when posting and cancelling and
 * as pending intent request codes.
 */
package com.elvavo.elvavo.notification;

public enum NormalNotificationID {

    MISSED_CALL_NOTIFICATION_ID(11001),

    MISSED_CALL_NOTIFICATION_FREE_CALL_ID(11002),

    MISSED_CALL_NOTIFICATION_FREE_CHAT_ID(11003),

    ONGOING_CALL_ID(11004),

    CHAT_MESSAGES_ID(11005),

    FOREGROUND_TASK_ID(11000);

    public final int ID;

    NormalNotificationID(int id) {
        this.ID = id;
    }
}
