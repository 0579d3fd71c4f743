/*
 * Holds public settings for chat bubbles: resource ids for message status icons, font sizes and
 * colors for bubble text, times, system messages and sender names, plus a default icon id.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

public class ChatRoomBubbleTheme {

    public int statusErrorResId;
    public int statusServerReceivedResId;
    public int statusUserReceivedResId;

    public int messageBubbleFontSize;
    public int messageBubbleFontColor;

    public int messageTimeFontSize;
    public int messageTimeFontColor;

    public int systemMessageFontSize;
    public int systemMessageFontColor;

    public int messageSenderFontSize;
    public int messageSenderFontColor;

    public int default_icon_identifier;
}
