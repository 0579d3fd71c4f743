/*
 * Keeps a local group chat room in step with the server, using a version number per room and per
 * participant. applyMessage compares a message's packet id with the room's last activity time,
 * applies control messages, and returns true when a gap means a full sync is needed; syncGroup
 * then applies a whole ChatGroup snapshot. Both paths go through processGroupInfo and addMembers,
 * which stamp participants with the version and skip any participant already holding a newer one,
 * so an older update never overwrites a newer role or activity state.
 */
package com.elvavo.chat.muc;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.ChatOwner;
import com.elvavo.chat.packet.element.GroupProperty;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.UserProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Holds no state; every call works only on the room and contexts passed in.
 */
class SyncGroupTask {
    private static final String tag = "SyncGroupTask";

    /**
     * Returns true only when the caller must run a full group sync; the room's last activity time
     * is its current version and the message's packet id is the message version. Example: current
     * 10, message 12, a control type and no group: the change is applied and current counts as 11,
     * 11 < 12 so version 11 is missing, and true is returned without moving the room version. With
     * message 11 the same steps end at 11, the room version becomes 11 and false is returned.
     */
    boolean applyMessage(ElvavoMessage msg, ElvavoMUC room) {
        long curVersion = room.getLastActivityTime();
        long msgVersion = msg.getPacketId();

        Log.debug(tag, "curVersion=" + curVersion + " msgVersion=" + msgVersion);

        //If message version is equal or smaller than current version, do not need to apply message content.
        if (msgVersion <= curVersion) {
            Log.warn(tag, "Current group version is greater than or equal to message version, no need to apply message content");
            return false;
        }

        // Only control messages change room state; applying one counts as covering the version
        // right after the current one.
        if (msg.getContentType().isControlMessage()) {
            //Apply message content
            applyControlMessage(msg, msgVersion, room);
            curVersion++;
        }

        // If the message carries no group info and versions are still missing
        // in between, a full group sync is needed.
        boolean needSyncGroup = msg.getGroup() == null && curVersion < msgVersion;

        // Returning here leaves the room version unchanged, so the later full sync sets it instead
        // of this message.
        if (needSyncGroup) {
            return true;
        }

        //Update group version
        Log.debug(tag, "Set group version to " + msgVersion);
        room.setLastActivityTime(msgVersion);

        return false;
    }

    /**
     * Applies a full group snapshot in a context created here; the room is built through the chat
     * room factory and the group's version becomes the room version. Nothing is saved when the
     * group is null or has an empty id, because processGroupInfo then returns null.
     */
    void syncGroup(ChatGroup group) {
        ManagedObjectContext context = new ManagedObjectContext();

        //Get group version
        long version = group.getVersion();
        long latestVersion = version;

        ElvavoMUC room = processGroupInfo(group, null, latestVersion, context);

        if (room != null) {
            room.setLastActivityTime(latestVersion);
            context.save();
        }
    }

    /**
     * Writes subject, owner, properties and the full member list of a group onto a room and
     * returns it, or returns null for a null group or an empty group id. A null room is created
     * from the factory with the group's id, the group chat type and the created date; a given room
     * is updated in place. A null subject or owner leaves the room's current value, and members go
     * through addMembers with removeOthers set.
     */
    private ElvavoMUC processGroupInfo(ChatGroup group, ElvavoMUC room, long version, ManagedObjectContext context) {
        if (group == null) {
            return null;
        }

        String jid = group.getGroupId();
        if (TextUtils.isEmpty(jid)) {
            return null;
        }

        if (room == null) {
            room = (ElvavoMUC) ElvavoChatRoomFactory.createChatRoom(jid, ElvavoChatType.GROUP, context, null, group.getCreatedDate());
        }

        Log.debug(tag, "Process group info for room " + jid);

        //Set group subject
        String subject = group.getSubject();
        if (subject != null) {
            Log.debug(tag, "Set room subject: " + subject);
            room.setLastSyncToken(subject);
        }

        //Set owner
        ChatOwner owner = group.getOwner();
        if (owner != null) {
            Log.debug(tag, "Set room owner: " + owner.getJid());
            room.setOwner(owner.getJid());
        }

        //Set properties
        applyGroupProperties(group.getProperties(), room);

        //Add/Update members
        addMembers(room, group.getMembers(), version, true, context);

        return room;
    }

    /**
     * Applies one control message's change using the message's own object context for database
     * writes. Every handled type except groupchat_left also clears the room's left flag; unhandled
     * types change nothing.
     */
    private void applyControlMessage(ElvavoMessage msg, long version, ElvavoMUC room) {
        ManagedObjectContext context = msg.getObjectContext();

        IM800Message.MessageContentType type = msg.getContentType();

        Log.debug(tag, "Apply control message's change to group chat room, message type: " + type);

        switch (type) {
            //Set room subject
            case groupchat_subject:
                // For this type the new subject is taken from the message jid, not the body.
                room.setLastSyncToken(msg.getJid());
                room.setLeft(false);
                break;

            //Set group image
            case groupchat_image:
                room.updateGroupImage(msg.getBody());
                room.setLeft(false);
                break;

            //Set group theme
            case groupchat_theme:
                room.setRoomProperty(ElvavoChatRoomProperty.theme.name(), msg.getBody());
                room.setLeft(false);
                break;

            // Listed members are added with removeOthers false, so existing members stay active;
            // if the message also carries a group, processGroupInfo applies it to this room with
            // removeOthers true for its own member list, and a null group is a no-op there.
            case groupchat_joined:
                //Add/Update the joined members
                addMembers(room, msg.getMembers(), version, false, context);

                //Set room subject
                String subject = msg.getJid();
                if (subject != null) {
                    Log.debug(tag, "Set room subject: " + subject);
                    room.setLastSyncToken(subject);
                }

                //Apply the group info carried by the message
                processGroupInfo(msg.getGroup(), room, version, context);
                room.setLeft(false);
                break;

            //Update member roles
            case groupchat_roles_admin:
            // Role changes reuse addMembers, which overwrites role and version for each listed
            // member whose stored version is not newer.
            case groupchat_roles_member:
                addMembers(room, msg.getMembers(), version, false, context);
                room.setLeft(false);
                break;

            // Only participants change here; the left flag is set inside updateParticipants from
            // whether the current user is among the members.
            case groupchat_left:
                updateParticipants(room, msg.getMembers(), version, context);
                break;

            default:
                break;
        }
    }

    /**
     * Deactivates listed members already stored for the room and sets the room's left flag from
     * whether the current user is one of them. The lookup passes false, unlike addMembers, and
     * null results are skipped. A participant whose stored version is newer than this event is
     * left as it is and does not count toward leaving: if u leaves at version 20 but u's record is
     * at 22, u stays active and the room is not marked left.
     */
    private void updateParticipants(ElvavoMUC room, Set<ChatMember> members, long version, ManagedObjectContext context) {
        //update participant
        ElvavoChatRoom.ChatRoomHelper helper = room.getHelper();

        String userId = helper.getCurrentUserId();
        boolean isSelfOut = false;

        for (ChatMember member : members) {
            String memberId = member.getJid();

            DBChatParticipant participant = helper.getChatParticipant(memberId, room.getRoomJid(), false, context);
            if (participant != null && participant.getVersion() <= version) {
                participant.setActive(false);
                participant.setVersion(version);

                isSelfOut = isSelfOut || TextUtils.equals(memberId, userId);
            }
        }

        // This also clears the left flag when the current user is not among the members processed.
        room.setLeft(isSelfOut);

        if (isSelfOut) {
            //We are not in this room, mark all participants as inactive locally
            for (DBChatParticipant participant : helper.getAllChatParticipants(room.getRoomJid(), context)) {
                participant.setActive(false);
            }
        }
    }

    /**
     * Maps each group property onto the room. Names unknown to ElvavoChatRoomProperty are stored
     * under their raw name; groupImage updates the image from the property body; theme,
     * notification and smartNotification are stored under the enum name; other known constants are
     * ignored. A null collection changes nothing.
     */
    private void applyGroupProperties(Collection<GroupProperty> collection, ElvavoMUC room) {
        if (collection == null) {
            return;
        }

        ElvavoChatRoomProperty property;

        for (GroupProperty prop : collection) {
            property = ElvavoChatRoomProperty.fromPropertyName(prop.getName());

            if (property == null) {
                room.setRoomProperty(prop.getName(), prop.getValue());
                continue;
            }

            switch (property) {
                //Update group image
                case groupImage:
                    room.updateGroupImage(prop.getBody());
                    break;

                //Update theme and notification properties
                case theme:
                case notification:
                case smartNotification:
                    room.setRoomProperty(property.name(), prop.getValue());
                    break;
            }
        }
    }

    /**
     * Creates or updates one participant per member at the given version and marks it active. Each
     * participant is loaded in a throwaway context and unregistered from it so it can be
     * registered in the caller's context instead. A participant whose stored version is greater
     * than version is skipped: stored 15 with an update at 12 keeps the version-15 role. Its id is
     * still added to userIds.
     */
    private void addMembers(ElvavoMUC room, Set<ChatMember> members, long version, boolean removeOthers, ManagedObjectContext context) {
        if (members == null) {
            return;
        }

        List<String> userIds = new ArrayList<>();

        String roomJid = room.getRoomJid();

        for (ChatMember member : members) {
            String userId = member.getJid();

            userIds.add(userId);

            ManagedObjectContext c = new ManagedObjectContext();
            DBChatParticipant participant = room.getHelper().getChatParticipant(member.getJid(), roomJid, true, c);
            c.unregister(participant);

            if (participant.getVersion() > version) {
                //The latest version of participant is a newer one, just ignore this one
                continue;
            }

            // Only participants that pass the version check join the caller's context.
            context.registerAt(0, participant);

            participant.setIdentityType(ElvavoChatType.GROUP);
            participant.setVersion(version);
            participant.setRole(member.getRole());
            participant.setJoinedOn(member.getJoinedOn());

            //Mark user as active
            participant.setActive(true);

            // Without a profile in the member, the user id is queued for fetching at normal
            // priority when the room has a connection; otherwise the profile is written through
            // the same context.
            UserProfile profile = member.getUserProfile();
            if (profile == null) {
                IElvavoConnect connect = room.getConnect();
                if (connect != null) {
                    connect.getUserProfileManager().addUserId(userId, UserProfileManager.Priority.NORMAL);
                }
            } else {
                ManagedObjectFactory.UserProfile.saveUserProfileWithContext(userId, profile, context);
            }
        }

        // Runs only when removeOthers is set and at least one member was listed, so an empty set
        // never deactivates anyone. The context is saved before the query so the rows written
        // above are stored first; each participant the helper returns for this room and id list is
        // then stamped with the version and set inactive.
        if (removeOthers && userIds.size() > 0) {
            context.save();

            List<DBChatParticipant> participantList = room.getHelper().getChatParticipants(roomJid, userIds, context);
            for (DBChatParticipant p : participantList) {
                p.setVersion(version);
                p.setActive(false);
            }
        }
    }
}
