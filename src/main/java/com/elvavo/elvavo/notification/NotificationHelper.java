/*
 * Builds and posts the app's notifications through NotificationManagerCompat, starting from the
 * defaults set in createBuilder. Updating and clearing the ongoing call notification are handed to
 * CallControlService through intents with action strings. Chat messages are posted directly, each
 * under a new ID so that earlier ones stay visible. The call buttons send broadcasts to the SDK's
 * notification action receiver, and the chat large icon comes from the room's cached group icon,
 * the participant's icon URI or a bundled default.
 */
package com.elvavo.elvavo.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.service.CallControlService;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.utils.ImageHelper;
import com.m800.sdk.call.notification.M800CallNotificationActionBroadcastReceiver;

import java.io.File;

/**
 * Helper for working with the Android Notification system.
 *
 * @see android.app.Notification
 * @see android.app.NotificationManager
 */
public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Incremented for each chat notification and never reset in this class: the first message gets
     * ID 11005 + 1 = 11006, the next 11007.
     */
    private static int notificationCounter = 0;

    public static NotificationCompat.Builder createBuilder(Context context, String channelID) {


        // Uses the application context. Only the ongoing call channel gets low priority and every
        // other channel gets high. Auto-cancel is on by default, and buildOngoingCallNotification
        // turns it off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelID);
        int priority = "channel_id_call_ongoing".equals(channelID) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH;
        builder.setSmallIcon(R.drawable.conf_notification_icon).
                setLights(Color.BLUE, 1000, 1000).
                setAutoCancel(true).
                setPriority(priority).
                setColor(context.getResources().getColor(R.color.default_theme_color));
        return builder;
    }

    /**
     * Posts the notification, or replaces the one already shown with the same ID.
     */
    public static void notify(Context context, int normalNotificationID, Notification notification) {
        Log.debug(TAG, "notify(), normalNotificationID: " + normalNotificationID
                + ", notification: " + notification);

        getNotificationManager(context).notify(normalNotificationID, notification);
    }

    public static void sendCallNotificationUpdate(Context context, String callAddress, String conversationAddress) {
        // A null or empty address falls back to the anonymous or unknown string, and the resulting
        // texts go to CallControlService, which performs the update.
        String contentTitle = TextUtils.isEmpty(callAddress) ? context.getString(R.string.ANONYMOUS) : callAddress;
        String contentText = TextUtils.isEmpty(conversationAddress) ? context.getString(R.string.UNKNOWN) : conversationAddress;
        Intent intent = new Intent(context, CallControlService.class);
        intent.setAction("action_notification_update");
        intent.putExtra("notificationContentTitle", contentTitle);
        intent.putExtra("notificationContentText", contentText);
        context.startService(intent);
    }

    public static Notification buildOngoingCallNotification(Context context, String contentTitle, String contentText) {
        Log.debug(TAG, "getOngoingCallNotification(), contentTitle: "
                + contentTitle
                + ", contentText: " + contentText);

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "channel_id_call_ongoing");
        // Ongoing and not auto-cancelled, so the user cannot swipe the notification away and
        // tapping it leaves it in place.
        builder.setAutoCancel(false).setOngoing(true).setContentTitle((CharSequence) contentTitle).setContentText((CharSequence) contentText);

        Intent intent = CallHelper.createCallScreenIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Uses the ongoing call ID as the request code; FLAG_UPDATE_CURRENT replaces the extras of
        // an existing pending intent with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                NormalNotificationID.ONGOING_CALL_ID.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        // The call's actions go to the SDK's receiver as notification type 105: action 111 answers
        // a ringing call, any other action ends the call.
        if (TextUtils.equals(contentText, context.getString(R.string.ss_incoming_calls))) {
            // The answer button is added only when the content text equals the incoming call
            // string.
            builder.addAction(android.R.drawable.ic_menu_call, context.getString(R.string.answer), createCallActionIntent(context, 111));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.conference_end_call), createCallActionIntent(context, 112));

        return builder.build();
    }

    /**
     * The action number is also the request code, so the answer (111) and end (112) intents stay
     * separate pending intents and one does not overwrite the other.
     */
    private static PendingIntent createCallActionIntent(Context context, int action) {
        Intent intent = new Intent(context, M800CallNotificationActionBroadcastReceiver.class);
        intent.putExtra("notificationType", 105);
        intent.putExtra("notificationAction", action);
        return PendingIntent.getBroadcast(context, action, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showChatMessageNotification(Context context,
                                                   NotificationContent notificationContent) {

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "channel_id_message");
        // Chat notifications share one group key, and group alert behaviour 1 is
        // NotificationCompat.GROUP_ALERT_SUMMARY.
        builder.setContentTitle((CharSequence) notificationContent.roomName)
                .setContentText((CharSequence) notificationContent.message)
                .setGroup("group_key_chat_message")
                .setGroupAlertBehavior(1)
                .setLargeIcon(loadNotificationIcon(context, notificationContent));

        // Opens MainActivity with extras that select the chats menu entry and the room to open.
        Intent activityIntent = new Intent(context, MainActivity.class);

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        activityIntent.putExtra("com.elvavo.elvavo.open_slide_menu",
                MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());

        activityIntent.putExtra("com.elvavo.elvavo.open_chatroom", notificationContent.roomId);

        // The counter makes each ID and request code unique, so a new message does not replace an
        // earlier notification or overwrite the room extra of its pending intent; for example, the
        // third message uses 11005 + 3 = 11008.
        int notificationID = NormalNotificationID.CHAT_MESSAGES_ID.ID + (++notificationCounter);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);


        NotificationHelper.notify(context, notificationID, builder.build());
    }

    /**
     * Clears notification of the passed ID.
     *
     * @param context                 current context
     * @param normalNotificationID    the ID of the notification to be cleared (cancelled)
     */
    public static void clearNotification(Context context, NormalNotificationID normalNotificationID) {
        Log.debug(TAG, "clearNotification(), normalNotificationID: " + normalNotificationID);

        // The ongoing call notification is cleared through CallControlService; every other ID is
        // cancelled directly.
        if (normalNotificationID == NormalNotificationID.ONGOING_CALL_ID) {
            Intent intent = new Intent(context, CallControlService.class);
            intent.setAction("action_notification_clear");
            context.startService(intent);
        } else {
            getNotificationManager(context).cancel(normalNotificationID.ID);
        }
    }

    private static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    private static Bitmap loadNotificationIcon(Context context,
                                               NotificationContent notificationContent) {

        Bitmap bitmap = null;

        // The group icon is tried first: the cached micro-size file is looked up and, if it is
        // absent, TempFixUtils loads the room's icon and the cache is checked again.
        if (!TextUtils.isEmpty(notificationContent.groupIconToken)) {
            File localImg = ImageHelper.getCachedImageFile(notificationContent.groupIconToken,
                    ImageHelper.ImageCacheType.MICRO);

            if (localImg == null) {
                TempFixUtils.loadGroupIcon(
                        ElvavoChatRoomFactory.findChatRoom(
                                notificationContent.roomId,
                                new ManagedObjectContext(),
                                null));

                localImg = ImageHelper.getCachedImageFile(notificationContent.groupIconToken,
                        ImageHelper.ImageCacheType.MICRO);
            }

            // the icon may still be missing; the default icon is used then
            if (localImg != null) {
                bitmap = GlideLoader.getInstance().loadRoundBitmap(context, localImg.getAbsolutePath());
            }
        } else if (!TextUtils.isEmpty(notificationContent.singleChatParticipantIconUri)) {
            // Without a group token, the participant's icon URI is loaded as a round bitmap.
            bitmap = GlideLoader.getInstance().loadRoundBitmap(context, notificationContent.singleChatParticipantIconUri);
        }

        // Falls back to the bundled chat room icon when no source was set or loading returned
        // null.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.conf_system_chatroom_icon);
        }

        return bitmap;
    }
}
