/*
 * Adapts the multi-user chat room manager for conference use and forwards chat and database
 * changes as conference events. Lookups go straight to the chat room manager. inviteMembers turns
 * that manager's asynchronous callback into a blocking call: it waits on a latch and rethrows any
 * failure as a conference exception with a mapped code. After registerListeners, two inner
 * listeners publish to the event center. One reacts to room property, room added, user-left and
 * participant-left notices. The other reacts to a setting row marking the chat room sync as done.
 */
package com.m800.sdk.conference.internal.chatroom;

import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.ChatRoomCreatedEvent;
import com.m800.sdk.conference.internal.event.ChatRoomsSyncedEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.CurrentUserLeftGroupEvent;
import com.m800.sdk.conference.internal.event.MediaChangedEvent;
import com.m800.sdk.conference.internal.event.session.ParticipantUnavailableEvent;
import com.m800.sdk.conference.internal.factory.ConferenceExceptionFactory;
import com.m800.sdk.conference.internal.factory.ManagedObjectContextFactory;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBSetting;
import com.elvavo.database.M800Table;
import com.elvavo.database.ElvavoSettingStore;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class GroupChatRoomManagerImpl implements GroupChatRoomManager {

    private final static String logTag = GroupChatRoomManagerImpl.class.getSimpleName();
    private IM800MultiUserChatRoomManager chatRoomManager;
    private ElvavoSettingStore settingStore;
    private M800Table chatRoomTable;
    private ConferenceEventCenter eventCenter;
    private Logger logger;
    /**
     * Both listeners are created once with the manager and are only attached to their sources when
     * registerListeners runs.
     */
    private ManagedObjectListener managedObjectListener = new ManagedObjectListener();
    private ChatRoomListener chatRoomListener = new ChatRoomListener();
    private DBChatRoomListener dbChatRoomListener;
    private ManagedObjectContextFactory contextFactory;
    private ConferenceExceptionFactory exceptionFactory;

    /**
     * Only stores its collaborators and attaches no listener, so no event is published until
     * registerListeners is called.
     */
    public GroupChatRoomManagerImpl(ConferenceEventCenter eventCenter,
                                    IM800MultiUserChatRoomManager chatRoomManager,
                                    M800Table chatRoomTable,
                                    ElvavoSettingStore settingStore,
                                    DBChatRoomListener dbChatRoomListener,
                                    ManagedObjectContextFactory contextFactory,
                                    ConferenceExceptionFactory exceptionFactory,
                                    Logger logger) {
        this.chatRoomManager = chatRoomManager;
        this.chatRoomTable = chatRoomTable;
        this.settingStore = settingStore;
        this.eventCenter = eventCenter;
        this.dbChatRoomListener = dbChatRoomListener;
        this.logger = logger;
        this.contextFactory = contextFactory;
        this.exceptionFactory = exceptionFactory;
    }

    @Override
    public boolean hasChatRoom(final String roomId) {
        // A room counts as present only when the chat room manager returns a non-null room for the
        // id.
        return chatRoomManager.getChatRoom(roomId) != null;
    }

    @Override
    public List<IM800MultiUserChatRoom> getChatRooms() {
        return chatRoomManager.getChatRooms();
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId) {
        // Copies into a new list, so a caller can change the result without touching the list the
        // chat room manager returned.
        List<IM800MultiUserChatRoomParticipant> chatRoomMembers = new ArrayList<IM800MultiUserChatRoomParticipant>();
        chatRoomMembers.addAll(chatRoomManager.getParticipants(roomId));
        return chatRoomMembers;
    }

    @Override
    public boolean isParticipantActive(final String roomId, final String participantId) {
        // The chat room manager takes the participant id first and the room id second, the reverse
        // of this method's parameters.
        final IM800MultiUserChatRoomParticipant participant = chatRoomManager.getParticipant(participantId, roomId);
        // An unknown participant is reported as inactive rather than raising an error.
        if (participant == null) {
            return false;
        }
        return participant.isActive();
    }

    @Override
    public int getParticipantCount(String roomId) {
        // Counts the same list that getParticipants copies, without making a copy.
        return chatRoomManager.getParticipants(roomId).size();
    }

    @Override
    public void registerListeners() {
        // The table listener watches for the sync setting row; the room listener is added to the
        // database room listener with null as its first argument.
        chatRoomTable.registerListener(managedObjectListener);
        dbChatRoomListener.addListener(null, chatRoomListener);
    }

    @Override
    public boolean isMediaEnabled(String roomId) {
        // Reads the "media" attribute of the room from "room_property"; Boolean.valueOf gives true
        // only for the text "true" in any letter case, so a null or any other value counts as
        // disabled.
        return Boolean.valueOf(ManagedObjectFactory.Attribute.getAttributeValue("room_property", "media", roomId));
    }

    @Override
    public void inviteMembers(final String roomId, final String[] invitees) throws M800ConferenceException {
        // The latch counts down from one, so whichever callback runs first releases the waiting
        // thread, and the error reference carries a failure out of the callback.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<M800ChatRoomError> error = new AtomicReference<M800ChatRoomError>();

        // The wait below has no timeout, so this call returns or throws only after one of these
        // callbacks has run.
        chatRoomManager.inviteMembers(roomId, invitees, new IM800MultiUserChatRoomManager.InviteMembersCallback() {
            @Override
            public void onInviteSuccess(String roomId, String[] invitees) {
                // Success leaves the error reference null, so the check after the wait does not
                // throw.
                latch.countDown();
            }

            @Override
            public void onInviteFailure(String roomId, String[] invitees, M800ChatRoomError chatRoomError, String exception) {
                // The error is stored before the countdown, so the waiting thread sees it once
                // await returns.
                error.set(chatRoomError);
                latch.countDown();
            }
        });

        // If the wait is interrupted, the interruption is logged, the interrupt status is restored
        // and the call fails with an undefined error, since the outcome is unknown.
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.logException(logTag, e);
            Thread.currentThread().interrupt();
            throw exceptionFactory.createException(10, R.string.error_undefined);
        }

        // Only a recorded chat room error throws here; success returns normally.
        if (error.get() != null) {
            throw toConferenceException(error.get());
        }
    }

    // Maps a chat room error to a conference exception with its error code and message resource.
    private M800ConferenceException toConferenceException(final M800ChatRoomError error) {
        // Starts from the undefined-error message, which the default branch keeps with code 10;
        // for example, SDK_TIMEOUT maps to code 31 with the timeout message.
        int errorCode;
        int errorResId = R.string.error_undefined;
        // Some errors share one result, for example FORBIDDEN_REQUEST and UNAUTHORIZED_USER both
        // map to code 71, and MUC_ITEM_NOT_FOUND and ITEM_NOT_FOUND both map to 2060.
        switch (error) {
            case FORBIDDEN_REQUEST:
            case UNAUTHORIZED_USER:
                errorCode = 71;
                errorResId = R.string.error_forbidden_request;
                break;
            case BAD_REQUEST:
            case INVALID_REQUEST:
                errorCode = 70;
                errorResId = R.string.error_bad_request;
                break;
            case INVALID_PARAMETER:
                errorCode = 20;
                errorResId = R.string.error_invalid_parameter;
                break;
            case NETWORK_NOT_AVAILABLE:
                errorCode = 30;
                errorResId = R.string.error_network_not_available;
                break;
            case SDK_TIMEOUT:
                errorCode = 31;
                errorResId = R.string.error_sdk_timeout;
                break;
            case INTERNAL_SERVER_ERROR:
                errorCode = 80;
                errorResId = R.string.error_internal_server_error;
                break;
            case NOT_CONNECTED_SERVER:
                errorCode = 90;
                errorResId = R.string.error_not_connected_server;
                break;
            case MUC_ITEM_NOT_FOUND:
            case ITEM_NOT_FOUND:
                errorCode = 2060;
                errorResId = R.string.error_muc_item_not_found;
                break;
            default:
                errorCode = 10;
        }
        return exceptionFactory.createException(errorCode, errorResId);
    }

    /**
     * Turns four room notices into conference events: a media property change, the current user
     * leaving, a room being added and a participant leaving. Every other callback does nothing.
     */
    private class ChatRoomListener implements IChatRoomListener {


        @Override
        public void onRoomUpdated(String roomJid, ElvavoChatType chatType, Date recentChatDate) {

        }

        @Override
        public void onRoomSubjectChanged(String roomJid, String newSubject) {

        }

        @Override
        public void onRoomPropertyChanged(String roomJid, String property, String value) {
            // The "media" property carries a boolean in its value, parsed the same way as
            // isMediaEnabled.
            if ("media".equals(property)) {
                final boolean mediaEnabled = Boolean.valueOf(value);
                MediaChangedEvent event = new MediaChangedEvent(roomJid, mediaEnabled);
                // Published on any change of the media property, whether the flag turned on or
                // off.
                eventCenter.publish(event);
            }
        }

        @Override
        public void onRoomDeleted(String roomJid, ElvavoChatType chatType) {

        }

        @Override
        public void onRoomRenamed(String roomJid, String newSubject) {

        }

        @Override
        public void onCurrentUserLeft(String jid) {
            logger.logInfo(logTag, "current user left the room:" + jid);
            // Logged, then published with the jid of the room the user left.
            eventCenter.publish(new CurrentUserLeftGroupEvent(jid));
        }

        @Override
        public void onRoomAdded(String roomJid, ElvavoChatType chatType) {
            // Any added room, whatever its chat type, is published as created.
            eventCenter.publish(new ChatRoomCreatedEvent(roomJid));
        }

        @Override
        public void onRoomLeft(String roomID) {

        }

        @Override
        public void onRoomUnreadChanged(String roomJid, ElvavoChatType chatType, int unreadMsgCount) {

        }

        @Override
        public void onParticipantAdded(String roomJid, ElvavoChatType chatType, DBChatParticipant chatParticipant) {

        }

        @Override
        public void onParticipantLeft(String roomJid, ElvavoChatType chatType, DBChatParticipant chatParticipant) {
            // The participant's jid is read from the participant object and published as
            // unavailable in that room.
            final String participantId = chatParticipant.getJid();
            logger.logInfo(logTag, "member" + chatParticipant.getJid() + " left the room:" + roomJid);
            eventCenter.publish(new ParticipantUnavailableEvent(roomJid, participantId));
        }

        @Override
        public void onParticipantRoleChanged(String roomJid, DBChatParticipant chatParticipant) {

        }
    }

    /**
     * Receives changes from the chat room table; the cast assumes every changed object is a
     * DBSetting.
     */
    private class ManagedObjectListener implements ManagedObjectContext.ManagedObjectListener {

        @Override
        public void onChanged(ManagedObject object) {
            DBSetting dbSetting = (DBSetting) object;
            // Only the row whose key equals the setting store's key matters; changes to other rows
            // are ignored.
            if (dbSetting.getKey().equals(settingStore.getKey())) {
                // Only the stored text "1" counts as synced; any other value publishes nothing, so
                // the sync event fires each time the row is written as "1".
                final boolean isSynced = dbSetting.getValue().equals("1");
                if (isSynced) {
                    logger.logInfo(logTag, "ChatRoom synced:" + isSynced);
                    eventCenter.publish(new ChatRoomsSyncedEvent());
                }
            }
        }
    }
}
