package com.elvavo.elvavo.utils;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.CursorFactory;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.MD5;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.UserProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TempFixUtils {
    private static final String logTag = "TempFixUtils";

    /**
     * Queries {@link ElvavoTable#SocialContactView}.
     *
     * @param sortOrder the preferred sorted order, by name ascending if null
     * @param limitCount number of record(s) expected
     * @param exclusions jids to be excluded
     * @param nameFilter a string filter for the name only
     * @return cursor of the matching social contacts
     */
    public static Cursor queryContacts(String sortOrder, String limitCount,
            List<String> exclusions, String nameFilter) {
        // Always-true base clause, so each later condition can simply be appended with " AND ".
        String selection = "_id!=-1";

        // Excluded jids are inlined as quoted literals, with single quotes doubled. For example
        // ["a", "o'b"] adds " AND jid NOT IN ('a','o''b')". An empty or null list adds nothing.
        if (exclusions != null && exclusions.size() > 0) {
            String[] array = exclusions.toArray(new String[exclusions.size()]);
            StringBuilder sb = new StringBuilder();
            sb.append(" AND ").append("jid").append(" NOT IN").append(" (");

            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append("'").append(String.valueOf(array[i]).replace("'", "''")).append("'");
            }
            sb.append(')');

            selection += sb.toString();
        }

        String[] selectionArgs = null;
        // Substring match through a bound argument. "%" or "_" inside nameFilter act as wildcards.
        // An empty filter matches every non-null name.
        if (nameFilter != null) {
            selection += " AND "
                    + "name" + " like ?";
            selectionArgs = new String[1];
            selectionArgs[0] = "%" + nameFilter + "%";
        }

        sortOrder = (sortOrder == null) ? "name" + " ASC"
                : sortOrder;

        Cursor cursor = CursorFactory.queryTable(ElvavoTable.SocialContactView, null,
                selection, selectionArgs, null, null, sortOrder,
                limitCount);

        return cursor;
    }

    /**
     * The value is stored with setFileLocalPath on the media item found by messageId. Nothing is
     * saved when no item matches.
     */
    public static void updateMediaItemDescription(String messageId, String mediaItemDescription) {
        ManagedObjectContext context = new ManagedObjectContext();
        DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(messageId, context);
        if(mediaItem != null) {
            mediaItem.setFileLocalPath(mediaItemDescription);
            context.save();
        }
    }

    /**
     * socialType is matched by enum name; a null type throws here. On success the cursor is moved
     * to its first row; the caller must check the position and close the cursor.
     */
    public static Cursor querySocialContact(final String socialID, final SocialNetworkType socialType) {
        final String selection = "socialId=? AND socialType=?";
        final String[] selectionArgs = new String[2];
        selectionArgs[0] = socialID;
        selectionArgs[1] = socialType.name();

        Cursor cursor = CursorFactory.queryWithSelection(ElvavoTable.SocialContact, selection, selectionArgs);
        if(cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Get db instance of specific {@link DBChatParticipant}.
     * @param jid unique identifier of the participant
     * @return instance of {@link DBChatParticipant} with the given jid
     */
    public static DBChatParticipant getChatParticipant(String jid) {
        // Scoped to the current user, with a fresh context on every call.
        return ManagedObjectFactory.ChatParticipant.findChatParticipant(ElvavoDatabase.User.getCurrentUser(), jid, false, new ManagedObjectContext());
    }

    /**
     * Query how many unread messages in specific {@link DBChatRoom} exist.
     * @param dbChatRoom specific room to query
     * @return the unread messages
     */
    public static int countUnreadMessages(DBChatRoom dbChatRoom) {
        // Counts by loading the matching rows. The finally block closes the cursor even if
        // counting throws. A null cursor gives 0.
        String[] args = new String[]{dbChatRoom.getRoomId(), IM800Message.MessageStatus.INCOMING_UNREAD.name()};

        Cursor cursor = null;

        try {
            cursor = ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatMessage,
                    "roomId=? AND status=?", args);

            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Query how many unread messages in specific {@link DBChatRoom} exist before
     * given time stamp.
     *
     * @param dbChatRoom specific room to query
     * @param timeStamp time stamp
     * @return the unread messages
     */
    public static int countUnreadMessagesBefore(DBChatRoom dbChatRoom, long timeStamp) {

        // The bound is inclusive (date<=timeStamp), and the timestamp is passed as a string
        // argument.
        String[] args = new String[]{dbChatRoom.getRoomId(),
                IM800Message.MessageStatus.INCOMING_UNREAD.name(), String.valueOf(timeStamp)};

        Cursor cursor = null;

        try {
            cursor = ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatMessage,
                    "roomId=? AND status=? AND date<=?", args);

            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Query unread messages outside the excluded rooms.
     *
     * @param excludedRooms list of room to be excluded
     * @return the unread messages
     */
    public static List<DBChatMessage> getUnreadMessagesExcludingRooms(List<String> excludedRooms) {
        // Room ids are inlined as quoted literals with single quotes doubled. After "(" the length
        // is 1, so a comma is added only before the second and later ids. An empty or null list
        // gives "()", which SQLite accepts and which excludes no room.
        StringBuilder sqlStringSb = new StringBuilder();
        if (excludedRooms != null && excludedRooms.size() != 0) {
            sqlStringSb.append('(');
            for (String roomId : excludedRooms) {
                if (sqlStringSb.length() > 1)
                    sqlStringSb.append(',');

                sqlStringSb.append("'").append(String.valueOf(roomId).replace("'", "''")).append("'");
            }
            sqlStringSb.append(')');
        } else {
            sqlStringSb.append("()");
        }

        String selection = "status=? AND roomId NOT IN " + sqlStringSb.toString();
        String[] selectionArgs = new String[]{IM800Message.MessageStatus.INCOMING_UNREAD.name()};

        // Oldest first. The caller receives fully loaded copies, and the cursor is closed here.
        Cursor cursor = ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessage,
                null,
                selection,
                selectionArgs,
                null,
                null,
                "date ASC",
                null);

        List<DBChatMessage> unReadMessages = new ArrayList<>();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    DBChatMessage chatMessage = new DBChatMessage();
                    chatMessage.loadFromCursor(cursor);
                    unReadMessages.add(chatMessage);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return unReadMessages;
    }

    /**
     * Query unread message statistics outside the excluded rooms.
     *
     * @param excludedRooms list exclude rooms
     * @return {@link ManagedObjectFactory.ChatMessage.UnreadMessageStatistic} object, or null if there is no unread message
     */
    public static ManagedObjectFactory.ChatMessage.UnreadMessageStatistic getUnreadMessageStatistic(List<String> excludedRooms) {
        // Builds the same NOT IN list as getUnreadMessagesExcludingRooms; see that method for the
        // empty-list case.
        StringBuilder sqlStringSb = new StringBuilder();
        if (excludedRooms != null && excludedRooms.size() != 0) {
            sqlStringSb.append('(');
            for (String roomId : excludedRooms) {
                if (sqlStringSb.length() > 1)
                    sqlStringSb.append(',');

                sqlStringSb.append("'").append(String.valueOf(roomId).replace("'", "''")).append("'");
            }
            sqlStringSb.append(')');
        } else {
            sqlStringSb.append("()");
        }

        String selection = "status=? AND roomId NOT IN " + sqlStringSb.toString();

        String[] selectionArgs = new String[]{IM800Message.MessageStatus.INCOMING_UNREAD.name()};

        // Only these five columns are fetched, so each message built below is loaded from a cursor
        // holding just these fields.
        String[] projection = new String[]{
                "senderID",
                "roomId",
                "type",
                "content",
                "date"
        };

        // Newest first, so the message list starts with the latest unread message.
        Cursor cursor = ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessage,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                "date DESC",
                null);

        ManagedObjectFactory.ChatMessage.UnreadMessageStatistic statistic = null;

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                List<String> senderIDs = new ArrayList<>();
                List<DBChatMessage> messages = new ArrayList<>();

                // Total unread rows across all rooms that are not excluded.
                int count = cursor.getCount();

                do {
                    // The second statistic value is the number of distinct roomId values,
                    // collected into senderIDs. For example, 3 unread rows in rooms A, A and B
                    // give count 3 and 2 rooms.
                    String roomId = cursor.getString(cursor.getColumnIndex("roomId"));

                    if (roomId != null && !senderIDs.contains(roomId))
                        senderIDs.add(roomId);

                    DBChatMessage dbChatMessage = new DBChatMessage();
                    dbChatMessage.loadFromCursor(cursor);
                    messages.add(dbChatMessage);
                } while (cursor.moveToNext());

                statistic = new ManagedObjectFactory.ChatMessage.UnreadMessageStatistic(count, senderIDs.size(), messages);
            }

            cursor.close();
        }

        return statistic;
    }

    /**
     * Find native contact by phone
     * @param phoneNumber phone number to search for
     * @return the first matching native contact, or null if none matches
     */
    public static synchronized DBNativeContact findNativeContactByPhone(String phoneNumber) {
        // Substring match on the phone set, so "1234" also matches any contact whose numbers
        // contain it. Returns the first row in query order, or null when there is none.
        ManagedObjectContext dbContext = new ManagedObjectContext();

        String selection = "phoneNumberSet"
                + " like ?";
        String[] selectionArgs = new String[]{"%" + phoneNumber + "%"};

        List<DBNativeContact> contacts = dbContext.query(ElvavoTable.NativeContact, selection, selectionArgs);
        if (contacts.isEmpty()) {
            return null;
        }
        return contacts.get(0);
    }

    public static void resendDisplayedReceipts(final IElvavoConnect elvavoConnect) {
        // Does nothing without a signed-in user.
        if (TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) return;
        // Picks writable rooms, other than the three excluded types, whose locally read message id
        // is set and differs from the one the server has. Types are compared by enum ordinal, so
        // reordering ElvavoChatType changes what matches.
        String selection = "readonly=? AND "
                + "type!=? AND "
                + "type!=? AND "
                + "type!=? AND "
                + "lastReadMsgIdLocal IS NOT NULL AND "
                + "lastReadMsgIdLocal!="
                + "lastReadMsgIdServer";
        String[] selectionArgs = new String[] {
                "0",
                String.valueOf(ElvavoChatType.SYSTEM_TEAM.ordinal()),
                String.valueOf(ElvavoChatType.SMS.ordinal()),
                String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())
        };
        ManagedObjectContext context = new ManagedObjectContext();
        List<DBChatRoom> dbChatRooms = context.query(DBChatRoom.table, selection, selectionArgs);
        if (dbChatRooms.isEmpty()) {
            Log.info("No need to resend displayed receipt.");
        } else {
            for (DBChatRoom dbChatRoom : dbChatRooms) {
                ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.wrapChatRoom(dbChatRoom, elvavoConnect);
                if (chatRoom.getChatType() == ElvavoChatType.NATIVE
                        && ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(chatRoom.getOwnerJid()) == null) {
                    Log.debug(logTag, "This message is from stranger, don't send displayed receipt");
                    return;
                }
                chatRoom.sendDisplayedReceipt(chatRoom.getDbRoom().getLastReadMsgIdLocal());
            }
        }
    }

    public interface QueryMissingUserProfilesCallback {
        /**
         * Callback for asynchronous method {@link #fetchMissingUserProfiles(String, boolean, UserProfileManager.Priority, QueryMissingUserProfilesCallback,
         * IElvavoConnect)}
         * @param isSuccess true for success, false otherwise
         * @param missingJids jid array without corresponding user profile. Empty if {@code isSuccess} is {@code false}
         */
        void onQueryComplete(boolean isSuccess, String[] missingJids);
    }

    /**
     * Finds the participants of the given chat room that have no
     * corresponding user profile, optionally requesting those profiles
     * (if {@code fetchProfiles} is {@code true}). The
     * result will be returned through
     * {@link QueryMissingUserProfilesCallback} and this whole process will be
     * performed in a background task.
     *
     * @param roomId the id of {@link DBChatRoom} that will be queried.
     * @param fetchProfiles If true, request the missing user profiles.
     * @param propertyPrefetchPriority A suggested priority for this task. Has no effect
     *                                 if fetchProfiles is {@code false}
     * @param callback {@link QueryMissingUserProfilesCallback}
     * @param elvavoConnect instance of {@link IElvavoConnect}
     */
    public static void fetchMissingUserProfiles(final String roomId,
                                                final boolean fetchProfiles,
                                                final UserProfileManager.Priority propertyPrefetchPriority,
                                                final QueryMissingUserProfilesCallback callback,
                                                final IElvavoConnect elvavoConnect) {
        // An empty roomId reports failure at once, on the caller's thread, with an empty array.
        // Otherwise the query and the callback both run on the ElvavoServiceExecutor thread.
        if (!TextUtils.isEmpty(roomId)) {
            ElvavoServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    UserProfileManager userProfileManager = new UserProfileManager(elvavoConnect);

                    List<String> missingJids = new ArrayList<>();

                    String currentTable = ElvavoTable.UserProfile.getTableName();

                    // The LEFT JOIN yields a null profile _id for participants without a profile,
                    // so hasProfile = 0 keeps just those. GROUP BY removes jids that appear more
                    // than once in the room.
                    String sql = "";
                    sql = sql + "SELECT ParticipantProfile.jid FROM ";
                    sql = sql + '(';
                    sql = sql + "SELECT Participant.jid AS jid, ";
                    sql = sql + "(" + currentTable + "._id IS NOT NULL) AS hasProfile ";
                    sql = sql + "FROM (";
                    sql = sql + "SELECT jid ";
                    sql = sql + "FROM " + ElvavoTable.ChatParticipant.getTableName() + " ";
                    sql = sql + "WHERE roomId = ?";
                    sql = sql + ") ";
                    sql = sql + "AS Participant LEFT JOIN " + currentTable + " ON Participant.jid = " + currentTable + ".jid ";
                    sql = sql + ") ";
                    sql = sql + "AS ParticipantProfile WHERE ParticipantProfile.hasProfile = 0 ";
                    sql = sql + "GROUP BY ParticipantProfile.jid";

                    Cursor cursor = ElvavoCursorFactory.rawQuery(sql, new String[]{roomId});

                    if (cursor != null && !cursor.isClosed()) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            do {
                                String jid = cursor.getString(0);

                                // The profile fetch is queued per jid before the callback fires.
                                // The callback only receives the list of jids.
                                if (fetchProfiles) {
                                    userProfileManager.addUserId(jid, propertyPrefetchPriority);
                                }

                                missingJids.add(jid);
                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                    }

                    // Success is reported even when the cursor was null or empty, with an empty
                    // array in that case.
                    if (callback != null) {
                        callback.onQueryComplete(true, missingJids.toArray(new String[missingJids.size()]));
                    }
                }
            });
        } else if (callback != null) {
            callback.onQueryComplete(false, new String[]{});
        }
    }

    /**
     * Returns true if the given chat room id has the given incoming message type, otherwise returns false.
     * @param roomId room id to query
     * @param contentType message content type
     * @return {@code true} if the given chat room id has the given incoming message type, otherwise returns {@code false}
     */
    public static boolean hasIncomingMessageOfType(String roomId, IM800Message.MessageContentType contentType) {
        // Null arguments throw here, before any query runs.
        Preconditions.checkNotNull(roomId);
        Preconditions.checkNotNull(contentType);

        // Direction is matched by ordinal and content type by name, so this must agree with how
        // each column is stored.
        String[] selectionArgs = new String[] {
                roomId,
                String.valueOf(IM800Message.MessageDirection.INCOMING.ordinal()),
                contentType.name()
        };
        Cursor cursor = ElvavoCursorFactory.queryTable(DBChatMessage.table,
                new String[] { "_id" },
                "roomId=? AND direction=? AND type=?",
                selectionArgs,
                null,
                null,
                null,
                null);

        if (cursor != null && !cursor.isClosed()) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    /**
     * Updates the group image token only when the decoded hash is new and equals the MD5 of the
     * room's current group image string. A decode of an image that has since been replaced
     * therefore cannot overwrite the token.
     */
    private static class DecodeGroupIconTask implements ImageHelper.DecodeImageDataCallback {
        private ElvavoMUC mucRoom;

        public DecodeGroupIconTask(ElvavoChatRoom mucRoom) {
            // Throws ClassCastException unless the room is a ElvavoMUC.
            this.mucRoom = (ElvavoMUC)mucRoom;
        }

        @Override
        public boolean onDecodeFinished(boolean isSuccess, String hash, Map<ImageHelper.ImageCacheType, File> savedImageFiles, boolean processed) {
            boolean hashTokenChanged = false;
            if (isSuccess) {
                String currentHash = mucRoom.getGroupImageToken();
                if (TextUtils.isEmpty(currentHash) || !hash.equals(currentHash)) {
                    String groupImage = mucRoom.getGroupImage();
                    if (!TextUtils.isEmpty(groupImage) && hash.equals(MD5.hashString(groupImage))) {
                        hashTokenChanged = true;
                    }
                }

                if (hashTokenChanged) {
                    mucRoom.setGroupImageToken(hash);
                }
            }
            // Passes the processed flag through unchanged, whether or not the token was updated.
            return processed;
        }
        @Override
        public boolean isWeak() {
            return false;
        }
    }

    /**
     * Loads group icon from group image base 64 string of given muc room.
     *
     * @param mucRoom {@link ElvavoMUC}
     */
    public static void loadGroupIcon(ElvavoChatRoom mucRoom) {
        // The group image property holds base64 data; when it is empty nothing is decoded.
        String groupImage = mucRoom.getRoomProperty(ElvavoChatRoomProperty.groupImage.getPropertyName());
        if (!TextUtils.isEmpty(groupImage)) {
            ImageHelper.processBase64ImageData(groupImage, new DecodeGroupIconTask(mucRoom));
        }
    }

    /**
     * Truncate text length to meet limit of given maximum number of SMS segment in given country.
     *
     * @param countryCode iso country code
     * @param text message content
     * @param maxSegments maximum number of SMS segment
     * @param truncated set to {@code true} if the given text is truncated
     * @return the possibly truncated text
     */
    public static String truncateToSmsLimit(String countryCode, String text, int maxSegments, AtomicBoolean truncated) {
        // truncated is only ever set to true, never reset, so the caller should pass it in as
        // false. A null flag throws once truncation is needed.
        String result = text;
        if (exceedsSmsSegments(countryCode, result, maxSegments)) {
            // More than one segment selects the per-segment size for concatenated messages; China
            // has its own sizes.
            boolean concatenated = maxSegments > 1;
            boolean isChina = "CN".equalsIgnoreCase(countryCode);

            int asciiSplitLimit = ElvavoDatabase.SMSConfig.getCharsPerSegment(ElvavoStringUtils.StringEncoding.ASCII, isChina, concatenated);
            int ucs2SplitLimit = ElvavoDatabase.SMSConfig.getCharsPerSegment(ElvavoStringUtils.StringEncoding.UCS2, isChina, concatenated);

            ElvavoStringUtils.StringEncoding[] encodingList = new ElvavoStringUtils.StringEncoding[] { ElvavoStringUtils.StringEncoding.ASCII, ElvavoStringUtils.StringEncoding.UCS2 };

            // The ASCII budget is tried first. If the cut text still needs too many segments, it
            // is cut again to the UCS2 budget. For example, with 153 chars per segment and 2
            // segments the limit is 306. If neither pass fits, the UCS2 cut is returned.
            for (ElvavoStringUtils.StringEncoding encoding : encodingList) {
                int splitLimit = encoding == ElvavoStringUtils.StringEncoding.UCS2 ? ucs2SplitLimit : asciiSplitLimit;
                // A maxSegments of 0 gives a limit of 0, so any text that exceeds is cut to "".
                int limit = splitLimit * maxSegments;
                // A pass whose limit already covers the whole text would not shorten it, so it is
                // skipped.
                if (limit >= result.length()) {
                    continue;
                }

                //Truncate the text
                result = result.substring(0, limit);
                truncated.set(true);

                if (!exceedsSmsSegments(countryCode, result, maxSegments)) {
                    break;
                }
            }
        }
        return result;

    }

    /**
     * Check whether the text length is within limit of given maximum number of SMS segment in given country.
     *
     * @param countryCode iso country code
     * @param text message content
     * @param maxSegments maximum number of SMS segment
     * @return {@code true} if the given text cannot meet limit of given maximum number of SMS segment in given country
     */
    private static boolean exceedsSmsSegments(String countryCode, String text, int maxSegments) {
        int segments = ElvavoDatabase.SMSConfig.countSmsSegments(countryCode, text);
        return segments > maxSegments;
    }

    public static boolean isUserCreditAvailable() {
        // Credit is available only when the account is active and the balance state is active.
        return  ElvavoDatabase.UserCredit.isAccountActive() && ElvavoDatabase.UserCredit.isBalanceStateActive();
    }
}
