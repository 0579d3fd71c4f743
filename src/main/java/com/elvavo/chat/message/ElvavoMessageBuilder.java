/*
 * Builds ElvavoMessage objects, which pair a DBChatMessage record with packet extensions, from
 * four sources: a fresh outgoing draft, another message's content, a stored database row, and an
 * incoming Smack Message or ElvavoNotification. Every record lookup, user lookup and address test
 * goes through MessageBuilderHelper, so a caller can inject its own, while the no-argument
 * constructor wires the real database. createFromMessage is the main path: it copies the stanza's
 * extensions, picks the record id from receipts, fills sender, direction, date, chat type and room
 * key, and then applies element-specific content types. A notification parsed from system or push
 * tags is applied last, so it overrides the body and content type set by the earlier steps.
 */
package com.elvavo.chat.message;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.ElvavoPacketExtension;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.outgoing.contact.IM800Contact;
import com.elvavo.chat.outgoing.contact.M800ContactImpl;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.packet.element.Delay;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.Ephemeral;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.GroupJoined;
import com.elvavo.chat.packet.element.GroupLeft;
import com.elvavo.chat.packet.element.GroupProperties;
import com.elvavo.chat.packet.element.GroupProperty;
import com.elvavo.chat.packet.element.GroupRoles;
import com.elvavo.chat.packet.element.InquiryTerminated;
import com.elvavo.chat.packet.element.ElvavoIdentity;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.chat.packet.element.Record;
import com.elvavo.chat.packet.element.Tags;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBContactMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.DefaultElvavoNotification;
import com.elvavo.notification.EmbeddedJsonElement;
import com.elvavo.notification.IMNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.utils.ElvavoNotificationFactory;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.elvavo.ElvavoCreationDate;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to get a {@link ElvavoMessage} from other objects.
 */
public class ElvavoMessageBuilder {
    /**
     * Log tag for the custom-join JSON failure and the notification parse failure below.
     */
    private static final String TAG = "ElvavoMessageBuilder";

    /*
     * Required dependencies for {@link ElvavoMessage}.
     */
    public interface MessageBuilderHelper {
        /**
         * Create a message object.
         *
         * @return non-null {@link ElvavoMessage} object.
         */
        ElvavoMessage newMessage();

        /**
         * Get database message to store current message.
         *
         * @return Database message object.
         */
        DBChatMessage createOutgoingDbMessage(String roomName, ManagedObjectContext context);

        /**
         * @return true if this is a message from System Team; false otherwise.
         */
        boolean isSystemTeamChat(String senderId);

        /**
         * Counterpart of createOutgoingDbMessage for the incoming side; loadMessage passes a
         * message id here and returns null when this returns null.
         */
        DBChatMessage createIncomingDbMessage(String roomName, ManagedObjectContext context);

        /**
         * Compared with the bare sender address to decide message direction, and its bytes seed
         * generatePacketId, so it must be non-null whenever an id is generated (String.getBytes on
         * null throws NullPointerException).
         */
        String getCurrentUserId();

        /**
         * Called with the sender id only as the last fallback in resolveChatType, after the group,
         * system team, tag, identity and widget checks have all failed.
         */
        boolean isSmsChat(String tag);

        /**
         * applyGroupElements treats a null result as a group not known locally and then lists
         * every group member in the joined body instead of only the current user.
         */
        ElvavoChatRoom getChatRoom(String roomName);

        /**
         * wrapDbMessage adds this as a Nick extension for every non-SMS chat; a null nickname adds
         * no Nick.
         */
        String getUserNickname();
    }

    /**
     * Single source of records, ids and user data for every build method; final, so it is fixed at
     * construction.
     */
    private final MessageBuilderHelper messageHelper;
    /**
     * Used to read and write embedded file, resource and data on media items and to parse
     * notification JSON in parseNotification.
     */
    private final ObjectMapper objectMapper;
    /**
     * Handed to DBChatMessage.matchContentType in createFromMessage to derive the content type
     * from the parsed message and its chat type.
     */
    private CommonMessageContentTypeMatcher contentTypeMatcher;

    /**
     * A holder for list of json element list.
     *
     */
    public static class JsonBodyHolder extends ArrayList<List<EmbeddedJsonElement>> {
        private static final long serialVersionUID = -8934555135902819539L;

    }

    /**
     * Matches a whole string shaped as a list of lists of JSON objects, with whitespace allowed
     * between brackets; DOTALL lets the object part span newlines. Example:
     * "[[{\"a\":1}],[{\"b\":2}]]" matches, while "[{\"a\":1}]" or "[[1]]" does not.
     */
    public static final Pattern jsonBodyPattern = Pattern.compile("^[\\s]*\\[[\\s]*\\[[\\s]*\\{.*\\}[\\s]*\\][\\s]*\\][\\s]*$",
                Pattern.DOTALL);

    /**
     * Default wiring: each helper method forwards to the database, ChatConstant address checks or
     * the room factory, with the shared content type matcher and a non-null-field object mapper.
     */
    public ElvavoMessageBuilder() {
        this(new MessageBuilderHelper() {
                 @Override
                 public ElvavoMessage newMessage() {
                     // Each message gets its own ManagedObjectContext, so records created or
                     // looked up for it belong to that context.
                     return new ElvavoMessage(new ManagedObjectContext(), ElvavoJson.objectMapperWithNonNull());
                 }

                 @Override
                 public DBChatMessage createOutgoingDbMessage(String roomName, ManagedObjectContext context) {
                     // Passes true here; the incoming variant below passes false, which is the
                     // only difference between the two lookups.
                     return ManagedObjectFactory.ChatMessage.findChatMessage(roomName, true, context);
                 }

                 @Override
                 public boolean isSystemTeamChat(String senderId) {
                     return ChatConstant.isTeamAddress(senderId);
                 }

                 @Override
                 public boolean isSmsChat(String tag) {
                     return ChatConstant.isSmsAddress(tag);
                 }

                 @Override
                 public String getCurrentUserId() {
                     return ElvavoDatabase.User.getCurrentUser();
                 }

                 @Override
                 public String getUserNickname() {
                     return ElvavoDatabase.UserProfile.profileName.getString();
                 }

                 @Override
                 public ElvavoChatRoom getChatRoom(String roomName) {
                     // A fresh context per room lookup keeps the room separate from any message's
                     // context.
                     return ElvavoChatRoomFactory.findChatRoom(roomName, new ManagedObjectContext(), null);
                 }

                 @Override
                 public DBChatMessage createIncomingDbMessage(String roomName, ManagedObjectContext context) {
                     return ManagedObjectFactory.ChatMessage.findChatMessage(roomName, false, context);
                 }
             }, CommonMessageContentTypeMatcher.getInstance(),
              ElvavoJson.objectMapperWithNonNull());

    }

    /**
     * Arguments are stored as given, with no null checks, so a null helper or mapper fails only
     * when first used.
     */
    public ElvavoMessageBuilder(MessageBuilderHelper messageHelper, CommonMessageContentTypeMatcher matcher, ObjectMapper objectMapper) {
        this.messageHelper = messageHelper;
        this.objectMapper = objectMapper;
        this.contentTypeMatcher = matcher;
    }

    /**
     * Create a ElvavoMessage that includes minimum required data to be taken as an outgoing message.
     *
     * @return A {@link ElvavoMessage} object.
     */
    public ElvavoMessage createOutgoingMessage(String roomName) {
        final ElvavoMessage message = messageHelper.newMessage();

        // The record is created directly in the message's own object context rather than fetched
        // through the helper as the other build paths do.
        final DBChatMessage dbMessage = message.getObjectContext().create(ElvavoTable.ChatMessage);
        final String userId = messageHelper.getCurrentUserId();

        // Outgoing ids look like "<uuid>.out.<now>.<3 random chars>"; the current user id must be
        // available or generation fails.
        dbMessage.setMessageId(generatePacketId(true));
        dbMessage.setSenderId(userId);
        dbMessage.setDirection(IM800Message.MessageDirection.OUTGOING);

        // Creation time is taken from SystemClock, the same clock generatePacketId appends to ids.
        final long currentTime = SystemClock.getInstance().now();
        dbMessage.setDate(currentTime);
        dbMessage.setRoomId(roomName);

        message.setChatMessage(dbMessage);

        return message;
    }

    /**
     * @deprecated Use {@link ElvavoMessageBuilder#createOutgoingMessage(String)} instead.
     */
    @Deprecated public ElvavoMessage createOutgoingMessage(String chatId, boolean fromRoomType) {
        // The boolean is ignored; the result is identical to the one-argument form.
        return createOutgoingMessage(chatId);
    }

    /**
     * Copies content from source onto target, converting stored media and contact records back
     * into extensions; target fields are only set when the source has a value, so absent values
     * leave the target unchanged.
     */
    public void copyMessageContent(ElvavoMessage source, ElvavoMessage target) {
        final String body = source.getBody();
        if (body != null) {
            // Stored bodies are XML-unescaped on copy, e.g. "a &amp; b" becomes "a & b"; a null
            // body leaves the target's body as it was.
            target.setBody(ElvavoStringUtils.unescapeXml(body));
        }

        final IM800Message.MessageContentType contentType = source.getContentType();
        // SMS content survives only into an SMS chat; copying an sms message into a NATIVE chat
        // yields normal, every other type is copied unchanged.
        if (contentType == IM800Message.MessageContentType.sms &&
                target.getChatType() != ElvavoChatType.SMS) {
            target.setContentType(IM800Message.MessageContentType.normal);
        } else {
            target.setContentType(contentType);
        }

        final DBMediaItem item = source.getMediaItem();
        // Each embedded part is deserialized from the media item with the shared mapper and copied
        // only when present; the media URL is always set from the item's local file path.
        if (item != null) {
            final EmbeddedFile file = item.getEmbeddedFile(objectMapper);
            if (file != null) {
                target.setEmbeddedFile(file);
            }

            final EmbeddedResource resource = item.getEmbeddedResource(objectMapper);
            if (resource != null) {
                target.setEmbeddedResource(resource);
            }

            final EmbeddedData data = item.getEmbeddedData(objectMapper);
            if (data != null) {
                target.setEmbeddedData(data);
            }

            target.setMediaUrl(item.getFileLocalPath());
        }

        final GeoLoc location = source.getGeoLoc();
        if (location != null) {
            target.setLocation(location.getLatitude(), location.getLongitude());
        }

        // A marker tag is added for location, custom and contact content types; every other type
        // adds no tag.
        if (contentType == IM800Message.MessageContentType.location) {
            target.addExtension(Tags.newLocationMessageTag());
        }

        if (contentType == IM800Message.MessageContentType.custom) {
            target.addExtension(Tags.newCustomMessageTag());
        }

        // Contact content with no stored contact record adds neither a contact nor a contact tag.
        if (contentType == IM800Message.MessageContentType.contact &&
                source.getContactMessage() != null) {
            final DBContactMessage contactMessage = source.getContactMessage();
            target.setContact(new M800ContactImpl(contactMessage.getPhone(), contactMessage.getName(), contactMessage.getJid(), contactMessage.getContactId()));
            target.addExtension(Tags.newContactMessageTag());
        }
    }

    /**
     * Load a {@link ElvavoMessage} from database using {@code messageId}.
     *
     * @return A loaded {@link ElvavoMessage} object, or {@code null} if the database layer returns a {@code null} value.
     */
    public ElvavoMessage loadMessage(String messageId) {
        // Each load uses a new object context; the id goes to createIncomingDbMessage and a found
        // record is wrapped with wrapDbMessage.
        final ManagedObjectContext objectContext = new ManagedObjectContext();
        final DBChatMessage dbMessage = messageHelper.createIncomingDbMessage(messageId, objectContext);
        if(dbMessage == null) {
            return null;
        }

        return wrapDbMessage(dbMessage);
    }

    /**
     * Extract transport-able data from the given database object into a {@link ElvavoMessage}.
     *
     * @return A loaded {@link ElvavoMessage} object.
     */
    public ElvavoMessage wrapDbMessage(final DBChatMessage dbMessage) {
        // Rebuilds the extensions a stored record needs to be sent again: embedded media,
        // ephemeral TTL, nickname, location and contact.
        final ElvavoMessage message = messageHelper.newMessage();
        message.setChatMessage(dbMessage);

        final DBMediaItem item = message.getMediaItem();
        if (item != null) {
            final EmbeddedData data = item.getEmbeddedData(objectMapper);
            final EmbeddedFile file = item.getEmbeddedFile(objectMapper);
            final EmbeddedResource resource = item.getEmbeddedResource(objectMapper);
            // A TTL of zero or below means the item is not ephemeral, so no Ephemeral extension is
            // added.
            final int ephemeralTtl = item.getEphemeralTtl();

            if (data != null) {
                message.addExtension((ElvavoPacketExtension) data);
            }

            if (file != null) {
                message.addExtension((ElvavoPacketExtension) file);
            }

            if (resource != null) {
                message.addExtension((ElvavoPacketExtension) resource);
            }

            if (ephemeralTtl > 0) {
                message.addExtension((PacketExtension) new Ephemeral(ephemeralTtl));
            }
        }

        // SMS chats never carry a Nick extension; all other chat types get the current user's
        // nickname when one exists.
        if (message.getChatType() != ElvavoChatType.SMS) {
            final String nick = messageHelper.getUserNickname();
            if (nick != null)
                message.addExtension(new Nick(nick));
        }

        message.getSmsMessage();

        // Minus one in either coordinate means no location is stored; both must differ from -1, so
        // lat 25.03 with lng -1 adds neither GeoLoc nor the location tag.
        final double lat = message.getChatMessage().getLatitude();
        final double lng = message.getChatMessage().getLongitude();
        if (-1 != lat && -1 != lng) {
            message.addExtension((PacketExtension) new GeoLoc(lat, lng));
            message.addExtension(Tags.newLocationMessageTag());
        }

        // A stored contact record is turned back into an M800ContactImpl and marked with the
        // contact tag, regardless of the record's content type.
        final DBContactMessage contactMessage = message.getContactMessage();
        if (contactMessage != null) {
            message.setContact(new M800ContactImpl(contactMessage.getPhone(), contactMessage.getName(), contactMessage.getJid(), contactMessage.getContactId()));
            message.addExtension(Tags.newContactMessageTag());
        }

        return message;
    }

    /**
     * Create a {@link ElvavoMessage} from a {@link ElvavoNotification}.
     *
     * @return A {@link ElvavoMessage}, or {@code null} if no database message could be obtained.
     */
    ElvavoMessage createFromNotification(ElvavoNotification notification) {
        // The record is obtained under an id derived from the notification, so the same call or
        // stanza maps to the same id; a null record aborts with null.
        final ElvavoMessage message = messageHelper.newMessage();

        final String notificationId = resolveNotificationId(notification);
        final DBChatMessage dbMessage = messageHelper.createOutgoingDbMessage(notificationId, message.getObjectContext());
        if (dbMessage == null) {
            return null;
        }

        // The date is always overwritten with the current time, even when the helper returns an
        // existing record.
        dbMessage.setDate(SystemClock.getInstance().now());

        message.setChatMessage(dbMessage);
        message.setNotification(notification);

        // Content type and body come from the notification itself, the body through
        // genMessageBody.
        message.setContentType(notification.getMessageType());
        message.setBody(notification.genMessageBody());

        return message;
    }

    /**
     * Call notifications use their record id and IM notifications their stanza id; any other type,
     * or a null id, gets a freshly generated non-outgoing id.
     */
    private String resolveNotificationId(ElvavoNotification notification) {
        String notificationId = null;

        if (notification instanceof CallNotification) {
            final CallNotification callNotification = (CallNotification) notification;
            notificationId = callNotification.getRecordId();

        } else if (notification instanceof IMNotification) {
            final IMNotification imNotification = (IMNotification) notification;
            notificationId = imNotification.getStanzaId();
        }

        return notificationId == null ? generatePacketId(false) : notificationId;
    }

    /**
     * Create a {@link ElvavoMessage} from an incoming {@link Message}.
     *
     * @return An instance of {@link ElvavoMessage}, or {@code null} if no database message could be obtained.
     */
    public ElvavoMessage createFromMessage(Message message) {
        // Must run before resolveMessageId, whose last fallback is the packet id; a stanza without
        // one gets a generated id.
        ensurePacketId(message);

        final ElvavoMessage parsedMessage = messageHelper.newMessage();
        // The stanza subject is stored as the jid, the thread as thread id and the language as
        // room name; applyGroupElements later reads this jid to detect subject changes.
        parsedMessage.setError(message.getError());

        parsedMessage.setJid(message.getSubject());
        parsedMessage.setThreadId(message.getThread());
        parsedMessage.setRoomName(message.getLanguage());

        // Extensions are copied before any element lookup, because receipts, delay, record, tags
        // and group elements are all read back from the parsed message.
        copyExtensions(parsedMessage, message);

        // A receipt stanza resolves to the id it acknowledges, so the record fetched is the
        // acknowledged message rather than a new one keyed by the receipt's own packet id.
        final String messageId = resolveMessageId(parsedMessage, message);
        final DBChatMessage dbMessage = messageHelper.createOutgoingDbMessage(messageId, parsedMessage.getObjectContext());
        if (dbMessage == null) {
            return null;
        }

        parsedMessage.setChatMessage(dbMessage);

        // Bare addresses drop the resource, e.g. "alice@host/phone" becomes "alice@host", so
        // direction and chat checks ignore the sending device.
        final String senderId = StringUtils.parseBareAddress(message.getFrom());
        final String recipientId = StringUtils.parseBareAddress(message.getTo());

        dbMessage.setSenderId(senderId);
        dbMessage.setRecipientId(recipientId);

        // A stanza sent from the current user's own address, for example a copy from another
        // device, is stored as outgoing; everything else is incoming.
        if (TextUtils.equals(senderId, messageHelper.getCurrentUserId())) {
            dbMessage.setDirection(IM800Message.MessageDirection.OUTGOING);
        } else {
            dbMessage.setDirection(IM800Message.MessageDirection.INCOMING);
        }

        final long creationDate = resolveCreationDate(parsedMessage, message);
        dbMessage.setDate(creationDate);

        // resolveChatType reads the sender id from the record, so the record's sender must be set
        // before this point.
        applyRecord(parsedMessage);
        final ElvavoChatType chatType = resolveChatType(parsedMessage, message);

        // resolveChatKey and applyGroupElements both branch on the message's chat type and run
        // only after it is stored here.
        dbMessage.setRoomType(chatType);
        final String chatKey = resolveChatKey(parsedMessage, message);
        dbMessage.setRoomId(chatKey);

        // The raw stanza body is stored as content; the group, custom and notification steps below
        // may replace the message body with JSON.
        final String body = message.getBody();
        dbMessage.setContent(body);

        applyGeoLoc(parsedMessage);
        applyContactMessageTag(parsedMessage);
        // Geolocation and the contact tag are applied before content type matching, while the
        // media, group and custom steps run after it, so their content type changes come later.
        dbMessage.matchContentType(contentTypeMatcher, parsedMessage, chatType);
        applyEmbeddedFile(parsedMessage);
        applyEmbeddedResource(parsedMessage);
        applyEmbeddedData(parsedMessage);
        applyGroupElements(parsedMessage);
        applyCustomElements(parsedMessage);

        // For custom chats the chat id also becomes the inquiry id.
        if (chatType == ElvavoChatType.CUSTOM) {
            dbMessage.setInquiryId(parsedMessage.getChatId());
        }

        // Runs last, so a system or push notification overrides every earlier body and content
        // type.
        final ElvavoNotification notification = parseNotification(parsedMessage);
        if (notification != null) {
            parsedMessage.setNotification(notification);
            parsedMessage.setBody(notification.genMessageBody());
            parsedMessage.setContentType(notification.getMessageType());
        }

        return parsedMessage;
    }

    private void ensurePacketId(Message message) {
        if (message.getPacketID() == null) {
            message.setPacketID(generatePacketId(false));
        }
    }

    /**
     * Extensions are added one by one in stanza order.
     */
    private void copyExtensions(ElvavoMessage parsedMessage, Message message) {
        for (final PacketExtension ext : message.getExtensions()) {
            parsedMessage.addExtension(ext);
        }
    }

    /**
     * Priority is client receipt, then server receipt, then displayed receipt, then the packet id;
     * e.g. a stanza carrying both a server and a displayed receipt uses the server receipt's id.
     */
    private String resolveMessageId(ElvavoMessage parsedMessage, Message message) {
        String messageId;

        final MessageReceipt clientReceipt = (MessageReceipt) parsedMessage.getElement(MessageElementType.CLIENT_RECEIPT);
        if (clientReceipt != null) {
            messageId = clientReceipt.getId();
        } else {
            final MessageReceipt serverReceipt = (MessageReceipt) parsedMessage.getElement(MessageElementType.SERVER_RECEIPT);
            if (serverReceipt != null) {
                messageId = serverReceipt.getId();
            } else {
                final MessageReceipt displayReceipt = (MessageReceipt) parsedMessage.getElement(MessageElementType.DISPLAYED_RECEIPT);
                if (displayReceipt != null) {
                    messageId = displayReceipt.getId();
                } else {
                    messageId = message.getPacketID();
                }
            }
        }

        return messageId;
    }

    /**
     * Starts from the creation date ElvavoCreationDate reads from the stanza; an XMPP delay stamp
     * replaces it only when ElvavoStringUtils.parseDate returns a date, otherwise the base date
     * stays.
     */
    private long resolveCreationDate(ElvavoMessage parsedMessage, Message message) {
        long creationDate = ElvavoCreationDate.getCreationDate(message);

        final Delay delay = (Delay) parsedMessage.getElement(MessageElementType.XMPP_DELAY);
        if (delay != null) {
            final Date date = ElvavoStringUtils.parseDate(delay.getStamp());
            if (date != null) {
                creationDate = date.getTime();
            }
        }

        return creationDate;
    }

    /**
     * Stores the record id and the previous record id from the Record element; with no Record
     * element the record's values are left untouched.
     */
    private void applyRecord(ElvavoMessage parsedMessage) {
        final Record record = (Record) parsedMessage.getElement(MessageElementType.RECORD);
        if (record != null) {
            final DBChatMessage dbMessage = parsedMessage.getChatMessage();
            dbMessage.setRecordId(record.getRecordId());
            dbMessage.setPrevRecordId(record.getPrevRecordId());
        }
    }

    private void applyGeoLoc(ElvavoMessage parsedMessage) {
        final GeoLoc geoLoc = (GeoLoc) parsedMessage.getElement(MessageElementType.XMPP_GEOLOC);
        if (geoLoc != null) {
            parsedMessage.getChatMessage().setLatitude(geoLoc.getLatitude());
            parsedMessage.getChatMessage().setLongitude(geoLoc.getLongitude());
        }
    }

    /**
     * Only the first Tags extension marked as a contact tag is checked; when the message has no
     * contact the content type stays unchanged.
     */
    private void applyContactMessageTag(ElvavoMessage parsedMessage) {
        for (final PacketExtension ext : parsedMessage.getExtensions()) {
            if (ext instanceof Tags && ((Tags) ext).isContactMessageTag()) {
                final IM800Contact contact = parsedMessage.getContact();
                if (contact != null) {
                    parsedMessage.setContentType(IM800Message.MessageContentType.contact);
                    parsedMessage.setContact(contact);
                }

                break;
            }
        }
    }

    /**
     * An embedded file is written into the media item as JSON; without a media item the element is
     * dropped from the record and stays only as an extension.
     */
    private void applyEmbeddedFile(ElvavoMessage parsedMessage) {
        final EmbeddedFile embeddedFile = (EmbeddedFile) parsedMessage.getElement(MessageElementType.EMBEDDED_FILE);
        if (embeddedFile == null) {
            return;
        }

        final DBMediaItem mediaItem = parsedMessage.getMediaItem();
        if (mediaItem != null) {
            mediaItem.setEmbeddedFile(embeddedFile, this.objectMapper);
        }
    }

    private void applyEmbeddedResource(ElvavoMessage parsedMessage) {
        final EmbeddedResource embeddedResource = (EmbeddedResource) parsedMessage.getElement(
                MessageElementType.EMBEDDED_RESOURCE);
        if (embeddedResource == null) {
            return;
        }

        final DBMediaItem mediaItem = parsedMessage.getMediaItem();
        if (mediaItem != null) {
            mediaItem.setEmbeddedResource(embeddedResource, this.objectMapper);
        }
    }

    private void applyEmbeddedData(ElvavoMessage parsedMessage) {
        // If ephemeral, decrypt the data
        final EmbeddedData embeddedData = (EmbeddedData) parsedMessage.getElement(MessageElementType.EMBEDDED_DATA);
        if (embeddedData == null) {
            return;
        }

        // An Ephemeral element both triggers decryption and supplies the TTL stored with the media
        // item; with no such element the TTL is stored as 0.
        final Ephemeral ephemeralTag = (Ephemeral) parsedMessage.getElement(MessageElementType.EPHEMERAL);

        if (ephemeralTag != null) {
            embeddedData.setData(ElvavoSimpleCrypto.decrypt(embeddedData.getData()));
        }

        final DBMediaItem mediaItem = parsedMessage.getMediaItem();
        if (mediaItem != null) {
            mediaItem.setEmbeddedData(embeddedData, this.objectMapper);
            mediaItem.setEphemeralTtl(ephemeralTag == null ? 0 : ephemeralTag.getTtl());
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: groupchat stanza, system team sender,
     * system notification tag, identity element, widget server, SMS content or address, and NATIVE
     * otherwise.
     */
    private ElvavoChatType resolveChatType(ElvavoMessage parsedMessage, Message message) {
        final DBChatMessage dbMessage = parsedMessage.getChatMessage();
        ElvavoChatType chatType;

        if (message.getType() == Message.Type.groupchat) {
            chatType = ElvavoChatType.GROUP;
        } else {
            final String senderId = dbMessage.getSenderId();
            if (messageHelper.isSystemTeamChat(senderId)) {
                chatType = ElvavoChatType.SYSTEM_TEAM;
            } else {
                final Tags tags = (Tags) parsedMessage.getElement(MessageElementType.TAGS);

                if (tags != null && tags.isSystemNotificationTag()) {
                    chatType = ElvavoChatType.SYSTEM_TEAM;
                } else {
                    final ElvavoIdentity identity = (ElvavoIdentity) parsedMessage.getElement(MessageElementType.ELVAVO_IDENTITY);

                    if (identity != null) {
                        chatType = identity.getType();
                    } else {
                        final String senderNickname = StringUtils.parseServer(dbMessage.getSenderId());

                        // Senders named like a widget are treated as custom chats
                        if (senderNickname != null && senderNickname.contains("widget")) {
                            chatType = ElvavoChatType.CUSTOM;
                        } else {
                            // The content type read here is whatever the record already holds,
                            // since matchContentType runs only after chat type resolution.
                            if (dbMessage.getContentType() == IM800Message.MessageContentType.sms || messageHelper.isSmsChat(senderId)) {
                                chatType = ElvavoChatType.SMS;
                            } else {
                                chatType = ElvavoChatType.NATIVE;
                            }
                        }
                    }
                }
            }
        }

        return chatType;
    }

    /**
     * Only group chats are processed; the first matching element in the order properties, joined,
     * subject, left, roles sets the content type and the method returns.
     */
    private void applyGroupElements(ElvavoMessage parsedMessage) {
        if (parsedMessage.getChatType() != ElvavoChatType.GROUP) {
            return;
        }

        // The group version becomes the packet id, taken from a direct group element first, then
        // from a joined element's group, and -1 when neither exists.
        long packetId = -1;
        {
            final ChatGroup group = (ChatGroup) parsedMessage.getElement(MessageElementType.GROUP);
            final GroupJoined groupJoined = (GroupJoined) parsedMessage.getElement(MessageElementType.GROUP_JOINED);

            if (group != null) {
                packetId = group.getVersion();
            } else if (groupJoined != null && groupJoined.getGroup() != null) {
                packetId = groupJoined.getGroup().getVersion();
            }
        }
        parsedMessage.setPacketId(packetId);

        // Collects member jids that become the JSON array body; being a HashSet, duplicates
        // collapse and array order is not fixed.
        final Set<String> improvedBody = new HashSet<String>();

        // Group properties
        {
            final GroupProperties groupProperties =
                    (GroupProperties) parsedMessage.getElement(MessageElementType.GROUP_PROPERTIES);

            // A group image property wins over a theme property; the image uses the property body
            // as subject, the theme its value.
            if (groupProperties != null) {
                final Map<String, GroupProperty> propertyMap = groupProperties.getProperties();
                final GroupProperty groupImageProp = propertyMap.get(ElvavoChatRoomProperty.groupImage.name());
                if (groupImageProp != null) {
                    parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_image);
                    parsedMessage.setSubject(groupImageProp.getBody());
                    return;
                }

                final GroupProperty themeProp = propertyMap.get(ElvavoChatRoomProperty.theme.name());
                if (themeProp != null) {
                    parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_theme);
                    parsedMessage.setSubject(themeProp.getValue());
                    return;
                }
            }
        }

        {
            // Invited members are set and collected first; when the joined element carries a
            // group, that group's members replace the member list, and the group takes the message
            // text as id and the jid as subject.
            final GroupJoined joined = (GroupJoined) parsedMessage.getElement(MessageElementType.GROUP_JOINED);

            if (joined != null) {
                parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_joined);

                final Set<ChatMember> invitedMembers = joined.getMembers();
                parsedMessage.setMembers(invitedMembers);
                for (final ChatMember member : invitedMembers) {
                    improvedBody.add(member.getJid());
                }

                final ChatGroup group = joined.getGroup();
                if (group != null) {
                    group.setGroupId(parsedMessage.getText());
                    group.setSubject(parsedMessage.getJid());

                    final Set<ChatMember> members = group.getMembers();
                    parsedMessage.setMembers(members);

                    // An unknown group adds every group member jid to the body; a known one adds
                    // only the current user, e.g. invited {b} plus a known room gives ["b","me"]
                    // in some order.
                    final ElvavoChatRoom chatRoom = messageHelper.getChatRoom(parsedMessage.getText());
                    if (chatRoom == null) {
                        for (final ChatMember member : members) {
                            improvedBody.add(member.getJid());
                        }
                    } else {
                        improvedBody.add(ElvavoDatabase.User.getCurrentUser());
                    }
                    parsedMessage.setGroup(group);
                }

                parsedMessage.setBody(new JSONArray(improvedBody).toString());
                return;
            }
        }

        // The jid holds the stanza subject, so any group stanza with a subject and none of the
        // earlier elements becomes a subject change.
        if (parsedMessage.getJid() != null) {
            parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_subject);
            return;
        }

        {
            // Left members are both stored and listed in the body, e.g. members c and d give a
            // body like ["c","d"].
            final GroupLeft left = (GroupLeft) parsedMessage.getElement(MessageElementType.GROUP_LEFT);
            if (left != null) {
                parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_left);

                for (final ChatMember member : left.getMembers()) {
                    improvedBody.add(member.getJid());
                }

                parsedMessage.setMembers(left.getMembers());
                parsedMessage.setBody(new JSONArray(improvedBody).toString());
                return;
            }
        }

        {
            // The content type is set again for each member, so the last member iterated decides
            // between the admin and member types; the body lists all member jids.
            final GroupRoles groupRoles = (GroupRoles) parsedMessage.getElement(MessageElementType.GROUP_ROLES);
            if (groupRoles != null) {
                parsedMessage.setMembers(groupRoles.getMembers());
                for (final ChatMember member : groupRoles.getMembers()) {
                    if (member.getRole() == ElvavoChatMemberRole.Admin) {
                        parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_roles_admin);
                    } else {
                        parsedMessage.setContentType(IM800Message.MessageContentType.groupchat_roles_member);
                    }
                    improvedBody.add(member.getJid());
                }

                parsedMessage.setBody(new JSONArray(improvedBody).toString());
                return;
            }
        }
    }

    /**
     * A custom join with a jid wins and returns; only otherwise is an inquiry termination element
     * checked.
     */
    private void applyCustomElements(ElvavoMessage parsedMessage) {
        {
            final CustomJoined customJoined = (CustomJoined) parsedMessage.getElement(MessageElementType.CUSTOM_JOINED);

            if (customJoined != null && customJoined.getJid() != null) {
                final String accountId = customJoined.getJid();
                try {
                    // Body becomes {"jid": <account>, "info": <object>}, e.g.
                    // {"jid":"u@host","info":{}} when the element's value is empty.
                    final JSONObject jsonBody = new JSONObject();
                    jsonBody.put("jid", accountId);

                    final JSONObject jsonInfo;

                    if (TextUtils.isEmpty(customJoined.getValue())) {
                        jsonInfo = new JSONObject();
                    } else {
                        jsonInfo = new JSONObject(customJoined.getJson());
                    }

                    jsonBody.put("jid", accountId);
                    jsonBody.put("info", jsonInfo);
                    parsedMessage.setBody(jsonBody.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to set custom join message body");
                }
                parsedMessage.setCustomJoined(customJoined);
                parsedMessage.setContentType(IM800Message.MessageContentType.custom_joined);
                return;
            }
        }

        {
            // An inquiry termination only sets the element and content type; the body is left as
            // it is.
            final InquiryTerminated inquiryTerminated =
                    (InquiryTerminated) parsedMessage.getElement(MessageElementType.INQUIRY_TERMINATED);

            if (inquiryTerminated != null) {
                parsedMessage.setInquiryTerminated(inquiryTerminated);
                parsedMessage.setContentType(IM800Message.MessageContentType.custom_inquiry_terminated);
            }
        }
    }

    /**
     * Group and custom chats are keyed by the stanza thread; every other type by a display name
     * built from the chat id and chat type.
     */
    private String resolveChatKey(ElvavoMessage parsedMessage, Message message) {
        String chatKey;

        final ElvavoChatType chatType = parsedMessage.getChatType();
        switch (chatType) {
            case GROUP:
                chatKey = message.getThread();
                break;

            case CUSTOM:
                chatKey = message.getThread();
                break;

            default:
                chatKey = ChatConstant.toDisplayName(parsedMessage.getChatId(), chatType);
                break;
        }

        return chatKey;
    }

    /**
     * The UUID part is name-based on the user id, so it is the same for every id of one user; the
     * current time and three random characters separate ids. Example: "<uuid>.<now>.<abc>", with
     * ".out" after the UUID for outgoing ids.
     */
    private String generatePacketId(boolean outgoing) {
        final StringBuilder packetId = new StringBuilder(UUID.nameUUIDFromBytes(
                messageHelper.getCurrentUserId().getBytes()).toString());

        if(outgoing) {
            packetId.append(".out");
        }
        return packetId.append('.')
                .append(SystemClock.getInstance().now())
                .append('.')
                .append(StringUtils.randomString(3))
                .toString();
    }

    /**
     * Only messages tagged as system or push notifications are parsed; the body must be JSON for
     * DefaultElvavoNotification, and any parse failure yields null.
     */
    private ElvavoNotification parseNotification(ElvavoMessage parsedMessage) {
        final Tags tags = (Tags) parsedMessage.getElement(MessageElementType.TAGS);
        if (tags == null || (!tags.isSystemNotificationTag() && !tags.isPushNotificationTag())) {
            return null;
        }

        final String text = parsedMessage.getBody();
        final DefaultElvavoNotification notification;
        try {
            notification = objectMapper.readValue(text, DefaultElvavoNotification.class);

            //Gather embedded notification elements, if any
            final String body = notification.getBody();

            if (body != null) {
                // When the notification body is a list of lists of JSON objects, it is read as a
                // JsonBodyHolder and flattened into one element list; any other body keeps no
                // elements.
                Matcher matcher = jsonBodyPattern.matcher(body);

                if (matcher.matches()) {
                    //is a json body with possibly embedded elements
                    JsonBodyHolder holder = objectMapper.readValue(body, JsonBodyHolder.class);
                    if (holder != null) {
                        List<EmbeddedJsonElement> elements = new ArrayList<EmbeddedJsonElement>();
                        // Inner lists are appended in order, e.g. [[{a},{b}],[{c}]] yields the
                        // three elements a, b, c.
                        for (List<EmbeddedJsonElement> n : holder) {
                            elements.addAll(n);
                        }
                        notification.setElements(elements);
                    }
                }
            }

            // The factory turns the generic notification into the concrete notification type
            // returned to createFromMessage.
            return ElvavoNotificationFactory.createNotification(notification);
        } catch (final IOException e) {
            Log.d(TAG, "Failed to parse push notification", e);
            return null;
        }
    }
}
