/*
 * Holds the data for one chat message notification: the text fields default to empty strings, the
 * icon sources default to null, and toString prints every field.
 */
package com.elvavo.elvavo.notification;

public class NotificationContent {

    public String roomId = "";
    public String roomName = "";
    public String message = "";

    /**
     * When set, this takes priority over the participant icon as the notification's large icon.
     */
    public String groupIconToken;
    public String singleChatParticipantIconUri;

    public boolean showTicker = true;

    @Override
    public String toString() {
        return "NotificationContent{" +
                "mRoomId='" + roomId + '\'' +
                ", mRoomName='" + roomName + '\'' +
                ", mMessage='" + message + '\'' +
                ", mGroupIconToken='" + groupIconToken + '\'' +
                ", mSingleChatParticipantIconUri='" + singleChatParticipantIconUri + '\'' +
                ", mShowTicker=" + showTicker +
                '}';
    }
}
