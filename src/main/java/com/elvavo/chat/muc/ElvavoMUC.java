/*
 * Represents a group chat room on top of the base chat room. It sends group changes (theme, image,
 * subject, personal properties, roles, invites, kicks and leaving) over the room's channel, and
 * keeps local group state in the DB room and in room properties. Each sender returns the channel's
 * result code, or logs and returns NOT_CONNECTED_SERVER when there is no channel. Incoming
 * messages are processed on a scheduler: each is applied through a SyncGroupTask, the unread count
 * and last message are updated, and a server sync is requested when the task reports the room out
 * of sync.
 */
package com.elvavo.chat.muc;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.GroupChangePropertiesRequest;
import com.elvavo.chat.packet.GroupChangeRoleRequest;
import com.elvavo.chat.packet.GroupInviteRequest;
import com.elvavo.chat.packet.GroupKickRequest;
import com.elvavo.chat.packet.LeaveGroupRequest;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.GroupChangeRoles;
import com.elvavo.chat.packet.element.GroupInvite;
import com.elvavo.chat.packet.element.GroupKick;
import com.elvavo.chat.packet.element.GroupLeave;
import com.elvavo.chat.packet.element.GroupProperties;
import com.elvavo.chat.packet.element.GroupProperty;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.MD5;
import com.elvavo.utils.ElvavoScheduler;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class ElvavoMUC extends ElvavoChatRoom {
    private static final String TAG = ElvavoMUC.class.getSimpleName();

    /**
     * These are the notification values as stored in room properties; getNotificationStatus maps a
     * stored lowercase value back by upper-casing it, so "silent" becomes SILENT.
     */
    public enum NotificationStatus {
        ON("on"),
        OFF("off"),
        SILENT("silent");

        String value;

        NotificationStatus(String val){
            this.value = val;
        }

        public String getValue(){
            return value;
        }
    }

    /**
     * One SyncGroupTask per room; insertMessage feeds each incoming message to it and treats a
     * true result as a sign that the local group info is out of sync.
     */
    private SyncGroupTask syncTask = new SyncGroupTask();

    public ElvavoMUC(DBChatRoom dbRoom, IElvavoConnect connect, ChatRoomModule module) {
        super(dbRoom, connect, module);
    }

    @Override
    public void deliver(ElvavoMessage message) {
        // Only marks the message starred; nothing else is done with it here.
        message.setStarred(true);
    }

    public int changeTheme(String theme) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            // The message carries a GroupProperties extension with a single theme property, and
            // the change travels as a regular message rather than an IQ, so no callback reports
            // the server's answer.
            ElvavoMessage chatMessage = createMessage(true);
            GroupProperties properties = new GroupProperties();
            GroupProperty property = new GroupProperty(ElvavoChatRoomProperty.theme.getPropertyName(), theme);
            properties.addProperty(property);

            chatMessage.addExtension(properties);
            return elvavoChannel.sendMessage(chatMessage);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change group properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int changeGroupImage(String image) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            ElvavoMessage chatMessage = createMessage(true);
            GroupProperties properties = new GroupProperties();
            // The property value is the literal "[image]" marker, while the image data itself goes
            // in the property body.
            GroupProperty property = new GroupProperty(ElvavoChatRoomProperty.groupImage.getPropertyName(), "[image]");
            property.setBody(image);
            properties.addProperty(property);

            chatMessage.addExtension(properties);
            return elvavoChannel.sendMessage(chatMessage);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change group properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int changeSubject(String subject) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            ElvavoMessage chatMessage = createMessage(true);
            // A subject change is only the subject field on a room message, with no properties
            // extension.
            chatMessage.setSubject(subject);
            return elvavoChannel.sendMessage(chatMessage);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change group properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int changeProperties(Map<String, String> properties, final ElvavoIQCallback callback) {
        // The request is built before the channel check. Every map entry becomes a user-scoped
        // property, and an empty map sends a request with no properties.
        final GroupProperties groupProperties = new GroupProperties();
        groupProperties.setGroupId(getRoomJid());
        for (Map.Entry<String, String> property : properties.entrySet()) {
            GroupProperty groupProperty = new GroupProperty(property.getKey(), property.getValue());
            groupProperty.setScope("user");
            groupProperties.addProperty(groupProperty);
        }
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            return elvavoChannel.sendIQ(new GroupChangePropertiesRequest(groupProperties), new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ rsp) {
                    // Local state changes only after the server accepts. applyProperties then
                    // stores just the notification and smartNotification values from the request,
                    // and an error leaves local properties untouched.
                    applyProperties(groupProperties.getProperties().values());
                    if (callback != null) {
                        callback.onIQResultForId(packetId, rsp);
                    }
                }

                @Override
                public void onIQError(ElvavoIQ rsp) {
                    if (callback != null) {
                        callback.onIQError(rsp);
                    }
                }
            });
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change personal properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int promoteMember(String jid, ElvavoIQCallback callback) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            // Builds a one-member role change that sets the given jid to Admin; demoteMember
            // builds the same request with Member.
            GroupChangeRoles roles = new GroupChangeRoles(getRoomJid());
            ChatMember member = new ChatMember();
            member.setJid(jid);
            member.setRole(ElvavoChatMemberRole.Admin);
            roles.addMember(member);
            // The caller's callback goes straight to sendIQ, so no local role state changes here
            // whatever the answer.
            return elvavoChannel.sendIQ(new GroupChangeRoleRequest(roles), callback);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change personal properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int demoteMember(String jid, ElvavoIQCallback callback) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            GroupChangeRoles roles = new GroupChangeRoles(getRoomJid());
            ChatMember member = new ChatMember();
            member.setJid(jid);
            member.setRole(ElvavoChatMemberRole.Member);
            roles.addMember(member);
            return elvavoChannel.sendIQ(new GroupChangeRoleRequest(roles), callback);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change personal properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int inviteMembers(String[] jids, ElvavoIQCallback callback) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            GroupInvite invite = new GroupInvite(getRoomJid());
            // Each jid becomes a member with only its jid set. An empty array sends an invite with
            // no members, and a null array throws NullPointerException here.
            for (String jid : jids) {
                ChatMember member = new ChatMember();
                member.setJid(jid);

                invite.addMember(member);
            }

            return elvavoChannel.sendIQ(new GroupInviteRequest(invite), callback);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change personal properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int kickMembers(String[] jids, ElvavoIQCallback callback) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            GroupKick groupKick = new GroupKick(getRoomJid());
            // Members are built the same way as in inviteMembers and sent as a kick request, with
            // no local change on the answer.
            for (String jid : jids) {
                ChatMember member = new ChatMember();
                member.setJid(jid);

                groupKick.addMember(member);
            }

            return elvavoChannel.sendIQ(new GroupKickRequest(groupKick), callback);
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change personal properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public int leaveGroup(final ElvavoIQCallback callback) {
        ElvavoChannel elvavoChannel = getChannel();
        if (elvavoChannel != null) {
            GroupLeave groupLeave = new GroupLeave(getRoomJid());
            LeaveGroupRequest leaveGroupRequest = new LeaveGroupRequest(groupLeave);
            return elvavoChannel.sendIQ(leaveGroupRequest, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ rsp) {
                    // On success the room is marked as left (stored as read-only), each
                    // participant returned for the room is set inactive, and the room is refreshed
                    // before the caller's callback runs.
                    setLeft(true);
                    Collection<DBChatParticipant> participants = getHelper().getAllChatParticipants(getRoomJid(), getDbContext());
                    for (DBChatParticipant participant : participants) {
                        participant.setActive(false);
                    }
                    refreshRoom();

                    if (callback != null) {
                        callback.onIQResultForId(packetId, rsp);
                    }
                }

                @Override
                public void onIQError(ElvavoIQ rsp) {
                    if (callback != null) {
                        callback.onIQError(rsp);
                    }
                }
            });
        }
        Log.error(TAG, "elvavoChannel is null! Cannot change personal properties!");
        return ElvavoError.NOT_CONNECTED_SERVER.getCode();
    }

    public void syncGroupInfo() {
        IElvavoConnect connect = getConnect();
        if (connect != null) {
            // Only asks the connection to sync by room jid; with no connection the call does
            // nothing.
            connect.syncGroupInfo(this.getRoomJid());
        }
    }

    public long getLastActivityTime() {
        // Activity time is the DB room's version field, which setLastActivityTime also writes.
        return getDbRoom().getVersion();
    }

    /**
     * The group subject, kept in the DB room's name field (see setLastSyncToken).
     */
    public String getRoomName() {
        return getDbRoom().getRoomName();
    }

    /*package*/ void setOwner(String ownerJid) {
        getDbRoom().setOwner(ownerJid);
    }

    /*package*/ void setLastSyncToken(String token) {
        // The token goes into the room-name field, which getRoomName also reads, so after a sync
        // token is set getRoomName returns that token.
        getDbRoom().setRoomName(token);
    }

    /*package*/ void setLeft(boolean left) {
        // Leaving is stored as the DB room's read-only flag.
        getDbRoom().setReadonly(left);
    }

    /*package*/ void setLastActivityTime(long version) {
        getDbRoom().setVersion(version);
    }


    @Override
    public void insertMessageAsync(ElvavoMessage msg, InsertMessageCallback insertCallback, ElvavoScheduler scheduler) {
        // The message is processed later on the given scheduler, and the insert callback receives
        // the message and runs only after insertMessage finishes.
        scheduler.submit(new ProcessMessageTask(msg, insertCallback));
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getChatId() {
        // The chat id is the helper's room-id prefix alone.
        return getHelper().getRoomIdPrefix();
    }

    protected void insertMessage(ElvavoMessage message) {
        Log.debug(TAG, "Task for inserting message to MUC...");

        // applyMessage runs first so that group changes in the message reach the room before the
        // unread count and last message are saved. The sync request comes last and only when
        // applyMessage returned true.
        boolean outOfSync = syncTask.applyMessage(message, this);
        updateRoomState(message);

        if (outOfSync) {
            Log.debug(TAG, "Group chat " + this.getRoomJid() + " info is out of sync, update...");
            syncGroupInfo();
        }
    }

    private class ProcessMessageTask implements Runnable {
        private ElvavoMessage message;
        private InsertMessageCallback callback;

        private ProcessMessageTask(ElvavoMessage message, InsertMessageCallback insertCallback) {
            this.message = message;
            this.callback = insertCallback;
        }

        @Override
        public void run() {
            insertMessage(message);

            // A null callback is allowed; the message is still inserted.
            if (callback != null) {
                callback.setMessage(message);
                callback.run();
            }
        }
    }

    private void updateRoomState(ElvavoMessage message) {
        // The counter grows by one only for displayable messages whose messageId changed and whose
        // status is INCOMING_UNREAD, so 3 becomes 4. Non-displayable messages change neither the
        // counter, the last message nor the database here.
        if (message.isDisplayable()) {
            // New unread message
            if (message.getChatMessage().hasChange("messageId") &&
                    message.getStatus() == IM800Message.MessageStatus.INCOMING_UNREAD) {
                // Update unread counter
                int unreadCount = getDbRoom().getUnreadCount() + 1;
                getDbRoom().setUnreadCount(unreadCount);
            }
            sendMessageDbManager.updateLastMessage(message, chatRoom);
            // new changes in dbContext, need to attach again
            message.getObjectContext().register(getDbRoom());
            message.saveToDatabase();
        }
    }

    private void applyProperties(Collection<GroupProperty> properties) {
        if (properties == null) {
            return;
        }
        for (GroupProperty property : properties) {
            ElvavoChatRoomProperty mProperty = ElvavoChatRoomProperty.fromPropertyName(property.getName());
            if (mProperty == null) {
                // Property not yet supported
                continue;
            }
            String value = property.getValue();
            // Known property names other than notification and smartNotification are ignored here,
            // so a theme or image value passed to changeProperties is not stored by this path.
            switch (mProperty) {
                case notification:
                case smartNotification:
                    this.setRoomProperty(mProperty.name(), value);
                    break;
            }
        }
    }

    /**
     * Callback for decoding group image data; it decides whether the decoded image's token becomes
     * the stored group image token.
     */
    private class DecodeGroupIconTask implements ImageHelper.DecodeImageDataCallback {
        @Override
        public boolean onDecodeFinished(boolean success, String imageToken, Map<ImageHelper.ImageCacheType, File> rs, boolean cached) {
            if (success) {
                String currentToken = getGroupImageToken();
                // A token equal to the current one needs no change; an empty current token or a
                // different one goes on to the image check.
                boolean updateToken = TextUtils.isEmpty(currentToken) || !imageToken.equals(currentToken);

                if (updateToken) {
                    // Only accept a token that matches the stored group image
                    String roomImage = getGroupImage();
                    // For example, with current token "a" and decoded token "b", "b" is stored
                    // only when no group image is stored or when the MD5 of the stored image
                    // string equals "b". Data that no longer matches the stored image therefore
                    // cannot set the token.
                    updateToken = TextUtils.isEmpty(roomImage) || imageToken.equals(MD5.hashString(roomImage));
                }

                if (updateToken) {
                    setGroupImageToken(imageToken);
                }
            }

            // Returns the cached flag it was given, whatever the token outcome.
            return cached;
        }

        @Override
        public boolean isWeak() {
            return false;
        }
    }

    public boolean isSmartNotificationOn() {
        String status = getRoomProperty(ElvavoChatRoomProperty.smartNotification.name());
        // No stored value counts as on; any value other than "on", such as "off" or "silent",
        // counts as off.
        return TextUtils.isEmpty(status) || status.equals(NotificationStatus.ON.getValue());
    }

    public NotificationStatus getNotificationStatus() {
        String status = getRoomProperty(ElvavoChatRoomProperty.notification.name());
        // No stored value means ON. A value outside on, off and silent makes valueOf throw
        // IllegalArgumentException.
        return TextUtils.isEmpty(status) ? NotificationStatus.ON : NotificationStatus.valueOf(status.toUpperCase());
    }

    /*package*/ void updateGroupImage(final String data) {
        // Non-empty data is stored as the group image and then decoded, after which
        // DecodeGroupIconTask may update the token. Empty or null data clears both the image and
        // its token.
        if (!TextUtils.isEmpty(data)) {
            this.setRoomProperty(ElvavoChatRoomProperty.groupImage.name(), data);
            ImageHelper.processBase64ImageData(data, new DecodeGroupIconTask());
        } else {
            // If image delete
            this.setRoomProperty(ElvavoChatRoomProperty.groupImage.name(), "");
            this.setGroupImageToken("");
        }
    }

    public void setGroupImageToken(String imageToken) {
        // A null token is stored as an empty string.
        this.setRoomProperty(ElvavoChatRoomProperty.groupImageToken.name(), imageToken == null ? "" : imageToken);
    }

    public String getGroupImageToken() {
        return getRoomProperty(ElvavoChatRoomProperty.groupImageToken.name());
    }

    public String getGroupImage() {
        return getRoomProperty(ElvavoChatRoomProperty.groupImage.name());
    }
}
