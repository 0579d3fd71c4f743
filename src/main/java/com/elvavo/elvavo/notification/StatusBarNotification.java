package com.elvavo.elvavo.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.type.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary notification of new chat messages: one inbox line per message, kept in the shared
 * line list across batches, and the per-room contents shown as separate notifications. Groups
 * with smart notification get a line for their first unread message and one summary line for
 * the second, and nothing after that; silent groups get lines but no sound.
 */
public class StatusBarNotification {

    private static final String TAG = "StatusBarNotification";

    private static final int INBOX_LINE_LIMIT = 15;
    private static final int LINE_LENGTH = 50;

    private final Context context;
    private final List<DBChatMessage> messages;
    private final ManagedObjectFactory.ChatMessage.UnreadMessageStatistic statistic;
    private final NotificationCompat.Builder builder;
    private final Intent intent;
    private final List<String> inboxLines;

    private final List<NotificationContent> contentLines = new ArrayList<>();
    private boolean alerted;

    public StatusBarNotification(Context context,
                                 List<DBChatMessage> messages,
                                 ManagedObjectFactory.ChatMessage.UnreadMessageStatistic statistic,
                                 NotificationCompat.Builder builder,
                                 Intent intent,
                                 List<String> inboxLines) {
        this.context = context;
        this.messages = messages;
        this.statistic = statistic;
        this.builder = builder;
        this.intent = intent;
        this.inboxLines = inboxLines;
    }

    public void buildStatusBarNotification() {
        String lastRoomName = null;
        for (DBChatMessage message : messages) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(message.getRoomId(), new ManagedObjectContext(), null);
            if (chatRoom == null) {
                Log.warn(TAG, "No chat room for message " + message.getMessageId());
                continue;
            }

            String line = null;
            boolean silent = false;
            NotificationContent content = new NotificationContent();
            content.roomId = message.getRoomId();

            if (chatRoom.getChatType() == ElvavoChatType.GROUP) {
                ElvavoMUC mucRoom = (ElvavoMUC) chatRoom;
                silent = mucRoom.getNotificationStatus() == ElvavoMUC.NotificationStatus.SILENT;
                content.roomName = Strings.nullToEmpty(chatRoom.getDbRoom().getRoomName());
                content.groupIconToken = mucRoom.getGroupImageToken();
                if (mucRoom.isSmartNotificationOn()) {
                    int messageCount = TempFixUtils.countUnreadMessagesBefore(chatRoom.getDbRoom(), message.getDate());
                    if (messageCount == 1) {
                        line = buildLine(message);
                    } else if (messageCount == 2) {
                        line = context.getString(R.string.smart_notifcation_new_message_shatel,
                                Strings.nullToEmpty(mucRoom.getRoomName()));
                    }
                } else {
                    line = buildLine(message);
                }
            } else {
                String senderId = message.getSenderId();
                content.roomName = ContactUtils.getDisplayNameByJid(senderId, context.getString(R.string.UNKNOWN));
                content.singleChatParticipantIconUri = new MediaUrl(senderId).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
                line = buildLine(message);
            }

            if (TextUtils.isEmpty(line)) {
                continue;
            }

            // The newest lines are kept when the list is full.
            inboxLines.add(line);
            while (inboxLines.size() > INBOX_LINE_LIMIT) {
                inboxLines.remove(0);
            }

            content.message = line;
            contentLines.add(content);
            lastRoomName = content.roomName;
            alerted |= !silent;
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (String inboxLine : inboxLines) {
            if (!TextUtils.isEmpty(inboxLine)) {
                inboxStyle.addLine(inboxLine);
            }
        }

        // A single room shows its name, several rooms the app's.
        String title = statistic.roomCount == 1 && lastRoomName != null ? lastRoomName : context.getString(R.string.app_name);
        String text = contentLines.isEmpty() ? context.getString(R.string.notification_you_have_message)
                : contentLines.get(contentLines.size() - 1).message;
        inboxStyle.setBigContentTitle(title);
        inboxStyle.setSummaryText(context.getString(R.string.push_notification_others, context.getString(R.string.app_name)));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, NormalNotificationID.CHAT_MESSAGES_ID.ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentTitle(title)
                .setContentText(text)
                .setNumber(statistic.count)
                .setStyle(inboxStyle)
                .setContentIntent(pendingIntent);
        if (alerted) {
            builder.setTicker(text);
        }
    }

    private String buildLine(DBChatMessage message) {
        return ChatRoomUtil.formatMessage(context, message, ChatRoomUtil.TextUsage.Notification, "", LINE_LENGTH);
    }

    /**
     * True when a new message should sound: at least one got a line and its room is not silent.
     */
    public boolean isAlerted() {
        return alerted;
    }

    public List<NotificationContent> getContentLines() {
        return contentLines;
    }
}
