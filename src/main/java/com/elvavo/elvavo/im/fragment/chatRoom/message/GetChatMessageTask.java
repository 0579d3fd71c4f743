package com.elvavo.elvavo.im.fragment.chatRoom.message;

import android.database.Cursor;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.utils.ElvavoRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the newest messages of one room on the thread that runs it and reports back through the
 * callback. The callback is held weakly, so a pending task does not keep the screen alive.
 */
public class GetChatMessageTask extends ElvavoRunnable {
    private static final String logTag = GetChatMessageTask.class.getSimpleName();
    private final ChatMessageListPresenter.LoadMsgsType loadType;

    private final WeakReference<GetChatMessageCallback> callbackRef;
    private final String roomId;
    private static String cachedColumns;

    public GetChatMessageTask(GetChatMessageCallback callback, final ChatMessageListPresenter.LoadMsgsType loadType, final String roomId) {
        callbackRef = new WeakReference<>(callback);
        this.loadType = loadType;
        this.roomId = roomId;
    }

    @Override
    public void run() {
        Log.debug(logTag, "Start to load message, roomId = " + roomId + " loadType = " + loadType);

        // A null room reports nothing at all, not even an empty list.
        if (roomId == null) {
            return;
        }

        final GetChatMessageCallback callback = callbackRef.get();

        // This is -1 when the room has no INCOMING_UNREAD message. countMessagesSince then returns
        // -1 too, so -1 means "none", not zero.
        final long firstUnreadDate = getFirstUnreadDate();
        // Counts every message from that date on, whatever its status. For example, 3 unread
        // messages with 2 replies between them give 5.
        final int unreadCount = countMessagesSince(firstUnreadDate);

        // If the view has been collected, the loaded results are dropped and nothing is reported.
        if (callback == null) {
            return;
        }

        final int loadCount = callback.computeLoadCount(this.loadType == ChatMessageListPresenter.LoadMsgsType.FIRST_LOAD, unreadCount);

        if (this.loadType == ChatMessageListPresenter.LoadMsgsType.FIRST_LOAD) {
            final String[] unreadMessageIds;

            if (firstUnreadDate > 0) {
                unreadMessageIds = getUnreadMessageIds(firstUnreadDate);
            } else {
                // The callback always gets an array, never null.
                unreadMessageIds = new String[0];
            }

            callback.onUnreadLoaded(firstUnreadDate, unreadCount, unreadMessageIds);
        }

        Log.info(logTag, "Load message count = " + loadCount);

        // Compares the room's non-removed total with this page size. For example, 120 rows and a
        // load count of 50 give true.
        final boolean canLoadMoreData = canLoadMore(loadCount);
        Log.info(logTag, "Can load more? " + canLoadMoreData);

        final List<DBChatMessageView> messageList = new ArrayList<>();

        // The inner query takes the newest loadCount rows. The outer query re-sorts them oldest
        // first, and _id breaks ties between equal dates. The "Messages" alias must match the
        // prefix added by getMessageColumns.
        final String query = "SELECT " + getMessageColumns()
                + " FROM (SELECT * FROM " + DBChatMessageView.table.name()
                + " WHERE roomId=? AND (removed=? OR removed IS NULL)"
                + " ORDER BY date DESC, _id DESC LIMIT " + loadCount
                + ") AS Messages"
                + " ORDER BY Messages.date, Messages._id";

        // Rows with removed stored as 0 or NULL both count as not removed.
        String[] selectArgs = new String[]{roomId, "0"};

        Log.debug(logTag, "SelectMsgArg: " + Arrays.toString(selectArgs));
        Cursor cursor = ElvavoCursorFactory.rawQuery(query, selectArgs);

        // A null or closed cursor still reports an empty list.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    messageList.add(DBChatMessageView.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.debug(logTag, "onLoadFinished");

        callback.onMessagesLoaded(messageList, loadType, canLoadMoreData);
    }

    /**
     * Builds "Messages.col1, Messages.col2, ..." once, then reuses the static copy for every task.
     */
    public String getMessageColumns() {
        if (cachedColumns == null) {
            final StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String column : DBChatMessageView.columns) {
                if (first) {
                    builder.append("Messages.").append(column);
                    first = false;
                } else {
                    builder.append(", Messages.").append(column);
                }
            }

            cachedColumns = builder.toString();
        }

        return cachedColumns;
    }


    /**
     * Check if there are more messages to be loaded
     *
     * @param currentLoadCount Number of messages currently loaded
     * @return <code>true</code> if is more message to load
     */
    private boolean canLoadMore(int currentLoadCount) {
        final String query = "SELECT COUNT(*) FROM " + DBChatMessage.table.name()
                + " WHERE roomId=? AND (removed IS NULL OR removed=?)";

        final Cursor cursor = ElvavoCursorFactory.rawQuery(query, new String[]{roomId, "0"});

        boolean canLoadMore = false;

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                final int rowCount = cursor.getInt(0);
                canLoadMore = rowCount > currentLoadCount;
            }
            cursor.close();
        }
        return canLoadMore;
    }

    /**
     * Count messages since a time stamp
     *
     * @param timestamp A time stamp in millis
     * @return number of messages since time stamp, -1 if the time stamp is not positive
     */
    private int countMessagesSince(long timestamp) {
        int unreadCount = -1;

        if (timestamp > 0) {
            final String[] unreadMessageArgs = {roomId, String.valueOf(timestamp)};

            String query = "SELECT COUNT(messageId) FROM " + ElvavoTable.ChatMessage.getTableName()
                    + " WHERE roomId=? AND date>=?";

            final Cursor unreadMessageCursor = ElvavoCursorFactory.rawQuery(query, unreadMessageArgs);
            if (unreadMessageCursor != null && !unreadMessageCursor.isClosed()) {
                // A COUNT query always returns exactly one row.
                unreadMessageCursor.moveToFirst();

                unreadCount = unreadMessageCursor.getInt(0);

                unreadMessageCursor.close();
            }
        }

        return unreadCount;
    }

    /**
     * Get unread message IDs since a time stamp
     *
     * @return list of message IDs
     */
    private String[] getUnreadMessageIds(long unreadMessageDate) {
        final List<String> ids = new ArrayList<>();

        if (unreadMessageDate > 0) {
            final String[] unreadMessageArgs = {roomId, String.valueOf(unreadMessageDate), IM800Message.MessageStatus.INCOMING_UNREAD.name()};

            final String query = "SELECT messageId FROM " + ElvavoTable.ChatMessage.getTableName()
                    + " WHERE roomId=? AND date>=? AND status=? ORDER BY date,_id";

            final Cursor cursor = ElvavoCursorFactory.rawQuery(query, unreadMessageArgs);
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Get the date of the first unread message
     *
     * @return date of the first unread message, -1 if there is none
     */
    private long getFirstUnreadDate() {
        long date = -1;

        final String[] unreadMessageArgs = {roomId, IM800Message.MessageStatus.INCOMING_UNREAD.name()};

        final String query = "SELECT date FROM " + ElvavoTable.ChatMessage.getTableName()
                + " WHERE roomId=? AND status=? ORDER BY date,_id LIMIT 1";

        final Cursor cursor = ElvavoCursorFactory.rawQuery(query, unreadMessageArgs);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                final int columnIndex = cursor.getColumnIndex("date");
                date = cursor.getLong(columnIndex);
            }
            cursor.close();
        }

        return date;
    }

    /**
     * computeLoadCount may receive -1 as the unread count when nothing is unread.
     */
    interface GetChatMessageCallback {
        int computeLoadCount(boolean isFirstLoad, int unreadCount);

        void onUnreadLoaded(long firstUnreadDate, int unreadCount, String[] unreadMessageIds);

        void onMessagesLoaded(List<DBChatMessageView> messageList, ChatMessageListPresenter.LoadMsgsType loadMsgsType, boolean canLoadMore);
    }
}
