/*
 * Turns chat messages and room summaries into display strings, builds the menu options for a
 * message bubble, and prepares photos and videos for upload. The text path runs from a database
 * message or room view through formatElvavoMessage or formatRoomLastMessage, which settle the
 * sender id and name, into formatContent, which picks the wording by content type and usage. Every
 * text method returns emptyValue instead of null. The media methods share one lazily created
 * UploadConfig, whose sizes shrink on devices with little heap. Uri and Intent inputs are reduced
 * to a file path or cache copy before decoding, compression or metadata reads.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.EmbeddedResourceMetadata;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.TransferImageUtils;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.camera.VideoCompressionTask;
import com.elvavo.elvavo.camera.videocompress.VideoCompressor;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatBubbleOption;
import com.elvavo.elvavo.im.json.ElvavoJsonMessageHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomUtil {
    private static String TAG = "ChatRoomUtil";
    /**
     * Created on first use by getUploadConfig and then shared by every media method in this class.
     */
    private static UploadConfig uploadConfig;

    public static String formatMessage(Context context, DBChatMessage message, TextUsage usage, String emptyValue, int textMaxLength) {
        String text = null;
        if (context != null && message != null) {
            String roomId = message.getRoomId();
            // The room is looked up only so formatElvavoMessage can tell system-team and group
            // rooms apart; a fresh ManagedObjectContext is used for this one lookup.
            ElvavoChatRoom room = ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), null);
            text = formatElvavoMessage(context, room, message, usage, emptyValue, textMaxLength);
        }

        if (text == null) {
            text = emptyValue;
        }
        return text;
    }

    public static String formatElvavoMessage(Context context, ElvavoChatRoom room, DBChatMessage message, TextUsage usage, String emptyValue, int textMaxLength) {
        String text = null;
        if (context != null && message != null) {
            // The database row is wrapped so the ElvavoMessage overload can read the direction,
            // chat id, body and content type the same way as for live messages.
            ElvavoMessage elvavoMessage = new ElvavoMessageBuilder().wrapDbMessage(message);
            text = formatElvavoMessage(context, room, elvavoMessage, usage, emptyValue, textMaxLength);
        }

        if (text == null) {
            text = emptyValue;
        }
        return text;
    }

    public static String formatRoomView(Context context, DBChatRoomView room, TextUsage usage, String emptyValue, int textMaxLength) {
        String text = null;
        if (context != null && room != null) {
            String content = room.getLastMessageContent();
            String sender = room.getLastMessageSenderJid();
            long date = room.getLastMessageDate();
            IM800Message.MessageContentType type = room.getLastMessageContentType();
            String senderName = room.getLastMessageSenderName();

            // Control messages such as join, leave or role changes store user ids in the content,
            // so they go through formatRoomLastMessage to turn those ids into names first. Other
            // types format the content directly. No time is appended in either case because
            // showDate is false.
            if (type.isControlMessage()) {
                text = formatRoomLastMessage(context, content, date, false, type, sender, senderName, usage, emptyValue, textMaxLength);
            } else {
                text = formatContent(context, sender, senderName, content, type, date, false, usage, emptyValue, textMaxLength);
            }
        }

        if (text == null) {
            text = emptyValue;
        }
        return text;
    }

    /**
     * Works out which sender id and name formatContent should use for a control message whose
     * content lists user jids, then formats with that pair. A null type or context gives
     * emptyValue.
     */
    public static String formatRoomLastMessage(Context context, String content, long date, boolean showDate, IM800Message.MessageContentType type, String sender, String senderName, TextUsage usage, String emptyValue, int textMaxLength) {
        String text = null;
        if (context != null && type != null) {
            String messageSender = sender;
            String messageSenderName = senderName;

            switch (type) {
                case groupchat_joined:
                    // An empty content or the literal empty JSON array "[]" leaves the given
                    // sender and name in place.
                    if (!TextUtils.isEmpty(content) && !"[]".equals(content)) {
                        // Example: content ["a@x","b@x"] loses its brackets to give "a@x","b@x",
                        // which splits into two quoted jids.
                        String joinedUsers[] = truncate(content, 1).split(","); // strip leading and trailing brackets
                        if (joinedUsers.length > 0) {
                            messageSender = truncate(joinedUsers[0], 1); // Strip double quotes
                            // When the only joiner is the current user, messageSender stays that
                            // user's jid, so formatContent sees its own message and uses the "you
                            // joined" wording. Otherwise all joiners are listed by name.
                            if (joinedUsers.length != 1 || !messageSender.equals(ElvavoDatabase.User.getCurrentUser())) {
                                StringBuilder builder = new StringBuilder(getSenderLabel(context, messageSender));

                                for (int i = 1; i < joinedUsers.length; i++) {
                                    builder.append(", ").append(getSenderLabel(context, truncate(joinedUsers[i], 1)));
                                }

                                // the joined users are shown as the sender name
                                messageSenderName = builder.toString();
                                // Clearing the sender stops formatContent from treating a
                                // multi-user join as the current user's own message, even if the
                                // first joiner is that user.
                                messageSender = null;
                            }
                        }
                    }
                    break;
                case groupchat_theme:
                case groupchat_image:
                case groupchat_subject:
                    // No extra parsing needed
                    break;
                default: // Unknown content type to the UI (or normal)
                    if (!TextUtils.isEmpty(content) && !"[]".equals(content)) {
                        // Expects a single quoted jid in brackets. For example, ["b@x"] loses two
                        // characters at each end and becomes b@x.
                        messageSender = truncate(content, 2); // strip leading and trailing brackets and double quotes
                        messageSenderName = getSenderLabel(context, messageSender);
                    }
            }

            text = formatContent(context, messageSender, messageSenderName, content, type, date, showDate, usage, emptyValue, textMaxLength);
        }

        if (text == null) {
            text = emptyValue;
        }
        return text;
    }

    /**
     * Formats with no given sender name, so the name is resolved from the message and the room.
     */
    public static String formatElvavoMessage(Context context, ElvavoChatRoom room, ElvavoMessage message, TextUsage usage, String emptyValue, int textMaxLength) {
        return formatElvavoMessage(context, room, message, usage, emptyValue, textMaxLength, null);
    }

    public static String formatElvavoMessage(Context context, ElvavoChatRoom room, ElvavoMessage message, TextUsage usage, String emptyValue, int textMaxLength, String senderName) {
        String text = null;
        if (context != null && message != null) {
            String sender = message.getChatId();

            // A sender name passed in by the caller is used as it is, and also skips the group
            // suffix added below.
            if (TextUtils.isEmpty(senderName)) {
                // For incoming messages the chat id is the sender: the current user is shown as
                // "you", a system-team room gets the admin box title built with the app name, and
                // any other sender gets a contact name or "unknown".
                if (IM800Message.MessageDirection.INCOMING == message.getChatMessage().getDirection()) {
                    if (ElvavoDatabase.User.getCurrentUser().equalsIgnoreCase(sender)) {
                        senderName = context.getString(R.string.YOU);
                    } else if (room != null && room.getChatType() == ElvavoChatType.SYSTEM_TEAM) {
                        senderName = context.getString(R.string.ADMINBOX_TITLE, context.getString(R.string.app_name));
                    } else {
                        senderName = ContactUtils.getDisplayNameByJid(sender, context.getString(R.string.UNKNOWN));
                    }
                } else {
                    // Outgoing messages take the name from the chat name rather than the chat id.
                    senderName = ContactUtils.getDisplayNameByJid(message.getChatName(), context.getString(R.string.UNKNOWN));
                }

                if (room != null && room.getDbRoom() != null) {
                    if (usage == TextUsage.Notification && room.getDbRoom().getType() == ElvavoChatType.GROUP) {
                        // In a GROUP room, a notification's sender name gets "@" plus the room's
                        // name, e.g. "Ann@Friends". The cast relies on GROUP rooms being
                        // ElvavoMUC instances and throws if one is not.
                        senderName += "@" + ((ElvavoMUC) room).getRoomName();
                    }
                }
            }

            // The message's own date is passed with showDate true, so control messages formatted
            // here get a " (time)" suffix.
            text = formatContent(context, sender, senderName, message.getBody(), message.getContentType(), message.getChatMessage().getDate(), true, usage, emptyValue, textMaxLength);
        }

        if (text == null) {
            text = emptyValue;
        }
        return text;
    }

    /**
     * Chooses the text by content type. Readable types (normal, json and any unknown type) give
     * the unescaped body, prefixed with "sender : " for notifications and cut to textMaxLength.
     * Media types give a fixed label, or a "sender has shared" sentence for notifications. Group
     * control types give a "you" or a named-sender sentence.
     */
    public static String formatContent(Context context, String senderId, String senderName, String body, IM800Message.MessageContentType messageContentType, long date, boolean showDate, TextUsage usage, String emptyValue, int textMaxLength) {
        String text = null;

        if (context != null) {
            boolean isMyMessage = false;
            String me = ElvavoDatabase.User.getCurrentUser();

            // Sender ids are compared case-insensitively. A missing sender or current user counts
            // as someone else.
            if (!TextUtils.isEmpty(me) && !TextUtils.isEmpty(senderId)) {
                isMyMessage = me.equalsIgnoreCase(senderId);
            }

            if (TextUtils.isEmpty(senderName)) {
                senderName = context.getString(R.string.UNKNOWN);
            }

            String appendDate = "";
            if (showDate) {
                // The time is formatted in the device's 12- or 24-hour style. It is added only to
                // the group control wordings below.
                appendDate = " (" + DateFormat.getTimeFormat(context).format(date) + ")";
            }

            text = body;
            switch (messageContentType) {
                case normal:
                    if (usage == TextUsage.Notification) {
                        text = ElvavoStringUtils.unescapeXml(senderName + " : " + body);
                    } else {
                        text = ElvavoStringUtils.unescapeXml(body);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        // A negative textMaxLength means no limit: the text is cut at its own
                        // length. ElvavoEmoticonUtils.truncate is still applied in that case.
                        if (textMaxLength < 0) {
                            text = ElvavoEmoticonUtils.truncate(text, text.length());
                        } else {
                            text = ElvavoEmoticonUtils.truncate(text, textMaxLength);
                        }
                    }
                    break;
                case json:
                    // The raw body stays as the text when it is null, does not parse, or the
                    // parser throws.
                    text = body; // default for json
                    if (body != null) {
                        try {
                            ElvavoJsonMessageHelper helper = new ElvavoJsonMessageHelper(body);
                            if (helper.isParsed()) {
                                // Only a parsed JSON message replaces the text, with the helper's
                                // extracted text.
                                text = helper.getText();
                            }
                        } catch (Exception e) {
                            // keep the raw body when it can't be parsed
                        }
                    }
                    if (usage == TextUsage.Notification) {
                        // The sender prefix is added after JSON extraction, so a notification
                        // reads "name : extracted text".
                        text = ElvavoStringUtils.unescapeXml(senderName + " : " + text);
                    } else {
                        text = ElvavoStringUtils.unescapeXml(text);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        if (textMaxLength < 0) {
                            text = ElvavoEmoticonUtils.truncate(text, text.length());
                        } else {
                            text = ElvavoEmoticonUtils.truncate(text, textMaxLength);
                        }
                    }
                    break;
                case file:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_FILE, senderName);
                    } else {
                        text = context.getString(R.string.FILE);
                    }
                    break;
                case image:
                // Ephemeral messages use the same image wording as plain images.
                case ephemeral:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_IMAGE, senderName);
                    } else {
                        text = context.getString(R.string.IMAGE);
                    }
                    break;
                case contact:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_CONTACT, senderName);
                    } else {
                        text = context.getString(R.string.CONTACT);
                    }
                    break;
                case video:
                // YouTube and Youku links are worded as shared videos.
                case youtube:
                case youku:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_VIDEO, senderName);
                    } else {
                        text = context.getString(R.string.VIDEO);
                    }
                    break;
                case itunes:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.notification_online_music_content, senderName);
                    } else {
                        text = context.getString(R.string.MUSIC);
                    }
                    break;
                case audio:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_AUDIO, senderName);
                    } else {
                        text = context.getString(R.string.AUDIO);
                    }
                    break;
                case voice_sticker:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.notification_audio_effect_content, senderName);
                    } else {
                        text = context.getString(R.string.AUDIO_EFFECT);
                    }
                    break;
                case sticker:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_STICKER, senderName);
                    } else {
                        text = context.getString(R.string.STICKER);
                    }
                    break;
                case animation:
                    if (usage == TextUsage.Notification) {
                        text = context.getString(R.string.SB_HAS_SHARED_ANIMATION, senderName);
                    } else {
                        text = context.getString(R.string.ANIMATION);
                    }
                    break;
                // Role changes are worded from the sender's point of view. When the sender is the
                // current user, the "you are admin/member" wording is used without a name.
                case groupchat_roles_admin:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_ARE_ADMIN) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_CHANGED_ADMIN, senderName) + appendDate;
                    }
                    break;
                case groupchat_roles_member:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_ARE_MEMBER) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_CHANGED_MEMBER, senderName) + appendDate;
                    }
                    break;
                case groupchat_left:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_LEFT) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_LEFT, senderName) + appendDate;
                    }
                    break;
                case groupchat_joined:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_JOIN) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_JOIN, senderName) + appendDate;
                    }
                    break;
                case groupchat_theme:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_CHANGED_THEME) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_CHANGED_THEME, senderName) + appendDate;
                    }
                    break;
                case groupchat_subject:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_CHANGED_SUBJECT) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_CHANGED_SUBJECT, senderName) + appendDate;
                    }
                    break;
                case groupchat_image:
                    if (isMyMessage) {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_YOU_CHANGED_GROUPIMAGE) + appendDate;
                    } else {
                        text = context.getString(R.string.CHAT_SYSTEM_MSG_CHANGED_GROUPIMAGE, senderName) + appendDate;
                    }
                    break;
                case groupchat_property:
                    // property changes keep the body as it is
                    break;
                default: // Unknown content type to the UI
                    // Types not listed above are shown like normal text so new content types still
                    // display something.
                    if (usage == TextUsage.Notification) {
                        text = ElvavoStringUtils.unescapeXml(senderName + " : " + body);
                    } else {
                        text = ElvavoStringUtils.unescapeXml(body);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        if (textMaxLength < 0) {
                            text = ElvavoEmoticonUtils.truncate(text, text.length());
                        } else {
                            text = ElvavoEmoticonUtils.truncate(text, textMaxLength);
                        }
                    }
                    break;
            }
        }

        if (text == null) {
            text = emptyValue;
        }
        return text;
    }

    /**
     * Falls back to the default group theme icon when the context is null or the room id is empty.
     * The same icon is also passed as the resolver's default.
     */
    public static int getGroupThemeDrawable(Context context, String roomId) {
        int resId = R.drawable.default_theme_ico_elvavo_user_group;
        if (context != null && !TextUtils.isEmpty(roomId)) {
            resId = ChatRoomThemeManager.resolveThemeResource(context, roomId, ChatRoomThemeManager.ThemeResourceType.GROUP_CHAT_DEFAULT,
                    R.drawable.default_theme_ico_elvavo_user_group);
        }
        return resId;
    }

    public static UploadConfig getUploadConfig() {
        // Built from the application instance rather than a caller's context, so the cached config
        // does not hold on to an activity.
        if (uploadConfig == null) {
            uploadConfig = new UploadConfig(ApplicationClass.getInstance());
        }
        return uploadConfig;
    }

    public static Bitmap decodeUploadBitmap(byte[] data) {
        final UploadConfig config = getUploadConfig();
        // The decoded bitmap is sized against the large and small ephemeral dimensions, so it is
        // smaller on low-memory devices through UploadConfig's scale.
        return ImageHelper.decodeSampledBitmap(data, config.getEphemeralLargeDim(), config.getEphemeralSmallDim(), 2);
    }

    /**
     * The context must not be null. The limit comes from an integer resource.
     */
    public static int getChatRoomNameMaxLength(Context context) {
        return context.getResources().getInteger(R.integer.conf_chat_room_name_max_length);
    }

    /**
     * Returns the index of the first message that is neither read nor outgoing. Example: for
     * [read, outgoing, unread] it returns 2. When there is none, including an empty list, it
     * returns -100, so callers must check for a negative value.
     */
    public static int findFirstUnreadIndex(List<DBChatMessageView> messages) {
        for (int i = 0; i < messages.size(); i++) {
            DBChatMessageView message = messages.get(i);
            if (!message.isReadOrOutgoing()) {
                return i;
            }
        }

        return -100;
    }

    public static ImageHolder buildUserImageHolder(String userJid, Gender gender) {
        DBElvavoUser dbUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(userJid);
        // A user with no database row is looked up with contact id -1, so only the jid decides the
        // image url.
        String imageUrl = ContactUtils.getProfileImageUrl(userJid, dbUser != null ? dbUser.getContactId() : -1L);
        // The gender must not be null because its icon is read for the placeholder.
        final ImageHolder imageHolder = new ImageHolder(imageUrl, null, true, null, gender.getIcon());
        return imageHolder;
    }

    /**
     * Delete the message asynchronously
     */
    public static void deleteMessage(final String messageId, ElvavoChatRoom room) {
        // Nothing is queued when the room is null or the id is empty. Otherwise the method returns
        // before the row is deleted.
        if (room == null || TextUtils.isEmpty(messageId)) {
            return;
        }

        //Delete from DB as worker thread
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ManagedObjectFactory.ChatMessage.deleteChatMessage(messageId);
            }
        });
    }

    /**
     * Builds the long-press menu for a bubble. A null message gives an empty list. An outgoing SMS
     * still being delivered also gives an empty list. Otherwise the list starts with Delete, ends
     * with Cancel, and has the other options in between in a fixed order. Example: an outgoing
     * normal message that failed to deliver gives Delete, Retry, Copy, Cancel.
     */
    public static List<ChatBubbleOption> buildBubbleOptions(DBChatMessageView message) {
        List<ChatBubbleOption> options = new ArrayList<ChatBubbleOption>();
        if (message != null) {
            DBChatMessage dbMessage = message.getChatMessage();
            IM800Message.MessageContentType type = dbMessage.getContentType();
            IM800Message.MessageStatus status = dbMessage.getStatus();

            if (type == IM800Message.MessageContentType.sms && status == IM800Message.MessageStatus.OUTGOING_DELIVERING) {
                // The list is already empty here. Clearing it makes sure no option is shown while
                // an SMS is in flight.
                options.clear();
            } else {
                options.add(ChatBubbleOption.Delete);

                if (dbMessage.getDirection() == IM800Message.MessageDirection.OUTGOING && status == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED) {
                    options.add(ChatBubbleOption.Retry);
                }

                // Copy is offered only for types whose body is text.
                if (type == IM800Message.MessageContentType.normal || type == IM800Message.MessageContentType.json || type == IM800Message.MessageContentType.sms) {
                    options.add(ChatBubbleOption.Copy);
                }

                // Forward is left out for special payloads that are not forwarded, and for any
                // message that has not yet reached the server or has failed.
                if (type != IM800Message.MessageContentType.json
                        && type != IM800Message.MessageContentType.ephemeral
                        && type != IM800Message.MessageContentType.unsupport
                        && type != IM800Message.MessageContentType.sticker
                        && type != IM800Message.MessageContentType.animation
                        && type != IM800Message.MessageContentType.voice_sticker
                        && type != IM800Message.MessageContentType.sms
                        && status != IM800Message.MessageStatus.OUTGOING_PROCESSING
                        && status != IM800Message.MessageStatus.OUTGOING_DELIVERING
                        && status != IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED) {

                    options.add(ChatBubbleOption.Forward);
                }

                //Check to see if we want to show "Store" menu item
                if (ConfigUtils.isStoreMenuItemEnabled()) {
                    final EmbeddedResource resource = message.getEmbeddedResource();
                    // Only messages that embed a resource with a package id can offer Store.
                    final String packageId = resource == null ? null : resource.getPackageId();

                    if (!TextUtils.isEmpty(packageId)) {
                        final IAssetPackage assetPackage = AssetUtils.getPackage(packageId);
                        final String domain = SystemTools.getUserDomain();
                        final String compareTo = StringUtils.parseServer(dbMessage.getSenderId());

                        if ((assetPackage == null || !assetPackage.isDefaultPackage()) && domain.equals(compareTo)) {
                            options.add(ChatBubbleOption.Store);
                        }
                    }
                }

                //Check to see if we ought to show "Top up" menu item
                if (ConfigUtils.isBuyCreditForSmsEnabled()) {
                    // Top up is offered only on an SMS the server has received, and only when
                    // buying SMS credit is enabled.
                    if (type == IM800Message.MessageContentType.sms && status == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED) {
                        options.add(ChatBubbleOption.TopUp);
                    }
                }

                options.add(ChatBubbleOption.Cancel);
            }
        }

        return options;
    }

    /**
     * The metadata must not be null. An attribute that is missing gives null rather than an
     * exception.
     */
    public static String getMetadataAttribute(EmbeddedResourceMetadata metadata, String attributeName) {
        AttributeExtension attribute = metadata.getAttribute(attributeName);
        return attribute != null ? attribute.getValue() : null;
    }

    public static String formatTimestamp() {
        java.util.Date today = new java.util.Date();
        // The pattern gives 18 digits: date and time to the second, then milliseconds padded to
        // four digits. Locale.US keeps the digits ASCII. A new formatter is built on each call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.US);
        String timestamp = sdf.format(today);
        return timestamp;
    }

    /**
     * Removes the given number of characters from both ends of a string
     */
    public static String truncate(String source, int times) {
        // The source must have at least 2 × times characters, or substring throws. Example:
        // truncate("[\"a\"]", 2) returns "a".
        return source.substring(times, source.length() - times);
    }

    /**
     * The senderJid must not be null. Unlike formatContent, an unknown contact is labelled
     * "anonymous".
     */
    public static String getSenderLabel(Context context, String senderJid) {
        if (senderJid.equals(ElvavoDatabase.User.getCurrentUser())) {
            return context.getString(R.string.YOU);
        } else {
            return ContactUtils.getDisplayNameByJid(senderJid, context.getString(R.string.ANONYMOUS));
        }
    }

    public static Date resolveLastDate(DBChatRoomView room) {
        long dateTime = room.getLastMessageDate();

        // A last-message date of 0 means the room has no message yet, so the room's creation date
        // is shown instead.
        return dateTime == 0
                ? room.getChatRoom().getCreationDate()
                : new Date(dateTime);
    }

    /**
     * A photo file for sending: decoded upright (EXIF rotation applied) and sampled down towards
     * the upload size. Null when the file is missing or cannot be decoded.
     */
    public static Bitmap prepareBitmap(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        final UploadConfig config = getUploadConfig();
        // The large ephemeral dimension is used for both width and height, so neither side of the
        // result goes past it.
        return ImageUtils.loadScaledBitmapCached(file.getAbsolutePath(), config.getEphemeralLargeDim(), config.getEphemeralLargeDim(), false);
    }

    /**
     * A photo picked by uri: a file uri is read in place, other uris are copied to a cache file
     * first so that the EXIF rotation can be read.
     */
    public static Bitmap prepareBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return prepareBitmap(new File(uri.getPath()));
        }
        // The cache name uses formatTimestamp, so two copies made within the same millisecond
        // would share a name.
        File copy = new File(context.getCacheDir(), "IMG_" + formatTimestamp() + ".tmp");
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            // A missing stream or a failed copy gives null, the same as an unreadable file.
            if (input == null || !FileUtil.copyStreamToFile(input, copy)) {
                return null;
            }
            return prepareBitmap(copy);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read image " + uri, e);
            return null;
        } finally {
            // The copy is deleted after the bitmap is decoded and on every path, so the cache does
            // not keep picked images.
            copy.delete();
        }
    }

    /**
     * A photo from an activity result: the uri it carries, else the small bitmap a camera app
     * returns in the "data" extra.
     */
    public static Bitmap prepareBitmap(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            // A uri in the result takes priority over any bitmap extra.
            return prepareBitmap(context, data.getData());
        }
        Object extra = data.getExtras() == null ? null : data.getExtras().get("data");
        // Anything other than a Bitmap under "data", or no extras at all, gives null.
        return extra instanceof Bitmap ? (Bitmap) extra : null;
    }

    /**
     * A new thumbnail bitmap for a photo being sent; the caller may recycle it and the photo
     * separately. An ephemeral photo gets the small dimension on both sides.
     */
    public static Bitmap prepareImageThumbnail(Bitmap bitmap, boolean ephemeral) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        final UploadConfig config = getUploadConfig();
        int largeDim = ephemeral ? config.getEphemeralSmallDim() : config.getEphemeralLargeDim();
        // Ephemeral photos are bounded by the small dimension on both sides. Others get the large
        // and small dimensions.
        Bitmap thumbnail = TransferImageUtils.createScaledImage(bitmap, largeDim, config.getEphemeralSmallDim(), 0);
        // The scaler can return the input itself when no scaling is needed. The copy makes sure
        // the caller always gets a separate bitmap it can recycle on its own. The copy is
        // immutable, and it uses ARGB_8888 when the source's config is unknown.
        if (thumbnail == bitmap) {
            thumbnail = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
        return thumbnail;
    }

    /**
     * Keeps a copy of a photo taken for a chat in the app's image folder and adds it to the
     * media store.
     */
    public static void saveLocalCopy(Context context, Bitmap bitmap) {
        String fileName = "IMG_" + formatTimestamp() + ".jpg";
        try {
            // The image is stored as JPEG at quality 90 under a timestamped name in the image
            // folder.
            FileUtil.saveBitmap(FileUtil.FileType.Image, fileName, bitmap, Bitmap.CompressFormat.JPEG, 90);
            File file = FileUtil.getFile(FileUtil.FileType.Image, fileName);
            // The media store is told about the file only when it exists after saving. Save errors
            // are logged and not passed to the caller.
            if (file != null && file.exists()) {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot save local copy", e);
        }
    }

    /**
     * Upload info for a video picked by uri; a uri that is no file path is copied to a cache file.
     */
    public static UploadVideoInfo prepareVideoInfo(Context context, Uri uri, boolean compress, VideoCompressionTask.VideoCompressionCallback callback) {
        if (uri == null) {
            return null;
        }
        // A content uri is resolved to a real path when possible, so the video is read in place
        // instead of being copied.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : PictureCameraHelper.getRealPathFromUri(context, uri);
        if (path == null || !new File(path).isFile()) {
            // Unlike the photo copy, this cache file is not deleted here, because it becomes the
            // file that is uploaded.
            File copy = VideoCameraHelper.getCacheVideoFile();
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input == null || !FileUtil.copyStreamToFile(input, copy)) {
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read video " + uri, e);
                return null;
            }
            path = copy.getAbsolutePath();
        }
        // Passing a null thumbnail and a duration of 0 makes the path overload read both from the
        // file.
        return prepareVideoInfo(context, path, null, 0f, compress, callback);
    }

    public static UploadVideoInfo prepareVideoInfo(Context context, Intent data, boolean compress, VideoCompressionTask.VideoCompressionCallback callback) {
        if (data == null) {
            return null;
        }
        // The uri in the result is passed on as it is. A result with no uri gives null through the
        // uri overload.
        return prepareVideoInfo(context, data.getData(), compress, callback);
    }

    /**
     * Upload info for a video file: compressed first when asked (progress goes to the callback),
     * with a thumbnail and duration (seconds) read from the file when not given. Null when the file
     * is missing.
     */
    public static UploadVideoInfo prepareVideoInfo(Context context, String videoPath, Bitmap thumbnail, float duration, boolean compress,
                                                   final VideoCompressionTask.VideoCompressionCallback callback) {
        if (videoPath == null || !new File(videoPath).isFile()) {
            return null;
        }
        File videoFile = new File(videoPath);
        if (thumbnail == null) {
            // The thumbnail may still be null when the platform cannot decode a frame. It is
            // passed into UploadVideoInfo as it is.
            thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (duration <= 0f) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is in milliseconds. Example: "12500" becomes 12.5 seconds.
                // A missing value gives 0.
                duration = millis == null ? 0f : Long.parseLong(millis) / 1000f;
            } catch (RuntimeException e) {
                // A bad data source or a duration that is not a number is logged, and the duration
                // stays at the value given, 0 or less.
                Log.e(TAG, "Cannot read video duration", e);
            } finally {
                try {
                    // The retriever is released on every path. On newer platform versions
                    // release() is declared to throw IOException, hence the catch.
                    retriever.release();
                } catch (IOException e) {
                    Log.w(TAG, "Cannot release the retriever");
                }
            }
        }
        if (compress) {
            final VideoCompressor compressor = VideoCompressor.getInstance();
            // The file name is the key the compressor uses to route events to this listener.
            String id = videoFile.getName();
            // The transcoder posts its events to the main thread; the last one (finished or error)
            // unregisters the callback.
            if (callback != null) {
                // The listener is registered before compress() is called, so the start and
                // progress events from that call reach the callback.
                compressor.addListener(id, new VideoCompressor.VideoCompressListener() {
                    @Override
                    public void onCompressStarted(String id) {
                        callback.onCompressionProgressUpdate(0);
                    }

                    @Override
                    public void onCompressProgress(String id, int progress) {
                        callback.onCompressionProgressUpdate(progress);
                    }

                    @Override
                    public void onCompressError(String id, String msg) {
                        compressor.removeListener(id);
                        callback.onCompressionError(msg);
                    }

                    @Override
                    public void onCompressFinished(String id) {
                        compressor.removeListener(id);
                        callback.onCompressionFinished();
                    }
                });
            }
            // The compressor returns the file to upload, and that file replaces the original in
            // the result.
            videoFile = compressor.compress(id, videoFile);
        }
        return new UploadVideoInfo(videoFile, thumbnail, duration);
    }

    /**
     * Gives pixel sizes for uploaded images and videos from integer resources. All three are
     * scaled together on low-memory devices.
     */
    public static class UploadConfig {
        private Context context;
        /**
         * 64 MiB, that is 67,108,864 bytes. It is compared against the process's maximum heap.
         */
        private long largeThreshold = (long) (64 * 1024 * 1024);
        private float scale = 1.0f;
        private float smallScale = 1.0f;

        public UploadConfig(Context context) {
            this.context = context;

            // A heap below 64 MiB shrinks every dimension to 90%. For example, a configured 1000
            // becomes 900.
            if (SystemTools.getMaxMemory() < largeThreshold) {
                scale = 0.9f;
                smallScale = 0.45f;
            }
        }

        public int getVideoLargeDim() {
            int dim = context.getResources().getInteger(R.integer.conf_chat_room_upload_video_large_dim);
            // Math.round keeps the scaled size a whole number of pixels. For example, 1000 × 0.9
            // rounds to 900.
            return Math.round(dim * scale);
        }

        public int getEphemeralSmallDim() {
            int dim = context.getResources().getInteger(R.integer.conf_chat_room_upload_ephemeral_thumbnail_small_dim);
            return Math.round(dim * scale);
        }

        public int getEphemeralLargeDim() {
            int dim = context.getResources().getInteger(R.integer.conf_chat_room_upload_ephemeral_thumbnail_large_dim);
            return Math.round(dim * scale);
        }
    }

    /**
     * A video ready to send: its file, a thumbnail and its length in seconds.
     */
    public static class UploadVideoInfo {
        private final File videoFile;
        private final Bitmap thumbnail;
        /**
         * In seconds. It is 0 when the length could not be read.
         */
        private final float duration;

        public UploadVideoInfo(File videoFile, Bitmap thumbnail, float duration) {
            this.videoFile = videoFile;
            this.thumbnail = thumbnail;
            this.duration = duration;
        }

        public File getVideoFile() {
            return videoFile;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public float getDuration() {
            return duration;
        }
    }

    /**
     * Default gives the plain text or label. Notification puts the sender's name into the text,
     * and in group rooms the name also carries the room name.
     */
    public enum TextUsage {
        Default,
        Notification,
    }
}
