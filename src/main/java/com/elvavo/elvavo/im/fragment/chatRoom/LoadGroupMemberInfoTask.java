/*
 * Loads and updates the member list shown for a group chat room, reading participants, profiles,
 * nicknames and block state from the local database and reporting the result through a weakly held
 * Callback. init gives each room a LoadService holding a single-thread executor and a latch, and
 * shutdown stops and drops it. A full room load goes through startLatched, which sets the latch.
 * Every other task (role change, removal, profile change, added or pending members) is queued on
 * the room executor, waits in run for that latch, takes the current list from the
 * InformationProvider, edits it and hands it back. init must run for the room before start, or the
 * task is only logged and dropped.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.database.Cursor;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBBlockedUser;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatParticipantView;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomInfoFragment.MemberInfo;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.utils.ElvavoRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadGroupMemberInfoTask extends ElvavoRunnable
{
    /**
     * Tag for every log line written by this class.
     */
    private static final String logTag = LoadGroupMemberInfoTask.class.getSimpleName();
    /**
     * One LoadService per room id, created by init and removed by shutdown; a plain HashMap, so
     * init, shutdown and start are expected to be called from one thread.
     */
    private static final Map<String, LoadService> services = new HashMap<>();
    private static final Comparator<MemberInfo> memberComparator = new Comparator<MemberInfo>()
    {
        @Override
        public int compare(MemberInfo o1, MemberInfo o2)
        {
            return compareMembers(o1, o2);
        }

        // Puts a selectable member (the own member, see the room load in run) first, otherwise
        // orders by lowercased display name, so "bob" and "Alice" compare as "bob" against "alice"
        // and Alice comes first. The first argument is checked first, so two selectable members
        // give -1 either way.
        public int compareMembers(MemberInfo member1, MemberInfo member2)
        {
            if (member1.selectable) return -1;
            if (member2.selectable) return 1;
            return member1.displayName.toLowerCase().compareTo(member2.displayName.toLowerCase());
        }
    };

    /**
     * Used to return member info result.
     */
    public interface Callback
    {
        /**
         * Receives the finished list together with the kind of change it was produced for.
         */
        void onMembersChanged(List<MemberInfo> members, Action action);
    }

    /**
     * Used to provide current members' information.
     */
    public interface InformationProvider
    {
        /**
         * Called from the executor thread in run; a null return makes the task stop without
         * notifying.
         */
        List<MemberInfo> getMembers(Action action);
    }

    /**
     * Kind of change a loading result is reported for.
     */
    public enum Action
    {
        MemberChanged,
        ProfileChanged,
        PendingAddMember,
        PendingRemoveMember,
        PendingPromoteMember,
        PendingDemoteMember
    }

    /**
     * Kind of profile change of a member.
     */
    public enum ProfileChange
    {
        Name,
        Image,
        Block,
        Unblock,
        Status
    }

    private boolean fromRoom;
    /**
     * Reported to the callback at the end of run; only the profile-change and pending-member
     * constructors set it to something else.
     */
    private Action action = Action.MemberChanged;
    /**
     * Callback and provider are held weakly, so a queued task does not keep them reachable; run
     * and notifyCallback check for null.
     */
    private WeakReference<Callback> callbackRef;
    private WeakReference<InformationProvider> providerRef;
    private MemberInfo selfMember;
    private String roomId;
    private String targetJid;
    private ElvavoChatMemberRole newRole;
    private String removedJid;
    private String profileJid;
    private ProfileChange profileChange;
    private MemberInfo singleMember;
    private List<MemberInfo> pendingMembers;
    /**
     * Set only once the task has been queued, so run can find the latch of its room.
     */
    private LoadService loadService;

    /**
     * Adds one member; run returns without a callback if a member with the same jid is already
     * listed.
     */
    LoadGroupMemberInfoTask(Callback callback, MemberInfo newMember, InformationProvider provider, String roomId, MemberInfo selfMember)
    {
        callbackRef = new WeakReference<>(callback);
        this.singleMember = newMember;
        this.providerRef = new WeakReference<>(provider);
        this.roomId = roomId;
        this.selfMember = selfMember;
        this.fromRoom = false;
    }

    /**
     * Changes the role of the member with promoteJid to newRole.
     */
    LoadGroupMemberInfoTask(Callback callback, String promoteJid, ElvavoChatMemberRole newRole, String roomId, InformationProvider provider)
    {
        callbackRef = new WeakReference<>(callback);
        this.targetJid = promoteJid;
        this.newRole = newRole;
        this.roomId = roomId;
        this.providerRef = new WeakReference<>(provider);
        this.fromRoom = false;
    }

    /**
     * The only constructor that sets fromRoom, making this a full reload from the participant
     * table.
     */
    public LoadGroupMemberInfoTask(Callback callback, String roomId, MemberInfo selfMember)
    {
        callbackRef = new WeakReference<>(callback);
        this.roomId = roomId;
        this.selfMember = selfMember;
        this.fromRoom = true;
    }

    /**
     * Refreshes name, image, status or block state of one member, or reloads the whole room on
     * Unblock.
     */
    LoadGroupMemberInfoTask(Callback callback, String profileJid, ProfileChange profileChange, String roomId, MemberInfo selfMember, InformationProvider provider)
    {
        callbackRef = new WeakReference<>(callback);
        this.profileJid = profileJid;
        this.profileChange = profileChange;
        this.roomId = roomId;
        this.selfMember = selfMember;
        this.providerRef = new WeakReference<>(provider);
        this.fromRoom = false;
        action = Action.ProfileChanged;
    }

    /**
     * Removes the first listed member whose jid equals removedJid.
     */
    public LoadGroupMemberInfoTask(Callback callback, String removedJid, String roomId, InformationProvider provider)
    {
        callbackRef = new WeakReference<>(callback);
        this.removedJid = removedJid;
        this.roomId = roomId;
        this.providerRef = new WeakReference<>(provider);
        this.fromRoom = false;
    }

    /**
     * Adds a batch of members, reported as PendingAddMember.
     */
    public LoadGroupMemberInfoTask(Callback callback, List<MemberInfo> pendingMembers, InformationProvider provider, String roomId, MemberInfo selfMember)
    {
        callbackRef = new WeakReference<>(callback);
        this.pendingMembers = pendingMembers;
        this.action = Action.PendingAddMember;
        this.providerRef = new WeakReference<>(provider);
        this.roomId = roomId;
        this.selfMember = selfMember;
        this.fromRoom = false;
    }

    /**
     * Creating a service again for a room that already has one is skipped, so repeated calls keep
     * the existing executor and latch.
     */
    public static void init(String roomId)
    {
        if (!services.containsKey(roomId)) {
            LoadService service = new LoadService(Executors.newSingleThreadExecutor());
            services.put(roomId, service);
        }
    }

    public static void shutdown(String roomId)
    {
        LoadService service = services.get(roomId);
        if (service != null) {
            // shutdownNow interrupts the running task; a task waiting on the latch then catches
            // InterruptedException in run and returns without a callback.
            service.executor.shutdownNow();
            services.remove(roomId);
        }
    }

    /**
     * The roomId argument selects the service; the roomId given to the constructor is the one the
     * database queries use.
     */
    public void start(String roomId)
    {
        if (fromRoom) {
            startLatched(roomId);
        } else {
            submitTask(roomId);
        }
    }

    private void submitTask(String roomId)
    {
        LoadService service = services.get(roomId);
        if (service != null) {
            loadService = service;
            service.executor.submit(this);
        } else {
            Log.warn(logTag, "You forgot to init the loader!");
        }
    }

    /**
     * Allows only one room load per service at a time. The latch is created before submitting, so
     * tasks queued afterwards wait for it. The load goes through ElvavoRunnable.submit() rather
     * than the room executor, so it cannot be stuck behind the tasks waiting on it.
     */
    private void startLatched(String roomId)
    {
        LoadService service = services.get(roomId);
        if (service != null) {
            // A second room load while one still holds the latch is dropped with a warning, not
            // queued.
            if (service.latch == null) {
                service.latch = new CountDownLatch(1);
                loadService = service;
                super.submit();
            } else {
                Log.warn(logTag, "Duplicate loading task!");
            }
        } else {
            Log.warn(logTag, "You forgot to init the loader!");
        }
    }

    @Override
    public void run()
    {
        List<MemberInfo> currentMembers = null;

        //if we need to load something other than the members from group table, only then we wait for the loader's signal
        if (!fromRoom && loadService != null) {
            if (loadService.latch != null) {
                try {
                    // Blocks until the room load counts the latch down; tasks started when no
                    // latch is set skip the wait.
                    loadService.latch.await();
                } catch (InterruptedException ignored) {
                    Log.warn(logTag, "Single thread task being interrupted!");
                    return;    //do not continue on any other operation
                }
            }
            InformationProvider provider = providerRef.get();
            if (provider != null) {
                currentMembers = provider.getMembers(action);
            }
            if (currentMembers == null) {
                Log.warn(logTag, "Can't get current members' info!");
                return;    //do not continue on any other operation
            }
        }

        //in case of promote
        if (targetJid != null && currentMembers != null) {
            for (MemberInfo member : currentMembers) {
                if (targetJid.equals(member.jid)) {
                    member.role = newRole;
                    break;
                }
            }
            notifyCallback(currentMembers, Action.MemberChanged);
            return;
        }

        //in case of removal
        if (removedJid != null && currentMembers != null) {
            // Removal stops at the first match, so a duplicated jid leaves its later entries in
            // the list.
            for (int w = 0; w < currentMembers.size(); w++) {
                MemberInfo member = currentMembers.get(w);
                if (removedJid.equals(member.jid)) {
                    currentMembers.remove(member);
                    break;
                }
            }
            notifyCallback(currentMembers, Action.MemberChanged);
            return;
        }

        //if it's profile change, find out the member being influenced first, then update possible new fields
        if (action == Action.ProfileChanged) {
            MemberInfo targetMember = null;
            if (profileJid != null && currentMembers != null) {
                for (int w = 0; w < currentMembers.size(); w++) {
                    MemberInfo member = currentMembers.get(w);
                    if (profileJid.equals(member.jid)) {
                        targetMember = member;
                        break;
                    }
                }
            }
            // No matching member leaves the list untouched and, except for Unblock, sends no
            // callback.
            if (targetMember != null) {
                switch (profileChange) {
                    case Block:
                        // The same flag is filled from isBlocked() when members are loaded below,
                        // so Block sets it directly without a query.
                        targetMember.hasContact = true;
                        break;
                    case Name:
                    case Image:
                        // Eight arguments in query order: participant jid, room id, active status
                        // "1", then the jid for the user profile, suggested profile, nickname
                        // attribute, Elvavo user and blocked-user joins.
                        Cursor nameImageCursor = ElvavoCursorFactory.rawQuery(
                                buildParticipantQuery(),
                                new String[]{profileJid, roomId, "1", profileJid, profileJid, profileJid, profileJid, profileJid});
                        // When the query finds no row the member keeps its old name and image; the
                        // display name comes from ContactUtils, and the cursor row supplies only
                        // the gender used for the avatar.
                        if (nameImageCursor != null && !nameImageCursor.isClosed()) {
                            if (nameImageCursor.moveToFirst()) {
                                DBChatParticipantView dbParticipantView = DBChatParticipantView.fromCursor(nameImageCursor);
                                targetMember.displayName = ContactUtils.getDisplayNameByJid(profileJid, ApplicationClass.getInstance().getString(R.string.ANONYMOUS));
                                targetMember.avatar = ChatRoomUtil.buildUserImageHolder(profileJid, Gender.fromIndex(dbParticipantView.getElvavoGender()));
                            }
                            nameImageCursor.close();
                        }
                        break;
                    case Status:
                        // FACEBOOK members keep their current status text; for others column 0 of
                        // buildStatusQuery holds the status.
                        if (targetMember.memberType != MemberType.FACEBOOK) {
                            Cursor statusCursor = ElvavoCursorFactory.rawQuery(buildStatusQuery(), new String[]{profileJid});
                            if (statusCursor != null && !statusCursor.isClosed()) {
                                if (statusCursor.moveToFirst()) {
                                    targetMember.statusText = statusCursor.getString(0);
                                }
                                statusCursor.close();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            if (profileChange != ProfileChange.Unblock) {
                if (targetMember != null) {
                    notifyCallback(currentMembers, Action.ProfileChanged);
                }
                return;
            }
            //on unblock, reload all members of the room
            fromRoom = true;
        }

        // Null when no self member was given; then no member is marked selectable and the
        // participant query below binds null for the own jid.
        String selfJid = selfMember == null ? null : selfMember.jid;
        List<MemberInfo> addedMembers;
        // Pending members take precedence over a single member; room loads and unblock reloads
        // leave addedMembers null.
        if (pendingMembers != null) {
            addedMembers = pendingMembers;
        } else if (singleMember != null) {
            //just return directly if it's one already there
            if (singleMember.jid != null) {
                if (currentMembers != null) {
                    for (MemberInfo member : currentMembers) {
                        if (singleMember.jid.equals(member.jid)) {
                            return;
                        }
                    }
                }
            }
            addedMembers = new ArrayList<>();
            addedMembers.add(singleMember);
        } else {
            addedMembers = null;
        }

        List<MemberInfo> freshMembers = new ArrayList<>();
        if (fromRoom) {
            if (roomId == null) {
                Log.warn(logTag, "No room id!");
                return;
            }
            // Active participants of the room, excluding those whose role equals the Creator
            // ordinal.
            Cursor membersCursor = ElvavoCursorFactory.rawQuery(
                    "SELECT * FROM " + DBChatParticipantView.table.name()
                            + " WHERE chatParticipantRoomId=? AND chatParticipantIsActive=? AND chatParticipantRole!=?",
                    new String[]{roomId, "1", String.valueOf(ElvavoChatMemberRole.Creator.ordinal())});
            if (membersCursor != null && !membersCursor.isClosed()) {
                if (membersCursor.moveToFirst()) {
                    do {
                        DBChatParticipantView dbParticipantView = DBChatParticipantView.fromCursor(membersCursor);
                        MemberInfo memberInfo = new MemberInfo(dbParticipantView);
                        // Marks only the own member selectable, which the comparator then puts
                        // first.
                        memberInfo.selectable = selfJid != null && selfJid.equals(memberInfo.jid);
                        freshMembers.add(memberInfo);
                    } while (membersCursor.moveToNext());
                }
                membersCursor.close();
            }
            //if we do not get the necessary input to start a group member loading, just leave
        } else if (addedMembers == null) {
            Log.warn(logTag, "Nothing to load!");
            return;
        } else {
            for (MemberInfo member : addedMembers) {
                // The first argument is selfJid, so the subquery row comes from the own
                // participant entry in this room, while the five joins use member.jid.
                Cursor participantCursor = ElvavoCursorFactory.rawQuery(
                        buildParticipantQuery(),
                        new String[]{selfJid, roomId, "1", member.jid, member.jid, member.jid, member.jid, member.jid});
                if (participantCursor != null && !participantCursor.isClosed()) {
                    if (participantCursor.moveToFirst()) {
                        DBChatParticipantView dbParticipantView = DBChatParticipantView.fromCursor(participantCursor);
                        // Status text from the database is copied only when memberType is NULL;
                        // other members keep what they had.
                        if (member.memberType == MemberType.NULL) {
                            member.statusText = dbParticipantView.getElvavoStatus();
                        }
                        member.displayName = ContactUtils.getDisplayNameByJid(member.jid, ApplicationClass.getInstance().getString(R.string.ANONYMOUS));
                        member.avatar = ChatRoomUtil.buildUserImageHolder(member.jid, Gender.fromIndex(dbParticipantView.getElvavoGender()));
                        member.hasContact = dbParticipantView.isBlocked();
                    } else {
                        // The member is still added below with whatever fields it already had.
                        Log.error(logTag, "Failed to load user info, jid=" + member.jid);
                    }
                    participantCursor.close();
                }
                freshMembers.add(member);
            }
        }

        //pending members are inserted after the first entry, a single member is appended and the list sorted again
        if (pendingMembers != null && currentMembers != null) {
            // addAll at index 1 needs currentMembers to hold at least one entry, and the inserted
            // members are not sorted.
            currentMembers.addAll(1, freshMembers);
        } else if (singleMember != null && currentMembers != null) {
            currentMembers.addAll(freshMembers);
            Collections.sort(currentMembers, memberComparator);
        } else {
            Collections.sort(freshMembers, memberComparator);
            currentMembers = freshMembers;
        }

        //single thread task, release loader, to allow all other waiting tasks to resume
        if (fromRoom && action != Action.ProfileChanged && loadService != null && loadService.latch != null) {
            loadService.latch.countDown();
            loadService.latch = null;
        }

        notifyCallback(currentMembers, action);
    }

    /**
     * Called on the executor thread that ran the task, not the main thread.
     */
    private void notifyCallback(List<MemberInfo> members, Action action)
    {
        Callback callback = callbackRef.get();
        if (callback != null)
            callback.onMembersChanged(members, action);
        else
            Log.error(logTag, "mCallbackRef.get() == null!");
    }

    /**
     * Builds a one-row join for a participant: its identity type, Elvavo status, profile gender, a
     * block flag that is true when a blocked-user row exists, native contact name, nickname, and
     * name and image preferring the user profile over the suggested profile. The eight
     * placeholders are bound in this order: participant jid, room id, status, then the jid for
     * user profile, suggested profile, nickname attribute, Elvavo user and blocked user. The
     * native contact is reached through the Elvavo user's contactId.
     */
    private String buildParticipantQuery()
    {
        String tElvavoUser = DBElvavoUser.table.name();
        String tBlockedUser = DBBlockedUser.TABLE.name();
        String tNativeContact = DBNativeContact.table.name();
        String tUserProfile = DBUserProfile.userProfileTable.name();
        String tSuggestedProfile = DBSuggestedProfile.table.name();
        String tAttribute = DBAttribute.TABLE.name();

        return "SELECT CP.identity_type AS chatParticipantType"
            + "," + tElvavoUser + ".status AS elvavoStatus"
            + "," + tUserProfile + ".gender AS elvavoGender"
            + ",(" + tBlockedUser + "._id IS NOT NULL) AS block"
            + "," + tNativeContact + ".displayName AS nativeContactName"
            + ",COALESCE (" + tUserProfile + ".name"
            + "," + tSuggestedProfile + ".name) AS elvavoName"
            + "," + tAttribute + ".value AS nickName"
            + ",COALESCE (" + tUserProfile + ".image"
            + "," + tSuggestedProfile + ".image) AS elvavoProfileUrl"
            + " FROM (SELECT identity_type FROM " + DBChatParticipant.table.name()
            + " WHERE jid=?"
            + " AND roomId=?"
            + " AND status=?) AS CP"
            + " LEFT JOIN " + tUserProfile
            + " ON " + tUserProfile + ".jid=?"
            + " LEFT JOIN " + tSuggestedProfile
            + " ON " + tSuggestedProfile + ".jid=?"
            + " LEFT JOIN " + tAttribute
            + " ON " + tAttribute + ".name=?"
                + " AND " + tAttribute + ".type='nickname'"
            + " LEFT JOIN " + tElvavoUser
            + " ON " + tElvavoUser + ".jid=?"
            + " LEFT JOIN " + tNativeContact
            + " ON " + tElvavoUser + ".contactId"
            + " = " + tNativeContact + ".contactId"
            + " LEFT JOIN " + tBlockedUser
            + " ON " + tBlockedUser + ".jid=?";
    }

    /**
     * Single placeholder, the jid whose Elvavo status is read.
     */
    private String buildStatusQuery()
    {
        String tElvavoUser = DBElvavoUser.table.name();
        return "SELECT " + tElvavoUser + ".status"
            + " FROM " + tElvavoUser
            + " WHERE " + tElvavoUser + ".jid=?";
    }

    /**
     * Per-room state shared by all tasks of that room: queued tasks run one at a time on the
     * executor.
     */
    private static class LoadService
    {
        private final ExecutorService executor;
        /**
         * Volatile because it is set on the thread calling start, cleared on the loading thread
         * and read by executor tasks.
         */
        private volatile CountDownLatch latch;

        private LoadService(ExecutorService executor)
        {
            this.executor = executor;
        }
    }
}
