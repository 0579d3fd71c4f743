/*
 * Manages group chat rooms on both the network side and the local database side. Public methods
 * build group IQ requests (create, invite, leave, kick, promote or remove admins, notification
 * switches, membership query) and send them through the channel held by ElvavoConnectImpl. Several
 * success handlers pass the reply to setGroupVersion, which stores the server's room version or,
 * when versions were skipped, fetches the full group info that updateGroupInfo compares against
 * local members. Incoming group messages go through insertElvavoMessage to InsertMUCMessageToDB on
 * the executor, which finds or creates the room and applies properties, joins, leaves, theme,
 * roles and version before storing the message or passing on a chat state. Shared state includes
 * the room's stored version, the mMembers cache, the needUpdateMemberShip flag, the per-room
 * isGettingInfo flag and the database membership-sync flags.
 */
package com.elvavo.chat;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.IM800Message.MessageContentType;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.chat.message.IM800Message.MessageType;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.groupchat.GroupCreateRequest;
import com.elvavo.channel.packet.groupchat.GroupInfoRequest;
import com.elvavo.channel.packet.groupchat.GroupInfoResponse;
import com.elvavo.channel.packet.groupchat.GroupVersionResponse;
import com.elvavo.channel.packet.groupchat.InviteUserRequest;
import com.elvavo.channel.packet.groupchat.KickMemberRequest;
import com.elvavo.channel.packet.groupchat.LeaveGroupRequest;
import com.elvavo.channel.packet.groupchat.MembershipRequest;
import com.elvavo.channel.packet.groupchat.MembershipResponse;
import com.elvavo.channel.packet.groupchat.MuteNotificationRequest;
import com.elvavo.channel.packet.groupchat.PromoteAdminRequest;
import com.elvavo.channel.packet.groupchat.RemoveAdminRequest;
import com.elvavo.channel.packet.groupchat.SetSmartNotificationRequest;
import com.elvavo.chat.ElvavoChatMember.Role;
import com.elvavo.chat.MessageElementFactory.GroupJoined;
import com.elvavo.chat.MessageElementFactory.GroupLeft;
import com.elvavo.chat.MessageElementFactory.GroupProperties;
import com.elvavo.chat.MessageElementFactory.GroupRoles;
import com.elvavo.chat.MessageElementFactory.MessageAddresses;
import com.elvavo.chat.MessageElementFactory.MessageProperty;
import com.elvavo.chat.MessageElementFactory.MessageTheme;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IMessageListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.TransferImageUtils;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Group flavour of ElvavoChatRoom: it addresses outgoing messages to the multicast domain and
 * turns group control elements into participant and room updates.
 */
public class ElvavoMUC extends ElvavoChatRoom {
    private static final String tag = ElvavoMUC.class.getSimpleName();

    /**
     * Set while a GroupInfoRequest for this room is pending, so sendUpdateGroupInfoRequest does
     * not start a second one; cleared on result, on error, or when sending does not return
     * NO_ERROR.
     */
    private AtomicBoolean isGettingInfo = new AtomicBoolean(false);

    /**
     * Wraps an existing DBChatRoom record through the superclass constructor.
     */
    protected ElvavoMUC(DBChatRoom room) {
        super(room);
    }

    /**
     * Builds or looks up the group room named by an incoming message, using the room id from the
     * message data and the message subject as the name.
     */
    public static ElvavoChatRoom createChatRoom(ElvavoMessage message) {
        String roomId = message.getData().getRoomId();
        String subject = message.getSubject();

        return createChatRoom(roomId, subject);
    }

    /**
     * Delegates to the base factory with the GROUP type, then sets the name only when the subject
     * is non-empty, so a null or empty subject leaves any existing room name untouched.
     */
    public static ElvavoChatRoom createChatRoom(String roomId, String subject) {
        ElvavoChatRoom chatRoom = createChatRoom(roomId, ElvavoChatType.GROUP, null, false);

        if (!TextUtils.isEmpty(subject)) {
            chatRoom.setRoomName(subject);
        }

        return chatRoom;
    }

    /**
     * Create a new chat room on the server.
     *
     * @param members   Set of {@link ElvavoChatMember}s to be invited
     */
    public static int createChatRoom(Set<ElvavoChatMember> members, Map<String, String> rooms, String room_name, final Callback callback) {
        // The request is only sent when a channel exists and reports connected; otherwise the
        // callback, if any, receives NETWORK_NOT_AVAILABLE and that same code is returned, so the
        // caller sees the failure both ways.
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        if (channel != null && channel.isConnected()) {
            GroupCreateRequest request = new GroupCreateRequest();

            // Null members, null properties and a null name are each skipped, so the request
            // carries only what was given; each map entry becomes one group property with the same
            // key and value.
            if (members != null) {
                for (ElvavoChatMember member : members) {
                    request.addMember(member);
                }
            }

            if (rooms != null) {
                for (String key: rooms.keySet()) {
                    request.addProperty(key, rooms.get(key));
                }
            }

            if (room_name != null) {
                request.setSubject(room_name);
            }

            // Returns the code from sendIQ right away; the server's answer comes later through the
            // anonymous callback. Success only calls complete(), without touching local room data.
            return channel.sendIQ(request, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ packet) {
                    if (callback != null) {
                        callback.complete();
                    }
                }

                @Override
                public void onIQError(ElvavoIQ packet) {
                    // The server error is split into its ElvavoError type and message for the
                    // caller; a null callback means the error is dropped.
                    ElvavoPacketError error = packet.getPacketError();
                    if (callback != null) {
                        callback.error(error.getElvavoError(), error.getMessage());
                    }
                }
            });
        } else {
            Log.e(tag, "Connection is not valid");
            if (callback != null) {
                callback.error(ElvavoError.NETWORK_NOT_AVAILABLE, "Create Room");
            }
            return ElvavoError.NETWORK_NOT_AVAILABLE.getCode();
        }
    }

    /**
     * Invite a list of {@link ElvavoChatMember}s into an existing chat room or chat group.
     *
     * @param members Set of {@link ElvavoChatMember}s who are invited
     * @return The result of sending the request, or {@link ElvavoError#NETWORK_NOT_AVAILABLE}
     * if the connection is not valid.
     */
    public int inviteToRoom(Set<ElvavoChatMember> members) {
        // Public entry point without a callback, so the caller learns only whether sending worked
        // from the returned code, not the server's verdict.
        return inviteToRoom(members, null);
    }

    /**
     * The only caller passes a null callback, so in practice both handlers below reduce to the
     * timeout reconnect check.
     */
    private int inviteToRoom(Set<ElvavoChatMember> members, final Callback callback) {
        String roomId = getData().getRoomId();
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();

        if (channel != null && channel.isConnected()) {
            InviteUserRequest packet = new InviteUserRequest();
            // The request carries the inviting user's identity and the room id along with every
            // invited member.
            final ElvavoChatMember currentUser = getCurrentUserAsMember();
            packet.setUserIdentity(currentUser.toUserIdentity());
            packet.setGroupId(roomId);
            packet.addMembers(members);

            ElvavoIQCallback listener = new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ packet) {
                    if (callback != null) {
                        callback.complete();
                    }
                }

                @Override
                public void onIQError(ElvavoIQ packet) {
                    // A timed-out invite triggers a reconnect before the caller is told; the error
                    // handed on has no ElvavoError type, only the text.
                    reconnectToBackup(packet);
                    if (callback != null) {
                        ElvavoPacketError error = packet.getPacketError();
                        // This callback receives no ElvavoError type, only the error message.
                        callback.error(null, error.getMessage());
                    }
                }
            };

            return channel.sendIQ(packet, listener);
        } else {
            // Unlike createChatRoom, this branch does not call the callback; the caller only gets
            // the returned error code.
            Log.e(tag, "Connection is not valid");
            return ElvavoError.NETWORK_NOT_AVAILABLE.getCode();
        }
    }

    /**
     * Only an SDK_TIMEOUT error forces a reconnect (with true passed to reconnect); server-side
     * errors such as a refused request leave the connection alone.
     */
    private void reconnectToBackup(IElvavoPacket packet) {
        if (packet.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
            ElvavoConnectImpl.getInstance().reconnect(true);
        }
    }

    /**
     * Maps the flag to the ON or SILENT configuration value and sends it as a SET request for this
     * room; for example enable=false sends SILENT.
     */
    public int enableRoomNotification(final boolean enable, final Callback callback) {
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        if (channel != null && channel.isConnected()) {

            String config = ElvavoChatRoom.NotificationConfigValue.ON.getValue();
            if (!enable) {
                config = ElvavoChatRoom.NotificationConfigValue.SILENT.getValue();
            }

            String roomId = getData().getRoomId();
            MuteNotificationRequest request = new MuteNotificationRequest(roomId, config);
            request.setType(IQ.Type.SET);

            return channel.sendIQ(request, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ packet) {
                    Log.d(tag, "MuteNotificationRequest complete");
                    if (callback != null)
                        callback.complete();

                    // The reply may carry the room's new version, so it is compared after the
                    // caller is told of success; see setGroupVersion(ElvavoIQ) for how gaps are
                    // handled.
                    setGroupVersion(packet);
                }

                @Override
                public void onIQError(ElvavoIQ packet) {
                    Log.e(tag, "MuteNotificationRequest error");
                    ElvavoPacketError error = packet.getPacketError();
                    // A timeout reconnects first, then the caller gets the typed error and
                    // message.
                    reconnectToBackup(packet);
                    if (callback != null)
                        callback.error(error.getElvavoError(), error.getMessage());
                }
            });
        } else {
            Log.e(tag, "enableRoomNotification, Connection is not valid");
            return ElvavoError.NETWORK_NOT_AVAILABLE.getCode();
        }
    }

    /**
     * Same shape as enableRoomNotification, but sends a SetSmartNotificationRequest; false again
     * maps to SILENT.
     */
    public int enableRoomSmartNotification(final boolean enable, final Callback callback) {
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        if (channel != null && channel.isConnected()) {

            String config = ElvavoChatRoom.NotificationConfigValue.ON.getValue();
            if (!enable) {
                config = ElvavoChatRoom.NotificationConfigValue.SILENT.getValue();
            }

            String roomId = getData().getRoomId();
            SetSmartNotificationRequest request = new SetSmartNotificationRequest(roomId, config);
            request.setType(IQ.Type.SET);

            return channel.sendIQ(request, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ packet) {
                    Log.d(tag, "SetSmartNotificationRequest complete");
                    if (callback != null)
                        callback.complete();

                    // As with plain notifications, a version in the reply is applied or triggers a
                    // full group info fetch.
                    setGroupVersion(packet);
                }

                @Override
                public void onIQError(ElvavoIQ packet) {
                    Log.e(tag, "SetSmartNotificationRequest error");
                    ElvavoPacketError error = packet.getPacketError();
                    reconnectToBackup(packet);
                    if (callback != null)
                        callback.error(error.getElvavoError(), error.getMessage());
                }
            });
        } else {
            Log.e(tag, "enableRoomSmartNotification, Connection is not valid");
            return ElvavoError.NETWORK_NOT_AVAILABLE.getCode();
        }
    }

    /**
     * Leave from an existing chat room or chat group if current user is a member of the chat group.
     *
     * @return If there isn't error during process, we return {@link ElvavoError#NO_ERROR}.
     * For other error, please refer to {@link ElvavoError}.
     */
    public int leaveRoom(final Callback callback) {
        // Leaving removes the local room first, then tells the server only if the current user is
        // still an active member.
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();

        if (channel != null && channel.isConnected()) {
            String roomId = getData().getRoomId();
            LeaveGroupRequest request = new LeaveGroupRequest(roomId);
            ElvavoChatMember currentUser = getCurrentUserAsMember();

            // False when there is no current member record or it is inactive; in both cases no
            // request is sent.
            boolean isCurrentUserActive = (currentUser != null && currentUser.isActive());
            // removeChatRoom runs before any network request, so the local room is removed even if
            // the server request later fails, and also for an inactive user.
            removeChatRoom(roomId);

            if (!isCurrentUserActive) {
                // An inactive user gets NO_ERROR at once and the callback is never called, so
                // callers must not wait for it in this case.
                return ElvavoError.NO_ERROR.getCode();
            } else {
                // For a social account/phone number user, set the identity here
                ElvavoIdentity elvavoIdentity;
                // Social-type users are identified by their social or contact id, display name and
                // type; other user types send the request without an explicit identity.
                if (currentUser.getType().isSocialType()) {
                    elvavoIdentity = new ElvavoIdentity();
                    elvavoIdentity.setId(currentUser.getSocialOrContactId());
                    elvavoIdentity.setDisplayName(currentUser.getName());
                    elvavoIdentity.setType(currentUser.getType());

                    request.setIdentity(elvavoIdentity);
                }

                // The returned code reflects only sending; the callback reports the server's
                // answer.
                return channel.sendIQ(request, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String packetId, ElvavoIQ packet) {
                        if (callback != null) {
                            callback.complete();
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ packet) {
                        ElvavoPacketError error = packet.getPacketError();
                        reconnectToBackup(packet);
                        if (callback != null) {
                            callback.error(error.getElvavoError(), error.getMessage());
                        }
                    }
                });
            }
        } else {
            // The local room is kept here because removeChatRoom is only reached with a connected
            // channel.
            Log.e(tag, "Connection is not valid");
            return ElvavoError.NETWORK_NOT_AVAILABLE.getCode();
        }
    }

    /**
     * If current user is an administrator of the group, we can kick out members indicated in
     * the list.
     * This method will send a packet to the server. Make sure you set a callback to handle server's
     * response.
     */
    public synchronized int kickMembers(Set<ElvavoChatMember> members, final ElvavoIQCallback callback) {
        String roomId = getData().getRoomId();
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();

        // The request, including the current user's identity and the members to remove, is built
        // before the channel is checked; only a null channel short-circuits, with
        // NOT_CONNECTED_SERVER rather than NETWORK_NOT_AVAILABLE.
        KickMemberRequest request = new KickMemberRequest(roomId);
        ElvavoChatMember currentUser = getCurrentUserAsMember();
        request.setUserIdentity(currentUser.toUserIdentity());
        request.addMembers(members);

        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }

        return channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String packetId, ElvavoIQ packet) {
                synchronized (this) {
                    needUpdateMemberShip = true;
                }
                if (callback != null) {
                    callback.onIQResultForId(packetId, packet);
                }
            }

            @Override
            public void onIQError(ElvavoIQ packet) {
                // A timeout reconnects first; the caller then receives the untouched error packet.
                reconnectToBackup(packet);
                if (callback != null) {
                    callback.onIQError(packet);
                }
            }
        });
    }

    /**
     * If current user is an administrator of the group, we can promote the member to administrator.
     * This method will send a packet to the server. Make sure you set a callback to handle server's
     * response.
     *
     * @param members  A set of members to be promoted
     */
    public synchronized int promoteMemberToAdmin(Set<ElvavoChatMember> members, final ElvavoIQCallback callback) {
        String roomId = getData().getRoomId();
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();

        // Same request layout as kickMembers: room id, acting user identity, then the target
        // members.
        PromoteAdminRequest request = new PromoteAdminRequest(roomId);
        ElvavoChatMember currentUser = getCurrentUserAsMember();
        request.setUserIdentity(currentUser.toUserIdentity());
        request.addMembers(members);

        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }

        return channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String packetId, ElvavoIQ packet) {
                synchronized (this) {
                    needUpdateMemberShip = true;
                }
                if (callback != null) {
                    callback.onIQResultForId(packetId, packet);
                }

                setGroupVersion(packet);
            }

            @Override
            public void onIQError(ElvavoIQ packet) {
                reconnectToBackup(packet);
                if (callback != null) {
                    callback.onIQError(packet);
                }
            }
        });
    }

    /**
     * If current user is an administrator of the group, we can remove a list of administrator.
     * This method will send a packet to the server. Make sure you set a callback to handle server's
     * response.
     *
     * @param members  A set of members to be removed admin privilege
     */
    public synchronized int removeAdmin(Set<ElvavoChatMember> members, final ElvavoIQCallback callback) {
        String roomId = getData().getRoomId();
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();

        // Builds the admin-removal request the same way as promotion; a null channel returns
        // NOT_CONNECTED_SERVER.
        RemoveAdminRequest request = new RemoveAdminRequest(roomId);
        ElvavoChatMember currentUser = getCurrentUserAsMember();
        request.setUserIdentity(currentUser.toUserIdentity());
        request.addMembers(members);

        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }

        return channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String packetId, ElvavoIQ packet) {
                synchronized (this) {
                    needUpdateMemberShip = true;
                }
                if (callback != null) {
                    callback.onIQResultForId(packetId, packet);
                }

                setGroupVersion(packet);
            }

            @Override
            public void onIQError(ElvavoIQ packet) {
                reconnectToBackup(packet);
                if (callback != null) {
                    callback.onIQError(packet);
                }
            }
        });
    }

    /**
     * This method will get all groups that current user is membered and insert into database asynchronously.
     * We cannot get the result immediately.
     * You should go to database to retrieve result.
     *
     * @return -1 if membership is already synced and not forced, otherwise the result of sending
     * the request or an error code from {@link ElvavoError}.
     */
    public static synchronized int queryMembership(boolean force) {
        // Skips the request with -1 when membership was already synced and force is false;
        // force=true bypasses only this check, not the one-hour limit below.
        if ((ElvavoDatabase.Chat.membershipSynced.getBoolean() && !force) == true) {
            Log.i("MUC membership is already synced!!");
            return -1;
        }

        // Taken before sending so the stored sync time is the request time, not when the reply was
        // processed.
        final long now = System.currentTimeMillis();
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        MembershipRequest request = new MembershipRequest();

        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }

        // Rejects a new sync within one hour of the last one, even when forced. Example:
        // now=10,000,000 ms and last sync at 7,000,000 gives 10,000,000-3,600,000=6,400,000, which
        // is below 7,000,000, so UNKNOWN is returned. A missing sync time defaults to 0 and always
        // passes.
        if ((now - 60 * 60 * 1000) < ElvavoDatabase.Chat.membershipSyncTime.getLongOrDefault(0)) {
            Log.e("Sync MUC member within an hour again!!");
            return ElvavoError.UNKNOWN.getCode();
        }

        return channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String packetId, final ElvavoIQ packet) {
                // The database work for every group runs on the IO executor, so the IQ callback
                // thread is not held up.
                ElvavoServiceExecutor.submitIO(new Runnable() {
                    @Override
                    public void run() {
                        if (packet instanceof MembershipResponse) {
                            MembershipResponse response = (MembershipResponse) packet;
                            Set<ElvavoChatGroup> groups = response.getGroups();
                            // A null or empty group set still reaches the flags below, so a user
                            // in no groups is marked synced too.
                            if (groups != null && !groups.isEmpty()) {

                                // Process packet
                                ElvavoMUC room = null;
                                for (ElvavoChatGroup group : groups) {
                                    ElvavoChatMember owner = group.getOwner();
                                    // Each listed group is looked up or created and its subject
                                    // applied as the name when non-empty.
                                    room = (ElvavoMUC) ElvavoMUC.createChatRoom(group.getGroupId(), group.getSubject());

                                    if (owner != null) {
                                        room.setOwner(owner);
                                    }

                                    // The server list is a full snapshot, so the version is stored
                                    // as is, without the gap check in setGroupVersion(long).
                                    room.setGroupVersionWithoutChecking(group.getGroupVersion());

                                    // Property names that fromPropertyName does not recognise are
                                    // ignored; for the two notification keys any value other than
                                    // SILENT, null included, counts as enabled.
                                    for (MessageProperty mp : group.getProperties()) {
                                        String key = mp.getName();
                                        String value = mp.getValue();
                                        Property property = Property.fromPropertyName(key);
                                        if (property != null) {
                                            switch (property) {
                                                case theme:
                                                    room.setThemeId(value);
                                                    break;
                                                case groupImage:
                                                    room.setGroupIcon(value);
                                                    break;
                                                case notification:
                                                    if (NotificationConfigValue.SILENT.getValue().equals(value)) {
                                                        room.setIsMuteRoom(true);
                                                    } else {
                                                        room.setIsMuteRoom(false);
                                                    }
                                                    break;
                                                case smartNotification:
                                                    if (NotificationConfigValue.SILENT.getValue().equals(value)) {
                                                        room.enableSmartNotification(false);
                                                    } else {
                                                        room.enableSmartNotification(true);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    // Members are handled oldest join first so the joined messages
                                    // are inserted in the order members joined.
                                    for (ElvavoChatMember member : sortMemberOnJoinedTime(group.getMembers())) {
                                        // Read before addMember, which sets the member active and
                                        // writes it to the database, so only members not yet
                                        // active get a joined message.
                                        final boolean isMemberActive = member.isActiveInRoom(group.getGroupId());
                                        room.addMember(member);

                                        // Insert a joined message for members not yet active in the room
                                        if (!isMemberActive) {
                                            ElvavoMessage.insertJoinedMessageForMember(room, member);
                                        }
                                    }
                                }
                            }

                            // Mark membership as synced
                            ElvavoDatabase.Chat.membershipSynced.setBoolean(true);
                            ElvavoDatabase.Chat.membershipSyncTime.setLong(now);

                        } else {
                            Log.e(tag, "QueryMemberShip: response not instance of MembershipResponse!");
                        }
                    }
                });
            }

            // Errors are ignored: no retry, no reconnect, and the sync flags stay as they were.
            @Override
            public void onIQError(ElvavoIQ packet) {
            }
        });

    }

    /**
     * Copies the set into a list and sorts it by joined date, oldest first. A member with no
     * joined value compares equal to every other member, so it keeps no fixed place.
     */
    private static List<ElvavoChatMember> sortMemberOnJoinedTime(Set<ElvavoChatMember> members) {
        List<ElvavoChatMember> result = new ArrayList<ElvavoChatMember>();
        result.addAll(members);
        Collections.sort(result, new Comparator<ElvavoChatMember>() {
            @Override
            public int compare(ElvavoChatMember lhs, ElvavoChatMember rhs) {
                if (lhs.getJoinedOn() == null || rhs.getJoinedOn() == null) {
                    return 0;
                } else {
                    return lhs.getJoinedOnAsDate().compareTo(rhs.getJoinedOnAsDate());
                }
            }
        });

        return result;
    }

    /**
     * Update room's name or group's subject to the name indicated in the parameter.
     *
     * @param name The name which the room or group is changed to.
     */
    public int changeRoomName(String name) {
        // Renames by sending a groupchat message to the multicast domain with a bcc address for
        // each current member and the new name as subject; unlike setRoomImage, the local name is
        // not changed here.
        String roomId = getData().getRoomId();
        // createOutgoingMessage is given false here, while setRoomProperty uses the no-argument
        // form.
        ElvavoMessage message = createOutgoingMessage(false);

        message.setPacketType(MessageType.groupchat);
        message.setTo(ChatConstant.getMulticastDomain());
        MessageAddresses addresses = new MessageAddresses();
        List<ElvavoChatMember> members = getMembers();
        for (ElvavoChatMember member : members) {
            addresses.addAddress(MessageAddresses.Type.bcc, member.getJid());
        }

        message.addMessageElement(addresses);
        message.getData().setRoomId(roomId);
        message.setSubject(name);

        return sendElvavoMessage(message);
    }

    /**
     * Sends the given properties to all current members as one GroupProperties element on a
     * groupchat message; each entry is added with a null third argument. Returns the sending code,
     * which the public setters use to decide whether to update local state.
     */
    private int setRoomProperty(Map<String, String> properties) {
        String groupId = this.getData().getRoomId();
        ElvavoMessage message = createOutgoingMessage();

        message.setPacketType(MessageType.groupchat);
        message.setTo(ChatConstant.getMulticastDomain());
        MessageAddresses addresses = new MessageAddresses();
        List<ElvavoChatMember> members = getMembers();
        for (ElvavoChatMember member : members) {
            addresses.addAddress(MessageAddresses.Type.bcc, member.getJid());
        }

        message.addMessageElement(addresses);
        GroupProperties mp = new GroupProperties();
        for (String key : properties.keySet()) {
            mp.addProperty(key, properties.get(key), null);
        }
        message.addMessageElement(mp);
        message.getData().setRoomId(groupId);

        return sendElvavoMessage(message);
    }

    /**
     * <p>Set current chat room's image to new image.
     * This method sends a group property message to the members of the room.</p>
     * <p>If sending succeeds, the local group icon is updated as well.</p>
     *
     * @param b The image to be updated.
     * @return If there is no error during the process, return NO_ERROR. Otherwise refer to {@link ElvavoError}.
     */
    public int setRoomImage(Bitmap b) {
        // Encodes the bitmap as JPEG at quality 50 into a string, sends it as the groupImage
        // property and, only when sending returns NO_ERROR, stores the same string as the local
        // icon.
        Map<String, String> rooms = Maps.newHashMap();
        String imageString = TransferImageUtils.encodeBitmapToBytes(b, CompressFormat.JPEG, 50);
        rooms.put(Property.groupImage.getPropertyName(), imageString);
        int result = setRoomProperty(rooms);
        if (ElvavoError.NO_ERROR.getCode() == result) {
            setGroupIcon(imageString);
        }
        return result;
    }

    /**
     * <p>Set current chat room's theme to new theme.
     * This method sends a group property message to the members of the room.</p>
     * <p>If sending succeeds, the local theme ID is updated as well.</p>
     *
     * @param themeId The theme to be set.
     * @return If there is no error during the process, return NO_ERROR. Otherwise refer to {@link ElvavoError}.
     */
    public int setRoomTheme(String themeId) {
        // Sends the theme id as the theme property and stores it locally only when sending returns
        // NO_ERROR, so a failed send leaves the old theme.
        Map<String, String> rooms = Maps.newHashMap();
        rooms.put(Property.theme.getPropertyName(), themeId);
        int result = setRoomProperty(rooms);
        if (ElvavoError.NO_ERROR.getCode() == result) {
            setThemeId(themeId);
        }
        return result;
    }

    /**
     * Adding the current user makes the room writable again, the opposite of removeMember setting
     * it read-only when that user leaves.
     */
    private synchronized void addMember(ElvavoChatMember member) {
        String currentUserJid = ElvavoDatabase.User.getCurrentUser();

        if (currentUserJid != null && currentUserJid.equals(member.getJid())) {
            setReadonly(false);
        }

        Preconditions.checkNotNull(member, "member cannot be null!");

        // The member is marked active before it is written with this room's id, so the stored
        // participant is active.
        member.setActive(true);
        member.insertToDatabaseWithRoom(this.getData().getRoomId());
        member.insertToDatabaseWithRoom(this.getData().getRoomId());
        this.needUpdateMemberShip = true;
        Log.d(tag, "add a member:" + member.toString());
    }

    /**
     * Marks a participant inactive in the database and drops it from the mMembers cache, which is
     * keyed by participant id; a member with no stored participant for this room changes nothing
     * except the refresh flag.
     */
    private void removeMember(ElvavoChatMember member) {
        synchronized (this) {
            String roomId = this.getData().getRoomId();
            ManagedObjectContext context = new ManagedObjectContext();
            // Passing false for create means an unknown member is not added just to be removed.
            DBChatParticipant p = ManagedObjectFactory.ChatParticipant.findChatParticipant(member.getJid(), roomId, false/*create*/, context/*managedObjectContext*/);
            if (p != null) {
                p.setActive(false);
                mMembers.remove(p.getId());

                // When the current user leaves, the room becomes read-only and every participant
                // in the room is deactivated, since this user will no longer see membership
                // changes.
                if (member.isCurrentElvavoUser()) {
                    setReadonly(true);
                    // Clear all participants if it's leave group
                    List<DBChatParticipant> activeParticipants = ManagedObjectFactory.ChatParticipant.listParticipantsInRoom(roomId, context);
                    for (DBChatParticipant activeParticipant : activeParticipants) {
                        activeParticipant.setActive(false);
                    }
                }
            }
            this.needUpdateMemberShip = true;
            // All deactivations share one context and are saved together here.
            context.save();
        }
    }

    /**
     * Applies a member's role to the cached member, if loaded, and to the stored participant; an
     * unknown participant leaves both untouched.
     */
    private synchronized void setMemberRole(ElvavoChatMember member) {
        Role newRole = member.getRole();
        String roomId = this.getData().getRoomId();
        ManagedObjectContext context = new ManagedObjectContext();
        DBChatParticipant p = ManagedObjectFactory.ChatParticipant.findChatParticipant(member.getJid(), roomId, false/*create*/, context/*managedObjectContext*/);

        if (p != null) {
            Log.d(tag, "Set Member id=" + member.getJid() + " 's role to " + newRole.name());

            if (mMembers.get(p.getId()) != null) {
                mMembers.get(p.getId()).setRole(newRole);
            }

            // The stored role is found by the Role enum's ordinal, so the order of Role constants
            // must match the codes ElvavoChatMemberRole.fromCode accepts.
            p.setRole(ElvavoChatMemberRole.fromCode(newRole.ordinal()));
        }

        this.needUpdateMemberShip = true;
        context.save();
    }

    /**
     * Compare current group version with the version in the given packet. If the given version
     * is more than one ahead, send request to get and update group info.
     *
     * @param packet The packet which should contain a version
     */
    private void setGroupVersion(ElvavoIQ packet) {
        // Replies of any other type are only logged; a version of -1 in the reply is treated as no
        // version and ignored.
        if (!(packet instanceof GroupVersionResponse)) {
            Log.e(tag, "setGroupVersion, ElvavoIQ not instance of GroupVersionResponse!");
        } else {
            long receivedVersion = ((GroupVersionResponse) packet).getGroupVersion();
            if (receivedVersion != -1) {
                setGroupVersion(receivedVersion);
            }
        }
    }

    /**
     * Accepts the server version when it is at most one ahead of the stored one; a larger jump
     * means updates were missed and the full group info is fetched. Example: stored 5 and received
     * 5 does nothing, 6 is stored, 3 is also stored because 5+1 >= 3, and 8 starts
     * sendUpdateGroupInfoRequest.
     */
    private synchronized void setGroupVersion(long receivedVersion) {
        Log.d(tag, "Trying to set group's version to " + receivedVersion);

        long currentVersion = this.mRoomData.getVersion();
        if (currentVersion == receivedVersion) {
            Log.d(tag, "Current version is the same as new version, do nothing");
            return;
        }

        if (currentVersion + 1 >= receivedVersion) {
            setGroupVersionWithoutChecking(receivedVersion);
        } else {
            // Versions were skipped, fetch the full group info
            Log.e(tag, "New group version is " + receivedVersion + ", current version is " + currentVersion + ", need to get group info!");
            sendUpdateGroupInfoRequest();
        }
    }

    /**
     * Send request to update group info.
     */
    public void sendUpdateGroupInfoRequest() {
        // Fetches the full group state for this room and hands it to updateGroupInfo; a null
        // channel or a request already pending returns without doing anything.
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();

        if (channel == null) {
            Log.e("ElvavoChannel is null!");
            return;
        }

        if (isGettingInfo.get()) {
            Log.e(tag, "Already launched getting info task!");
            return;
        }

        // Set before sending so another call made while this request is pending returns early.
        isGettingInfo.set(true);
        GroupInfoRequest request = new GroupInfoRequest();
        request.setGroupId(this.getRoomId());

        int result = channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String packetId, final ElvavoIQ packet) {
                // The reply is cast to GroupInfoResponse and applied on the IO executor; the
                // pending flag is cleared right after the task is queued, not after the update has
                // finished.
                ElvavoServiceExecutor.submitIO(new Runnable() {
                    @Override
                    public void run() {
                        GroupInfoResponse response = (GroupInfoResponse) packet;
                        updateGroupInfo(response.getGroup());
                    }
                });
                isGettingInfo.set(false);
            }

            @Override
            public void onIQError(ElvavoIQ packet) {
                // Clearing the flag on error lets a later version gap trigger a new attempt.
                isGettingInfo.set(false);
                reconnectToBackup(packet);
                Log.e(tag, "Failed to update group chat info! Error: " + packet.getError().getMessage());
            }
        });

        // Any send result other than NO_ERROR clears the flag so a later call can try again.
        if (result != ElvavoError.NO_ERROR.getCode()) {
            isGettingInfo.set(false);
        }
    }

    /**
     * Brings the local room in line with a full server snapshot by comparing member jids. Example:
     * local members {a, b} and server members {b, c} remove a, add c, then set roles for b and c.
     */
    private void updateGroupInfo(ElvavoChatGroup group) {
        long version = group.getGroupVersion();
        Set<ElvavoChatMember> newMembers = group.getMembers();
        group.getOwner();
        Collection<MessageProperty> properties = group.getProperties();
        String name = group.getSubject();

        // Update version instantly
        setGroupVersionWithoutChecking(version);

        List<ElvavoChatMember> oldMembers = this.getMembers();

        List<String> oldMemberJids = new ArrayList<String>();
        for (ElvavoChatMember member : oldMembers) {
            oldMemberJids.add(member.getJid());
        }

        List<String> newMemberJids = new ArrayList<String>();
        for (ElvavoChatMember member : newMembers) {
            newMemberJids.add(member.getJid());
        }

        // Members are compared by jid only, so a member present on both sides is neither removed
        // nor re-added, whatever its other fields.
        Set<ElvavoChatMember> memberLeft = new HashSet<ElvavoChatMember>();
        for (ElvavoChatMember member : oldMembers) {
            if (!newMemberJids.contains(member.getJid())) {
                memberLeft.add(member);
            }
        }
        for (ElvavoChatMember member : memberLeft) {
            removeMember(member);
        }

        Set<ElvavoChatMember> memberJoined = new HashSet<ElvavoChatMember>();
        for (ElvavoChatMember member : newMembers) {
            if (!oldMemberJids.contains(member.getJid())) {
                memberJoined.add(member);
            }
        }

        // Add members
        for (ElvavoChatMember member : memberJoined) {
            addMember(member);
        }

        // Roles are applied to every server member, including existing ones, since a role may have
        // changed without a membership change.
        for (ElvavoChatMember member : newMembers) {
            setMemberRole(member);
        }

        // Only theme and groupImage are taken from the snapshot, and only when the value is
        // non-null; notification settings are left as they are.
        for (MessageProperty p : properties) {
            if (p.getValue() != null) {
                Property property = Property.fromPropertyName(p.getName());
                if (property != null) {
                    switch (property) {
                        case theme: {
                            setThemeId(p.getValue());
                            break;
                        }
                        case groupImage: {
                            setGroupIcon(p.getValue());
                            break;
                        }
                    }
                }
            }
        }

        // The subject is applied whatever its value, unlike createChatRoom, which skips an empty
        // one.
        setRoomName(name);

        Log.d(tag, "Group " + this.getRoomId() + "'s info is updated!");
    }

    /**
     * Group messages are never addressed to single members; the multicast domain handles delivery.
     */
    @Override
    protected void setOutgoingRecipients(ElvavoMessage message) {
        message.setTo(ChatConstant.getMulticastDomain());
    }

    /**
     * Fills in group addressing, direction and room id for every outgoing message, then adds the
     * MUC_TEXT feature and the current theme only for a normal send.
     */
    @Override
    protected void buildMessage(ElvavoMessage message, SendType sendType) {
        this.setOutgoingRecipients(message);
        message.setPacketType(MessageType.groupchat);
        message.getData().setDirection(MessageDirection.OUTGOING);
        String roomId = this.mRoomData.getRoomId();
        message.getData().setRoomId(roomId);
        boolean chatstates = false;
        Collection<PacketExtension> extensions = message.getExtensions();
        for (PacketExtension pe : extensions) {
            // Checks for the XMPP chat-state notifications namespace; typing or active indicators
            // should not carry the feature or theme elements.
            if (pe.getNamespace().equals("http://jabber.org/protocol/chatstates")) {
                chatstates = true;
                break;
            }
        }

        // All three conditions must hold: no chat-state extension, sendType is SEND and the
        // content type is not ephemeral.
        if (!chatstates && SendType.SEND == sendType && message.getData().getContentType() != MessageContentType.ephemeral) {
            int[] features = new int[1];
            features[0] = ChatFeatureType.MUC_TEXT.getValue();

            MessageElementFactory.Feature feature = new MessageElementFactory.Feature(features);
            message.addMessageElement(feature);

            //need to check theme id
            String theme = this.getThemeId();
            // A room without a theme id sends no theme element, so receivers keep whatever theme
            // they hold.
            if (theme != null) {
                MessageElementFactory.MessageTheme messageTheme = new MessageElementFactory.MessageTheme();
                messageTheme.setThemeId(theme);
                message.addMessageElement(messageTheme);
            }
        }
    }

    /**
     * Queues the message for InsertMUCMessageToDB on the room's executor; the callback runs there
     * after the message is stored, and not at all for chat-state-only messages.
     */
    @Override
    public void insertElvavoMessage(ElvavoMessage message, InsertMessageCallback operationFinished) {
        InsertMUCMessageToDB executor = new InsertMUCMessageToDB();
        executor.message = message;
        executor.messageInsertionCallback = operationFinished;

        submitExecutorTask(executor);
    }

    /**
     * Applies a join notice. room may be null: the first group creates the room from its own id,
     * or from this room's id when the group has none, and later groups in the same packet then
     * update that same room.
     */
    private void processJoined(ElvavoChatRoom room, GroupJoined packet) {
        String incomingGroupId = this.getData().getRoomId();
        Set<ElvavoChatGroup> groups = packet.getGroups();
        if (null != groups) {
            for (ElvavoChatGroup group : groups) {
                //this new MUC we joined.
                Log.d(tag, "<New group chat> Joined a group chat id=" + incomingGroupId + " !");
                String currentRoomName = group.getSubject();
                if (null == room) {
                    String groupId = group.getGroupId();
                    if (null == groupId) {
                        groupId = incomingGroupId;
                    }
                    Log.d(tag, "<New group chat> Joined a group chat id=" + groupId + " !");
                    room = ElvavoMUC.createChatRoom(groupId, currentRoomName);
                }
                Log.d(tag, "<New group chat>  group version=" + group.getGroupVersion());
                ManagedObjectContext context = new ManagedObjectContext();
                // The version in the join notice is stored directly with a fresh context, without
                // the gap check.
                room.mRoomData.setVersion(group.getGroupVersion());
                context.register(room.mRoomData);
                context.save();
                // The name is only rewritten when the group carries a subject that differs from
                // the current one.
                if (null != currentRoomName && false == currentRoomName.equals(room.getRoomName())) {
                    Log.d(tag, "<New group chat>  room name=" + currentRoomName);
                    room.setRoomName(currentRoomName);
                }
                // Only theme and groupImage are taken from a join notice; other property names are
                // skipped.
                for (MessageProperty mp : group.getProperties()) {
                    String value = mp.getValue();
                    Property property = Property.fromPropertyName(mp.getName());
                    if (property != null) {
                        switch (property) {
                            case theme:
                                room.setThemeId(value);
                                break;
                            case groupImage:
                                room.setGroupIcon(mp.getValue());
                                break;
                            default:
                                break;
                        }
                    }
                }

                ElvavoChatMember owner = group.getOwner();
                if (owner != null) {
                    Log.d(tag, "<New group chat>  add owner id=" + owner.getJid());
                    room.setOwner(owner);
                }

                // Each listed member is added, which marks it active and makes the room writable
                // again if it is the current user.
                Set<ElvavoChatMember> members = group.getMembers();
                for (ElvavoChatMember member : members) {
                    Log.d(tag, "<New group chat>  add member id=" + member.getJid() + " role=" + member.getRole().name());
                    ((ElvavoMUC) room).addMember(member);
                }

            }
        }
        // Members listed on the packet itself, outside any group, are added once a room exists; a
        // room that is not a group room only logs the mismatch.
        if (null != room) {
            Set<ElvavoChatMember> members = packet.getMembers();
            if (null != members) {
                for (ElvavoChatMember member : members) {
                    if (room instanceof ElvavoMUC) {
                        ((ElvavoMUC) room).addMember(member);
                    } else {
                        Log.e(tag, "[processJoined] Error - try addMember to single chat room");
                    }
                }
            }
        }

    }

    /**
     * Writes the version to the room record and saves it at once, with no comparison to the stored
     * version; used for full snapshots and join notices.
     */
    private void setGroupVersionWithoutChecking(long receivedVersion) {
        Log.d(tag, "Updating DB group id=" + this.getRoomId() + " 's version to " + receivedVersion);
        ManagedObjectContext context = new ManagedObjectContext();
        this.mRoomData.setVersion(receivedVersion);
        context.register(this.mRoomData);
        context.save();
    }

    /**
     * Applies one incoming or outgoing group message on the executor: room lookup, group elements,
     * then either storage or chat-state handling.
     */
    private class InsertMUCMessageToDB implements Runnable {
        /**
         * Both fields are set by insertElvavoMessage before the task is queued.
         */
        private ElvavoMessage message;
        private InsertMessageCallback messageInsertionCallback;

        @Override
        public void run() {
            Log.d(tag, "Task for inserting message to MUC...");

            // Each element is looked up by type and is null when the message does not carry it.
            String groupId = message.getData().getRoomId();
            String subject = message.getSubject();
            MessageElementFactory.GroupProperties gp = (GroupProperties) message.getMessageElement(MessageElementType.GROUP_PROPERTIES);
            MessageElementFactory.GroupJoined joined = (GroupJoined) message.getMessageElement(MessageElementType.GROUP_JOINED);
            MessageElementFactory.GroupLeft left = (GroupLeft) message.getMessageElement(MessageElementType.GROUP_LEFT);
            MessageElementFactory.GroupRoles roles = (GroupRoles) message.getMessageElement(MessageElementType.GROUP_ROLES);
            MessageElementFactory.Group group = (MessageElementFactory.Group) message.getMessageElement(MessageElementType.GROUP);

            // room stays null only when the message has no room id; then every room-dependent step
            // below is skipped, though processJoined can still create a room from group ids.
            ElvavoChatRoom room = null;
            if (groupId != null) {
                room = ElvavoChatRoom.getChatRoom(groupId);
                // A message for an unknown room creates it, using the message subject as its name
                // when non-empty.
                if (room == null) {
                    Log.d(tag, "Chat room not found: " + groupId + ". Create new room!");
                    room = ElvavoMUC.createChatRoom(groupId, subject);
                }
            }

            // Group properties here update only theme and icon; values that are null and unknown
            // names are ignored.
            if (room != null && gp != null) {

                Collection<MessageProperty> properties = gp.getAllProperties();
                for (MessageProperty p : properties) {
                    if (p.getValue() != null) {
                        Property property = Property.fromPropertyName(p.getName());
                        if (property != null) {
                            switch (property) {
                                case theme:
                                    room.setThemeId(p.getValue());
                                    break;
                                case groupImage:
                                    room.setGroupIcon(p.getValue());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            if (joined != null) {
                // Failures while applying a join are logged and swallowed, so leaves, roles,
                // version and storage still run for this message.
                try {
                    processJoined(room, joined);
                } catch (Exception ex) {
                    Log.e("ElvavoConnect", ex.getMessage(), ex);
                }
            }

            // Leave notices deactivate each listed member; if the current user is among them the
            // room turns read-only.
            if (room != null && left != null) {
                Set<ElvavoChatMember> members = left.getMembers();
                if (null != members) {
                    for (ElvavoChatMember member : members) {
                        if (room instanceof ElvavoMUC) {
                            ((ElvavoMUC) room).removeMember(member);
                        } else {
                            Log.e(tag, "[DeliverMessageToRoomExecutor:run] Error - Try remove member from single chat room");
                        }
                    }
                }
            }

            // A per-message theme overrides the room theme whenever it names one.
            MessageTheme theme = (MessageTheme) message.getMessageElement(MessageElementType.MESSAGE_THEME);
            if (room != null && theme != null && theme.getThemeId() != null) {
                room.setThemeId(theme.getThemeId());
            }

            if (room != null && roles != null && room instanceof ElvavoMUC) {
                Set<ElvavoChatMember> members = roles.getMembers();
                if (members != null) {
                    for (ElvavoChatMember member : members) {
                        ((ElvavoMUC) room).setMemberRole(member);
                    }
                }
            }

            // The version carried in the GROUP element goes through the gap check, which may start
            // a full group info fetch.
            if (room != null && room instanceof ElvavoMUC && group != null) {
                ((ElvavoMUC) room).setGroupVersion(group.getVersion());
            }

            // Messages are stored when they carry a subject, properties, a join, a leave, roles,
            // or ask to be kept as the last message; a message with only a theme or version
            // element and none of these is not stored.
            if (subject != null || gp != null || joined != null || left != null || roles != null || message.needSaveAsLastMessage()) {
                message.insertToDatabase();
                // The room name follows the subject after storing, and only when it differs.
                if (room != null && subject != null
                        && !subject.equals(room.getRoomName())) {
                    room.setRoomName(subject);
                }

                // The callback gets the stored message and runs on this executor thread.
                if (messageInsertionCallback != null) {
                    messageInsertionCallback.message = message;
                    messageInsertionCallback.run();
                }
            } else {
                // An outgoing message carrying the active chat state is sent straight to the
                // server without being stored; anything else reaching this branch is reported to
                // listeners as a chat-state change.
                if (IM800Message.MessageDirection.OUTGOING == message.getData().getDirection() && message.getExtension(null, MessageElementType.CHATSTATES_ACTIVE.getNamespace()) != null) {
                    ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
                    if (channel == null) {
                        Log.e("Channel is null! Cannot send message. " + message.getMessageId());
                    } else {
                        channel.sendPacket(ElvavoMessage.toPacket(message), null);
                    }
                } else {
                    DBMessageListener.getInstance().triggerMessageListener(message, IMessageListener.MessageEvent.ChatStateChanged);
                }
            }
        }
    }
}
