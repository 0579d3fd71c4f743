/*
 * Routes each push notification carried by a message to a handler chosen by its type, then
 * computes whether the app should be told about it. Account notifications (credit, profile,
 * preferences, address book, gifts) update the local database or start a server query, and most of
 * them return false early. Chat, file, ephemeral, asset, call and custom notifications rewrite the
 * message itself: its chat message record, room, direction, body and embedded data. The file,
 * ephemeral and asset handlers first run handleTextMessage, which swaps the message's chat record
 * for a newly inserted one and rejects duplicates. For types that reach the end of the switch,
 * every registered listener is consulted and the result is gated by a per-type enable flag.
 */
package com.elvavo.notification.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.m800.sdk.call.M800CallType;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Record;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBCallItem;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.notification.AssetNotification;
import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.ConferenceCallNotification;
import com.elvavo.notification.CustomNotification;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.EphemeralNotification;
import com.elvavo.notification.FileMessageNotification;
import com.elvavo.notification.GiftReceivedNotification;
import com.elvavo.notification.GroupPersonalPropertiesNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.ReceiptNotification;
import com.elvavo.notification.TextMessageNotification;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a push notification carried by a ElvavoMessage into local state (credit, profile, gifts,
 * chat and call records) and decides whether the app should be told about it.
 */
public class ElvavoNotificationHandler {
    private static final String TAG = ElvavoNotificationHandler.class.getSimpleName();

    /**
     * Supplies the configuration, the roster, the server queries and the push listeners used by
     * the handlers.
     */
    private final IElvavoConnect connect;
    /**
     * Captured once in the constructor and read for the GCM and push flags, while getLocalJid asks
     * the connection for a fresh configuration on each call.
     */
    private ElvavoConnectConfiguration configuration;
    /**
     * Passed to the media item when its embedded data or embedded resource is read or written.
     */
    private final ObjectMapper objectMapper;

    public ElvavoNotificationHandler(IElvavoConnect connect, ObjectMapper objectMapper) {
        this.connect = connect;
        this.configuration = connect.getConfiguration();
        this.objectMapper = objectMapper;
    }

    /**
     * Handles the ElvavoMessage and flag is it notifiable for App or not
     *
     * @param message the received message carrying the push notification
     * @return true if it handled and need to notify.<br>
     * false if it is processed internally <b>OR</b> it is not processed.
     */
    public boolean handlePushNotification(ElvavoMessage message) {
        ElvavoNotification notification = message.getNotification();
        // A message without a notification is reported as notifiable and gets no processing at
        // all.
        if (notification == null) return true; // Just ignore
        ElvavoPushNotificationType messageType = notification.getNotificationType();
        if (messageType == null) {
            Log.error(TAG, "Invalid push notification! No type!");
            return false;
        }

        Log.debug(TAG, "Receive push notification, type: " + messageType);

        // Only the cases that fall through to the final return use these two flags; every case
        // that returns early skips the listeners completely.
        boolean handled = false;
        boolean notifyable = true;
        switch (messageType) {
            // Balance info leaves handled false, so the app is told only if some listener returns
            // true.
            case BalanceInfo:
                handleBalanceInfo(notification);
                break;
            case EarnCreditUpdate:
                handleEarnCreditUpdate(notification);
                return false;

            case ProfileUpdate:
                handleProfileUpdate(notification);
                return false;

            case SyncAddressBook:
                handleSyncAddressBook();
                return false;

            case UserProfileUpdated:
                handleUserProfileUpdated();
                return false;

            case UserPreferencesUpdated:
                handleUserPreferencesUpdated();
                return false;

            case GroupPersonalPropertiesUpdated:
                handleGroupPersonalProperties(notification);
                return false;

            case GiftSent:
                // Gift-sent notifications are always surfaced and change no local state.
                return true;

            case GiftReceived:
                handleGiftReceived(notification);
                return true;

            // These return the text handler's result directly, so a duplicate or id-less message
            // is not surfaced and listeners are not asked.
            case IncomingMessage:
            case IncomingMessageSocial:
            case EchoText: {
                return handleTextMessage(message);
            }

            case IncomingFile:
            case IncomingFileSocial:
            case IncomingImage:
            case IncomingImageSocial:
            case IncomingAudio:
            case IncomingAudioSocial:
            case IncomingVideo:
            case IncomingVideoSocial:
            case EchoFile: {
                return handleFileMessage(message);
            }

            case IncomingEphemeral:
            case IncomingEphemeralSocial:
            case EchoEphemeral: {
                return handleEphemeralMessage(message);
            }

            case IncomingAnimation:
            case IncomingAnimationSocial:
            case IncomingSticker:
            case IncomingStickerSocial:
            case IncomingVoiceSticker:
            case IncomingOnlineAudio:
            case IncomingOnlineAudioSocial:
            case IncomingOnlineVideo:
            case IncomingOnlineVideoSocial: {
                return handleAssetMessage(message);
            }

            case EchoDisplayedReceipt: {
                // Displayed receipts are turned into message extensions and never surfaced to the
                // app.
                handleReceiptMessage(message);
                return false;
            }

            case MissedCall:
            case MissedCallSocial:
            case CallTerminated: {
                handled = handleCallNotification(message);
                // Missed and terminated calls are surfaced only while GCM is enabled, even when
                // the call item was written.
                notifyable = configuration.isGcmEnabled();
                break;
            }

            case MissedConferenceCall:
            case ClosedConferenceCall: {
                handled = handleConferenceCall(message);
                // Conference calls are gated by the push flag instead of the GCM flag.
                notifyable = configuration.isPushEnabled();
                break;
            }

            case CustomJoined:
            case CustomTerminated:
            case CustomError: {
                handled = handleCustomNotification(message);
                notifyable = true;
                break;
            }

            case NewJoiner:
            case NewJoinerSocial:
            case DeviceRegistration:
            case PromotionalWelcome:
            case PromotionalMaaiiplus:
            case CreditClaimed: {
                // These system types are attributed to the team room and always surfaced, because
                // handled is true and notifyable is true.
                handleSystemTeamMessage(message);
                handled = true;
                notifyable = true;
                break;
            }

            default:
                // Unlisted types still get the team sender and room, but they are surfaced only
                // when a listener asks for it.
                handleSystemTeamMessage(message);
                handled = false;
                notifyable = true;
                break;
        }

        // The listeners are the left operand, so they run for every case that reaches here, even
        // when handled is already true. Example: a MissedCall that was handled with GCM disabled
        // gives (x || true) && false, which is false.
        return (notifySystemListeners(notification) || handled) && notifyable;
    }

    private boolean handleCustomNotification(ElvavoMessage message) {
        // The message's fields are set before the room id check, so a false return still leaves
        // the content type, direction, CUSTOM room type and chat id changed.
        final CustomNotification customNotification = (CustomNotification) message.getNotification();

        final IM800Message.MessageContentType messageType = customNotification.getMessageType();
        message.setContentType(messageType);
        message.getChatMessage().setDirection(IM800Message.MessageDirection.INCOMING);
        message.getChatMessage().setRoomType(ElvavoChatType.CUSTOM);
        message.setChatId(customNotification.getInquiryJid());

        final String roomId = customNotification.getRoomId();

        // Without a room id the message cannot be placed in a room, so the notification is
        // reported as not handled.
        if (TextUtils.isEmpty(roomId)) {
            Log.error(TAG, "Room id is empty!");
            return false;
        }
        message.getChatMessage().setRoomId(roomId);

        switch (messageType) {
            case custom_joined:
                // For a join, the content becomes a JSON document: the inquiry jid plus an info
                // object holding the id, domain, a fixed ACTIVE type, the picture URL and the name
                // and title nested under inAppSettings.profile.
                final JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("jid", customNotification.getInquiryJid());

                    final JSONObject profile = new JSONObject();
                    profile.put("name", customNotification.getName());
                    profile.put("title", customNotification.getTitle());

                    final JSONObject inAppSettings = new JSONObject();
                    inAppSettings.put("profile", profile);

                    final JSONObject info = new JSONObject();
                    info.put("elvavoId", customNotification.getElvavoId());
                    info.put("domain", customNotification.getDomain());
                    info.put("inAppSettings", inAppSettings);
                    info.put("type", "ACTIVE");
                    info.put("profilePictureUrl", customNotification.getProfilePictureUrl());
                    jsonBody.put("info", info);

                } catch (JSONException e) {
                    // On a JSON error, whatever was built so far is still stored as the content.
                    Log.error(TAG, "Failed to set custom join message body");
                }
                message.getChatMessage().setContent(jsonBody.toString());
                break;

            // Other custom types keep whatever content the message already had.
            default:
                break;
        }
        return true;
    }

    private void handleBalanceInfo(ElvavoNotification notification) {
        // Replaces the stored credit information with a fresh object built only from this
        // notification.
        BalanceInfoNotification event = (BalanceInfoNotification) notification;
        MUMSCreditInformation creditInfo = new MUMSCreditInformation();

        int currencyCode = event.getCurrency();
        int accountStatus = event.getAccountStatus();
        int creditStatus = event.getCreditStatus();
        // Seconds to milliseconds, then shift from the 1900 epoch to the Unix epoch
        String expirationDate = event.getExpirationDate() + "000";
        // Worked example: an expiration of 3786825600 becomes "3786825600000", and subtracting
        // 2208988800000 gives 1577836800000 ms. A value that is not an integer makes
        // Long.parseLong throw NumberFormatException.
        long epoch = Long.parseLong(expirationDate) - 2208988800000L;

        creditInfo.setCurrentBalance(event.getBalance());
        creditInfo.setCreditExpirationTimestamp(epoch);
        creditInfo.setCurrencyCode(currencyCode);
        creditInfo.setAccountStatus(accountStatus);
        creditInfo.setCreditStatus(creditStatus);
        ElvavoDatabase.UserCredit.saveCreditInformation(creditInfo);
    }

    private void handleEarnCreditUpdate(ElvavoNotification notification){
        EarnCreditUpdateNotification event = (EarnCreditUpdateNotification) notification;
        // Unlike the balance case, this updates the stored record in place and only changes the
        // balance.
        MUMSCreditInformation creditInfo = ElvavoDatabase.UserCredit.getCreditInformation();
        double topUpValue = event.getTopUpValue();

        // Zero or negative top-ups are ignored. Example: a stored balance of 5.0 plus a top-up of
        // 2.5 saves 7.5.
        if(topUpValue > 0) {
            creditInfo.setCurrentBalance(creditInfo.getCurrentBalance() + topUpValue);
            ElvavoDatabase.UserCredit.saveCreditInformation(creditInfo);
        }
    }

    private void handleProfileUpdate(ElvavoNotification notification) {
        // The notification's attributes are stored as system settings unchanged.
        ElvavoDatabase.System.saveSettings(notification.getNotificationAttributes());
    }

    private void handleSyncAddressBook() {
        // Asks the roster to reload; nothing is written here.
        connect.getRoster().refresh();
    }

    private void handleUserProfileUpdated() {
        // The query runs asynchronously, and the sync flag is set later by whichever callback
        // fires.
        final int result = connect.queryUser(ElvavoDatabase.User.getCurrentUser(), new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String id, ElvavoIQ responseIQ) {
                // A response delivered through onIQResultForId marks the profile synced. One
                // delivered through onIQError marks it unsynced.
                ElvavoDatabase.UserProfile.setProfileSynced(true);
            }

            @Override
            public void onIQError(ElvavoIQ responseIQ) {
                ElvavoDatabase.UserProfile.setProfileSynced(false);
            }
        });

        // A result code other than NO_ERROR marks the profile unsynced right away, without waiting
        // for either callback.
        if (result != ElvavoError.NO_ERROR.getCode()) {
            ElvavoDatabase.UserProfile.setProfileSynced(false);
        }
    }

    private void handleUserPreferencesUpdated() {
        // Mirrors handleUserProfileUpdated, but for preferences: a callback sets the flag, and a
        // failed start clears it at once.
        final int result = connect.fetchUserPreferences(new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String id, ElvavoIQ responseIQ) {
                ElvavoDatabase.User.setPreferencesSynced(true);
            }

            @Override
            public void onIQError(ElvavoIQ responseIQ) {
                ElvavoDatabase.User.setPreferencesSynced(false);
            }
        });

        // Covers a fetch that did not start, so the preferences flag is cleared immediately.
        if (result != ElvavoError.NO_ERROR.getCode()) {
            ElvavoDatabase.User.setPreferencesSynced(false);
        }
    }

    private void handleGroupPersonalProperties(ElvavoNotification notification) {
        GroupPersonalPropertiesNotification event = (GroupPersonalPropertiesNotification) notification;
        String groupId = event.getGroupId();
        // Only a notification with a group id gets past this check; such a notification is logged
        // and changes no state.
        if (TextUtils.isEmpty(groupId)) {
            Log.error(TAG, "Invalid GroupPersonalPropertiesNotification, no room id!");
            return;
        }

        Log.debug(TAG, "Group personal properties updated for room: " + groupId);
    }

    private boolean notifySystemListeners(ElvavoNotification notification) {
        boolean notify = false;
        for (ElvavoPushNotificationListener listener : connect.getPushNotificationListeners()) {
            try {
                // Uses |= rather than ||, so every listener is called even after one has returned
                // true.
                notify |= listener.processSystemNotification(notification);
            } catch (Exception e) {
                // A throwing listener counts as false, and the remaining listeners still run.
                Log.warn(TAG, "Failed to process system notification!", e);
            }
        }
        return notify;
    }

    private void handleGiftReceived(ElvavoNotification notification) {
        GiftReceivedNotification giftNotification = (GiftReceivedNotification) notification;

        ServerApplying serverApplying = giftNotification.getApplying();
        // Without applying data there is nothing to record, so the gift is ignored.
        if (serverApplying == null) {
            return;
        }

        ManagedObjectContext objectContext = new ManagedObjectContext();

        // Looks up an existing local transaction for the gifted item in a new object context.
        DBStoreTransaction storeTransaction = ManagedObjectFactory.StoreTransaction
                .getTransaction(serverApplying.getItem(), objectContext);

        // Both branches store the transaction as ClaimedNotViewed and save the context; a
        // transaction that is already claimed is left untouched and nothing is saved.
        if (storeTransaction == null) {
            // There is no claiming record of the gift locally
            ManagedObjectFactory.StoreTransaction.applyServerApplying(serverApplying,
                    DBStoreTransaction.TransactionState.ClaimedNotViewed, objectContext, true);
            objectContext.save();

        } else if (!storeTransaction.isClaimed()) {
            // Mark as claimed but not viewed
            ManagedObjectFactory.StoreTransaction.hasTransactionRecord(storeTransaction
                    .getTransactionId());
            ManagedObjectFactory.StoreTransaction.applyServerApplying(serverApplying,
                    DBStoreTransaction.TransactionState.ClaimedNotViewed, objectContext, true);
            objectContext.save();
        }
    }

    private boolean handleCallNotification(ElvavoMessage message) {
        final CallNotification callNotification = (CallNotification) message.getNotification();

        final String recordId = callNotification.getRecordId();
        final String stanzaId = callNotification.getStanzaId();
        // The stanza id is preferred as the message id; the message's room id is the fallback, and
        // if both are empty the call is rejected.
        String messageId = (!TextUtils.isEmpty(stanzaId)) ? stanzaId : message.getRoomId();
        if (TextUtils.isEmpty(messageId)) {
            Log.error(TAG, "Message without id?!");
            return false;
        }

        message.getChatMessage().setMessageId(messageId);

        // Passing true asks for the call item to be found or created in the message's own object
        // context; null is logged as a creation failure.
        DBCallItem callItem = ManagedObjectFactory.CallItem.findCallItem(messageId, true, message.getObjectContext());
        if (callItem == null) {
            Log.error(TAG, "Failed to create call item?!");
            return false;
        }

        String caller = callNotification.getCaller();
        String callee = callNotification.getCallee();

        // At least one party is needed; a missing callee is filled in from the local user below.
        if (TextUtils.isEmpty(caller) && TextUtils.isEmpty(callee)) {
            Log.error(TAG, "Caller and callee are both empty!");
            return false;
        }

        final String localJID = getLocalJid();
        if (TextUtils.isEmpty(callee)) {
            // Default to local jid
            callee = localJID;
        }

        // The chat id is set before the swap below, so an outgoing call keeps the local jid as its
        // chat id.
        message.setChatId(caller);
        message.setChatName(callee);

        // When the local user placed the call, caller is replaced by callee so that the room id
        // names the other party. Example: caller u1@g (local) and callee u2@g give OUTGOING and a
        // room built from u2@g.
        if (TextUtils.equals(caller, localJID)) {
            message.getChatMessage().setDirection(IM800Message.MessageDirection.OUTGOING);
            caller = callee;
        } else {
            message.getChatMessage().setDirection(IM800Message.MessageDirection.INCOMING);
        }

        callItem.setCallMedia(callNotification.getMedia());
        callItem.setCallType(callNotification.getCallType());

        // Only MissedCall gets a zero duration and result 10; MissedCallSocial and CallTerminated
        // take both values from the notification.
        if (callNotification.getNotificationType() == ElvavoPushNotificationType.MissedCall) {
            callItem.setDuration(0L);
            callItem.setResult(10);

        } else {
            callItem.setDuration(callNotification.getDuration());
            callItem.setResult(callNotification.getStatusCode());
        }

        // On-net calls go into the native chat room, and every other call type goes into an SMS
        // room.
        ElvavoChatType roomType = (callItem.getCallType() == M800CallType.ONNET) ?
                ElvavoChatType.NATIVE : ElvavoChatType.SMS;

        message.getChatMessage().setRoomType(roomType);

        String roomId = ChatConstant.toDisplayName(caller, roomType);

        message.getChatMessage().setRoomId(roomId);
        callItem.setRoomId(roomId);
        message.setContentType(callNotification.getMessageType());

        if (!TextUtils.isEmpty(recordId)) {
            // Also set the record to the message
            message.getChatMessage().setRecordId(recordId);
        }

        // Set the timestamp attribute from the chat message date
        callNotification.setAttribute("ts", String.valueOf(message.getChatMessage().getDate()));

        return true;
    }

    private boolean handleConferenceCall(ElvavoMessage message) {
        final ConferenceCallNotification callNotification = (ConferenceCallNotification) message.getNotification();

        final String recordId = callNotification.getRecordId();
        final String stanzaId = callNotification.getStanzaId();
        // Same id rule as one-to-one calls: the stanza id first, then the message's room id.
        final String messageId = (!TextUtils.isEmpty(stanzaId)) ? stanzaId : message.getRoomId();

        if (TextUtils.isEmpty(messageId)) {
            Log.error(TAG, "Message without id?!");
            return false;
        }

        // The thread names the group room; without it the call cannot be placed and is rejected.
        final String roomId = callNotification.getThread();

        if (TextUtils.isEmpty(roomId)) {
            Log.error(TAG, "Room id is empty!");
            return false;
        }

        message.getChatMessage().setMessageId(messageId);

        DBCallItem callItem = ManagedObjectFactory.CallItem.findCallItem(messageId, true, message.getObjectContext());
        if (callItem == null) {
            Log.error(TAG, "Failed to create call item?!");
            return false;
        }

        message.setChatId(roomId);
        message.setContentType(callNotification.getMessageType());
        // Conference calls are always recorded as incoming on-net calls in a group room; the
        // record id is set even when it is empty.
        message.getChatMessage().setDirection(IM800Message.MessageDirection.INCOMING);

        message.getChatMessage().setRoomType(ElvavoChatType.GROUP);
        message.getChatMessage().setRoomId(roomId);
        message.getChatMessage().setRecordId(recordId);
        callItem.setRoomId(roomId);

        callItem.setCallMedia(callNotification.getMedia());
        callItem.setCallType(M800CallType.ONNET);

        // handlePushNotification routes only MissedConferenceCall and ClosedConferenceCall here,
        // so the default branch is reached only for other types.
        switch (callNotification.getNotificationType()) {
            case MissedConferenceCall:
                callItem.setResult(10);
                callItem.setDuration(0L);
                break;

            case ClosedConferenceCall:
                callItem.setResult(11);
                callItem.setDuration(callNotification.getDuration());
                break;

            default:
                callItem.setResult(callNotification.getStatusCode());
                callItem.setDuration(callNotification.getDuration());
                break;
        }

        return true;
    }

    private boolean handleTextMessage(ElvavoMessage message) {
        final TextMessageNotification textNotification = (TextMessageNotification) message.getNotification();

        final String stanzaId = textNotification.getStanzaId();

        // Confirm that the notification is having the message id defined
        if (TextUtils.isEmpty(stanzaId)) {
            Log.error(TAG, "The text notification doesn't contain any message id");
            return false;
        }

        final ManagedObjectContext objectContext = message.getObjectContext();
        final DBChatMessage chatMessage = message.getChatMessage();
        // Need to unregister the DBChatMessage from the objectContext the ElvavoMessage created
        objectContext.unregister(chatMessage);

        // Find if a duplicated message already exists
        final DBChatMessage duplicatedMessage = ManagedObjectFactory.ChatMessage.findChatMessage(stanzaId, false, objectContext);
        if (duplicatedMessage != null) {
            return false;
        }

        // The second lookup passes true to create the record; from here on, the message works on
        // this inserted record.
        final DBChatMessage insertedMessage = ManagedObjectFactory.ChatMessage.findChatMessage(stanzaId, true, objectContext);
        if (insertedMessage == null) {
            Log.error(TAG, "Failed to insert new chat message!");
            return false;
        }

        // Transfer the date from new ElvavoMessage to inserted
        insertedMessage.setDate(chatMessage.getDate());
        // Reset the DBChatMessage of ElvavoMessage
        message.setChatMessage(insertedMessage);

        // The body arrives XML-escaped and is stored unescaped.
        final String messageBody = ElvavoStringUtils.unescapeXml(textNotification.getBody());
        message.setBody(messageBody);
        message.setContentType(textNotification.getMessageType());

        final String senderJid = textNotification.getSenderJid();
        // An echo is a message the local user sent, so the chat id and chat name are swapped and
        // the direction is OUTGOING.
        if (textNotification.getNotificationType().isEchoNotification()) {
            // Echo
            message.setChatId(getLocalJid());
            message.setChatName(senderJid);
            message.getChatMessage().setDirection(IM800Message.MessageDirection.OUTGOING);

        } else {
            message.setChatId(senderJid);
            message.setChatName(getLocalJid());
            message.getChatMessage().setDirection(IM800Message.MessageDirection.INCOMING);
        }

        final ElvavoChatType roomType;
        final String roomId;
        // Group messages use the thread id as the room; one-to-one messages derive the room from
        // the sender jid, even for echoes.
        if (textNotification.isGroup()) {
            roomType = ElvavoChatType.GROUP;
            roomId = textNotification.getThreadId();

        } else {
            roomType = ElvavoChatType.NATIVE;
            roomId = ChatConstant.toDisplayName(senderJid, roomType);
        }

        message.getChatMessage().setRoomType(roomType);
        message.getChatMessage().setRoomId(roomId);

        final String recordId = textNotification.getRecordId();
        final String preRecordId = textNotification.getPrevRecordId();
        message.getChatMessage().setRecordId(recordId);
        message.getChatMessage().setPrevRecordId(preRecordId);

        final Date d = ElvavoStringUtils.parseDate(textNotification.getTimestamp());
        // A parsed server timestamp overrides the date copied above; if parsing fails, that copied
        // date stays.
        if (d != null) {
            message.getChatMessage().setDate(d.getTime());
        }

        GeoLoc geoLoc = textNotification.getLocation();
        if (geoLoc != null) {
            message.setLocation(geoLoc.getLatitude(), geoLoc.getLongitude());
        }

        return true;
    }

    private boolean handleFileMessage(ElvavoMessage message) {
        // Read before handleTextMessage replaces the message's chat record.
        final DBMediaItem mediaItem = message.getMediaItem();

        // Process the main text message body part at first
        if (!handleTextMessage(message)) {
            return false;
        }

        final FileMessageNotification fileNotification = (FileMessageNotification) message.getNotification();

        final String mimeType = fileNotification.getMimeType();
        final String name = fileNotification.getFileName();
        final long size = fileNotification.getFileSize();
        final String expiry = fileNotification.getExpiration();
        final String url = fileNotification.getUrl();

        final EmbeddedFile embeddedFile = new EmbeddedFile();
        embeddedFile.setMimeType(mimeType);
        embeddedFile.setName(name);
        embeddedFile.setSize(size);
        embeddedFile.setExpiration(expiry);
        embeddedFile.setUrl(url);

        final String cid = fileNotification.getThumbnailCid();

        EmbeddedData embeddedData;
        // Without a media item, fresh embedded data is created; otherwise the item's stored data
        // is read, which may come back null.
        if (mediaItem == null) {
            embeddedData = new EmbeddedData();

        } else {
            embeddedData = mediaItem.getEmbeddedData(objectMapper);
        }

        // Only non-null data gets the thumbnail cid and size; setEmbeddedData can still receive
        // null.
        if (embeddedData != null) {
            embeddedData.setCid(cid);
            embeddedData.setFileSize(size);
        }

        message.setEmbeddedData(embeddedData);
        message.setEmbeddedFile(embeddedFile);

        return true;
    }

    private boolean handleEphemeralMessage(ElvavoMessage message) {
        // Process the main text message body part at first
        if (!handleTextMessage(message)) {
            return false;
        }

        final EphemeralNotification ephemeralNotification = (EphemeralNotification) message.getNotification();

        final EmbeddedData embeddedData = new EmbeddedData();
        embeddedData.setCid(ephemeralNotification.getCid());
        // The embedded type is always set to JPEG, whatever the payload is.
        embeddedData.setType("image/jpeg");

        // Relies on handleTextMessage having already set the direction: echoes are outgoing and so
        // get a TTL of 0.
        final int ttl =
                (message.getDirection() == IM800Message.MessageDirection.INCOMING) ?
                        ephemeralNotification.getTTL() : 0;

        // Payload data is decrypted only for incoming messages with a positive TTL. Example: an
        // incoming TTL of 10 decrypts the data and stores 10 on the media item, while an echo
        // stores 0 and no data.
        if (ttl > 0) {
            embeddedData.setData(ElvavoSimpleCrypto.decrypt(ephemeralNotification.getData()));
        }

        message.setEmbeddedData(embeddedData);

        final DBMediaItem mediaItem = message.getMediaItem();
        if (mediaItem != null) {
            mediaItem.setEphemeralTtl(ttl);
        }

        return true;
    }

    private boolean handleAssetMessage(ElvavoMessage message) {
        // Process the main text message body part at first
        if (!handleTextMessage(message)) {
            return false;
        }

        // By this point the chat message has already been inserted, so a missing content type
        // rejects the asset while leaving that record in place.
        if (message.getContentType() == null) {
            return false;
        }

        final AssetNotification assetNotification = (AssetNotification) message.getNotification();

        final String mediaId = assetNotification.getResourceId();
        final EmbeddedResource.ResourceType resourceType = assetNotification.getResourceType();
        final EmbeddedResource.ResourceNetwork resourceNetwork = assetNotification.getResourceNetwork();

        final EmbeddedResource embeddedResource;

        // Remote resources are described by type and network only; every other type is keyed by
        // its resource id.
        if (resourceType == EmbeddedResource.ResourceType.remote) {
            embeddedResource = new EmbeddedResource(resourceType, resourceNetwork);

        } else {
            embeddedResource = new EmbeddedResource(mediaId, null, resourceType);
        }

        final DBMediaItem mediaItem = message.getMediaItem();
        // The resource is stored only when the message has a media item; the result is true either
        // way.
        if (mediaItem != null) {
            mediaItem.setEmbeddedResource(embeddedResource, objectMapper);
        }

        return true;
    }

    private void handleReceiptMessage(ElvavoMessage message) {
        final ReceiptNotification receiptNotification = (ReceiptNotification) message.getNotification();

        final String recordId = receiptNotification.getRecordId();
        final String preRecordId = receiptNotification.getPrevRecordId();
        final String stanzaId = receiptNotification.getStanzaId();

        // The receipt references the stanza id of the message that was displayed, and the record
        // extension carries the record id with its previous record id.
        message.addExtension(new MessageReceipt(MessageElementType.DISPLAYED_RECEIPT, stanzaId));
        message.addExtension(new Record(recordId, preRecordId));

        final Date d = ElvavoStringUtils.parseDate(receiptNotification.getTimestamp());
        // The date changes only when the timestamp parses.
        if (d != null) {
            message.getChatMessage().setDate(d.getTime());
        }
    }

    private void handleSystemTeamMessage(ElvavoMessage message) {
        // Used for the listed system types and for every unlisted type: the sender becomes the
        // team jid, and the room is derived from it as a SYSTEM_TEAM room.
        final String sysTeamJid = ChatConstant.getTeamJid();
        message.getChatMessage().setSenderId(sysTeamJid);
        message.getChatMessage().setRoomId(ChatConstant.toDisplayName(sysTeamJid, ElvavoChatType.SYSTEM_TEAM));
    }

    private String getLocalJid() {
        ElvavoConnectConfiguration configuration = connect.getConfiguration();
        // Example: user id u1 with application group g gives u1@g, which is compared with callers
        // and used as the chat id or name.
        return configuration.getUserId() + "@" + configuration.getApplicationGroup();
    }
}
