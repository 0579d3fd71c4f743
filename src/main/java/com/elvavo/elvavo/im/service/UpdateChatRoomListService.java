/*
 * Builds the chat room list from the chat room view table, stores it with
 * ApplicationClass.setChatRoomViews and announces it with a local EVENT_CHAT_LIST_UPDATED
 * broadcast. The static start methods put a flag or a room id list into an Intent and enqueue it
 * as JobIntentService work. onHandleWork then picks one of three modes: a paged first load, a
 * single full load, or an incremental pass that edits the cached list for the given room ids. In
 * every mode, rows pass through setChatRoomListFromCursor, which may drop a room and otherwise
 * attaches its last message, a group image prefetch, a display title and a preview text.
 */
package com.elvavo.elvavo.im.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipantView;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.utils.ImageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UpdateChatRoomListService extends JobIntentService {

	private static final String TAG = UpdateChatRoomListService.class.getSimpleName();

	/**
	 * These names are used as Intent extra keys, not as Intent actions: the first two hold a
	 * boolean flag and the last two hold a serialized room id list.
	 */
	private static final String ACTION_FIRST_LOAD = "action_first_load";
	private static final String ACTION_FULL_LOAD = "action_full_load";
	private static final String ACTION_UPDATE_ROOM_ID_LIST = "action_update_room_id_list";
	private static final String ACTION_REMOVE_ROOM_ID_LIST = "action_remove_room_id_list";

	private static final String EVENT_CHAT_LIST_UPDATED = "com.elvavo.elvavo.event.chat_list_updated";
	private static final String EXTRA_FIRST_LOAD_PAGE = "extra_first_load_page";

	/**
	 * Both paged queries order by (lastUpdate, _id) descending, so that pair works as a keyset
	 * cursor. For example, if the previous page ended at lastUpdate 500 and _id 7, nextPageSql
	 * returns rows with lastUpdate below 500, or rows with lastUpdate 500 and _id below 7. Rows
	 * that share a timestamp are therefore neither repeated nor skipped.
	 */
	private static final String firstPageSql;
	private static final String nextPageSql;
	private static final String fullLoadSql;
	private static final String[] excludedTypeArgs;
	private static Comparator<DBChatRoomView> roomComparator;

	static {
		firstPageSql =
				"SELECT * FROM " + DBChatRoomView.table.name()
						+ " WHERE type!=? ORDER BY lastUpdate DESC, _id DESC LIMIT 10";

		nextPageSql =
				"SELECT * FROM " + DBChatRoomView.table.name()
						+ " WHERE type!=? AND (lastUpdate<? OR (lastUpdate=? AND _id<?)) ORDER BY lastUpdate DESC, _id DESC LIMIT 10";

		fullLoadSql =
				"SELECT * FROM " + DBChatRoomView.table.name()
						+ " WHERE type!=? ORDER BY lastUpdate DESC, _id DESC";

		// The type column is compared with the enum ordinal, so ElvavoChatType's declaration order
		// decides which rooms every list query excludes.
		excludedTypeArgs =
				new String[] {
					Integer.toString(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())
				};

		// Orders rooms by ChatRoomUtil.resolveLastDate with rhs compared to lhs, so the newest
		// room comes first. It is used only to re-sort the cache after an incremental update.
		roomComparator = new Comparator<DBChatRoomView>() {
			@Override
			public int compare(DBChatRoomView lhs, DBChatRoomView rhs) {
				return compareByDisplayName(lhs, rhs);
			}

			public int compareByDisplayName(DBChatRoomView lhs, DBChatRoomView rhs) {
				return ChatRoomUtil.resolveLastDate(rhs).compareTo(ChatRoomUtil.resolveLastDate(lhs));
			}
		};
	}

	public static void startFirstLoadAction(Context context) {
		Log.debug(TAG, "startFirstLoadAction");
		Intent intent = new Intent().putExtra(ACTION_FIRST_LOAD, true);
		startService(context, intent);
	}

	public static void startFullLoadAction(Context context) {
		Log.debug(TAG, "startFullLoadAction");
		Intent intent = new Intent().putExtra(ACTION_FULL_LOAD, true);
		startService(context, intent);
	}

	/**
	 * Wraps the single id in a one-element list, so a single-room update goes through the same
	 * path as a list update.
	 */
	public static void startUpdateRoom(Context context, String roomId) {
		ArrayList<String> roomIds = new ArrayList<>();
		roomIds.add(roomId);
		startUpdateRoomList(context, roomIds);
	}

	public static void startUpdateRoomList(Context context, ArrayList<String> roomIds) {
		Log.debug(TAG, "startUpdateRoomAction " + roomIds.toString());
		Intent intent = new Intent().putExtra(ACTION_UPDATE_ROOM_ID_LIST, roomIds);
		startService(context, intent);
	}

	public static void startRemoveRoomList(Context context, ArrayList<String> roomIds) {
		Log.debug(TAG, "startRemoveRoomAction " + roomIds.toString());
		Intent intent = new Intent().putExtra(ACTION_REMOVE_ROOM_ID_LIST, roomIds);
		startService(context, intent);
	}

	/**
	 * All requests share job id 1001 on this service class. JobIntentService handles queued work
	 * one item at a time on a background thread, so two modes never run at the same time.
	 */
	public static void startService(Context context, Intent intent) {
		enqueueWork(context, UpdateChatRoomListService.class, 1001, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Log.debug(TAG, "onHandleIntent");
		// The first-load flag is checked before the full-load flag. An Intent that has neither
		// flag falls through to the incremental branch, which reads both id-list extras.
		boolean isFirstLoad = intent.getBooleanExtra(ACTION_FIRST_LOAD, false);
		boolean isFullLoad = intent.getBooleanExtra(ACTION_FULL_LOAD, false);

		Log.debug(TAG, "isFirstLoad: " + isFirstLoad + "isFullLoad: " + isFullLoad);

		// The load modes fill this fresh list. The incremental branch replaces it with the shared
		// cached list and edits that list in place.
		List<DBChatRoomView> cache = new ArrayList<>();
		if (isFirstLoad) {
			// Load pages of 10 rooms, each page continuing after the last row of the previous one
			int count;
			String lastUpdate = null;
			String id = null;
			do {
				Cursor cursor;
				// On the first pass lastUpdate is still null, so firstPageSql runs. Later passes
				// bind the excluded type, the previous page's last lastUpdate twice (once for the
				// < test and once for the = test) and its _id.
				if (TextUtils.isEmpty(lastUpdate)) {
					cursor = ElvavoCursorFactory.rawQuery(firstPageSql, excludedTypeArgs);
				} else {
					String[] args = {
						Integer.toString(ElvavoChatType.BROADCAST_INVISIBLE.ordinal()),
						lastUpdate,
						lastUpdate,
						id
					};
					cursor = ElvavoCursorFactory.rawQuery(nextPageSql, args);
				}

				if (cursor != null && !cursor.isClosed()) {
					if (cursor.moveToFirst()) {
						// count is the raw row count, not the number of rooms kept. Rows skipped
						// by setChatRoomListFromCursor still count, so paging goes on while the
						// query returns a full page.
						count = cursor.getCount();

						setChatRoomListFromCursor(cursor, cache);

						// Step back from after-last to the last row of this page
						cursor.moveToPrevious();
						int index = cursor.getColumnIndex("lastUpdate");
						// The keyset values are read as longs and turned back into strings,
						// because rawQuery binds only string arguments.
						lastUpdate = String.valueOf(cursor.getLong(index));

						index = cursor.getColumnIndex("_id");
						id = String.valueOf(cursor.getLong(index));
					} else {
						count = 0;
					}
					cursor.close();

				} else {
					count = 0;
				}

				// Each full page publishes the list gathered so far with EXTRA_FIRST_LOAD_PAGE
				// true, so the early pages can be shown while loading goes on. For example, 23
				// matching rows give pages of 10, 10 and 3. That sends two true broadcasts, and
				// the loop stops at the short page. If there are exactly 20 rows, a third query
				// returns 0 rows and ends the loop.
				if (count == 10) {
					Log.debug(TAG, "Send ACTION_CHAT_LIST_UPDATED broadcast, # of rooms loaded = " +
							cache.size());
					ApplicationClass.getInstance().setChatRoomViews(cache);

					Intent intentBroadcast = new Intent(EVENT_CHAT_LIST_UPDATED);
					intentBroadcast.putExtra(
							UpdateChatRoomListService.EXTRA_FIRST_LOAD_PAGE, true);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
				}
			} while (count == 10);
		} else if (isFullLoad) {
			// One query with no LIMIT, so the whole list is published once, at the end.
			Cursor cursor = ElvavoCursorFactory.rawQuery(fullLoadSql, excludedTypeArgs);

			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) {
					setChatRoomListFromCursor(cursor, cache);
				}
				cursor.close();
			}
		} else {
			// The incremental mode needs a list stored by an earlier load. Without one, it returns
			// before storing or broadcasting anything.
			cache = ApplicationClass.getInstance().getChatRoomViews();
			if (cache == null) {
				Log.e(TAG, "Cannot get chat list cache!");
				return;
			}

			ArrayList<String> roomIdListToUpdate = (ArrayList<String>) intent.getSerializableExtra(ACTION_UPDATE_ROOM_ID_LIST);
			ArrayList<String> roomIdListToRemove = (ArrayList<String>) intent.getSerializableExtra(ACTION_REMOVE_ROOM_ID_LIST);

			// Both updated and removed ids are first taken out of the cache. Updated rooms are
			// then re-queried and appended, so an updated room replaces its old entry instead of
			// appearing twice.
			List<String> roomIdListToDelete = new ArrayList<>();
			if (roomIdListToUpdate != null) {
				roomIdListToDelete.addAll(roomIdListToUpdate);
			}
			if (roomIdListToRemove != null) {
				roomIdListToDelete.addAll(roomIdListToRemove);
			}

			for (Iterator<DBChatRoomView> iterator = cache.iterator(); iterator.hasNext(); ) {
				DBChatRoomView rawRoom = iterator.next();
				DBChatRoom chatRoom = rawRoom.getChatRoom();
				String roomId = chatRoom.getRoomId();
				// A cached room with a null id can match neither list, so it is kept as it is.
				if (roomId == null) {
					continue;
				}
				if (roomIdListToDelete.contains(roomId)) {
					iterator.remove();
				}
			}

			// The type filter is still a bound parameter, but the ids are inlined as quoted
			// literals. For example, ids a and b'c become IN ('a','b''c'). An empty list skips the
			// query and the re-sort, leaving only the removals.
			if (roomIdListToUpdate != null && !roomIdListToUpdate.isEmpty()) {
				StringBuilder rawSql = new StringBuilder();
				rawSql.append("SELECT * FROM ");
				rawSql.append(DBChatRoomView.table.name());
				rawSql.append(" WHERE type!=? AND ");
				rawSql.append("roomId");
				rawSql.append(" IN (");

				boolean isFirst = true;
				for (String id : roomIdListToUpdate) {
					// Quotes inside a room id are doubled so it stays a single SQL literal
					if (isFirst) {
						rawSql.append("'");
						rawSql.append(String.valueOf(id).replace("'", "''"));
						rawSql.append("'");
						isFirst = false;
					} else {
						rawSql.append(',');
						rawSql.append("'");
						rawSql.append(String.valueOf(id).replace("'", "''"));
						rawSql.append("'");
					}
				}
				rawSql.append(')');

				Cursor cursor = ElvavoCursorFactory.rawQuery(rawSql.toString(), excludedTypeArgs);
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.moveToFirst()) {
						setChatRoomListFromCursor(cursor, cache);
					}
					cursor.close();
				}

				// Re-queried rooms were appended at the end, so the list must be re-sorted to put
				// them back in date order.
				Collections.sort(cache, roomComparator);
			}
		}

		// Every path that reaches this point, including a first load that ends on a short or empty
		// page, stores the list and sends a final broadcast with EXTRA_FIRST_LOAD_PAGE false.
		ApplicationClass.getInstance().setChatRoomViews(cache);

		Log.debug(TAG, "Send ACTION_CHAT_LIST_UPDATED broadcast, # of rooms loaded = " + cache.size());

		Intent intentBroadcast = new Intent(EVENT_CHAT_LIST_UPDATED);
		intentBroadcast.putExtra(UpdateChatRoomListService.EXTRA_FIRST_LOAD_PAGE, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
	}

	/**
	 * Callers must first position the cursor on a row with moveToFirst. The loop leaves the cursor
	 * after the last row, which is why the first load steps back one row. A continue inside
	 * do-while still runs moveToNext, so skipped rows advance the cursor too. SYSTEM_TEAM rooms
	 * are dropped while system chat rooms are disabled. NATIVE and SMS rooms are dropped when they
	 * have no last message.
	 */
	private void setChatRoomListFromCursor(Cursor cursor, List<DBChatRoomView> chatRoomList) {
		Log.debug(TAG, "setChatRoomListFromCursor()");
		do {
			DBChatRoomView chatRoom = DBChatRoomView.fromCursor(cursor);
			ElvavoChatType chatType = chatRoom.getChatRoom().getType();
			if (chatType == ElvavoChatType.SYSTEM_TEAM && !ConfigUtils.isSystemChatRoomEnabled()) {
				continue;
			}

			DBChatRoomView.LastMessageInfo lastMessage = loadLastMessageInfo(chatRoom);
			if ((chatType == ElvavoChatType.NATIVE || chatType == ElvavoChatType.SMS) && lastMessage == null) {
				continue;
			}

			// The last message is attached before the title and preview are built, so the room
			// passed to ChatRoomUtil.formatRoomView already carries it.
			chatRoom.setLastMessageInfo(lastMessage);

			prefetchGroupImage(chatRoom);

			chatRoom.setOverrideName(getRoomTitle(chatRoom));
			chatRoom.setOverrideSenderName(getRoomPreview(chatRoom));

			chatRoomList.add(chatRoom);
		} while (cursor.moveToNext());

		Log.debug(TAG, "cache.size(): " + chatRoomList.size());
	}

	/**
	 * Runs two queries. The first finds the room's newest message with removed equal to "0" or
	 * NULL, ordered by date and then by highest _id. The second looks up that message's senderID
	 * in the participant view. It returns null when the room has no such message. The sender
	 * fields stay null when senderID is null or no participant row matches.
	 */
	private DBChatRoomView.LastMessageInfo loadLastMessageInfo(DBChatRoomView room) {
		String lastMessageSql = lastMessageQuery();
		Cursor cursor;
		DBChatRoomView.LastMessageInfo lastMessage = null;
		String lastMessagePeerJid = null;
		cursor = ElvavoCursorFactory.rawQuery(
				lastMessageSql, new String[] {
						room.getChatRoom().getRoomId(),
						"0"
				});
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.moveToFirst()) {
				lastMessage = new DBChatRoomView.LastMessageInfo();
				lastMessage.content = cursor.getString(0);
				lastMessage.date = cursor.getString(1);
				lastMessage.type = cursor.getString(2);
				lastMessagePeerJid = cursor.getString(3);
			}
			cursor.close();
		}

		if (lastMessage != null && lastMessagePeerJid != null) {
			cursor = ElvavoCursorFactory.rawQuery(
					lastMessageSenderQuery(),
					new String[] {lastMessagePeerJid});
			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToFirst()) {
					lastMessage.senderType = cursor.getString(0);
					lastMessage.senderSocialName = cursor.getString(1);
					lastMessage.senderNativeName = cursor.getString(2);
					lastMessage.senderElvavoName = cursor.getString(3);
					lastMessage.senderNickName = cursor.getString(4);
					lastMessage.senderJid = cursor.getString(5);
				}
				cursor.close();
			}
		}
		return lastMessage;
	}

	private String lastMessageQuery() {
		String tableName = DBChatMessage.table.name();
		StringBuilder messageSql = new StringBuilder();
		messageSql.append("SELECT ");
		messageSql.append(tableName).append(".content AS lastMessage_content,");
		messageSql.append(tableName).append(".date AS lastMessage_date,");
		messageSql.append(tableName).append(".type AS lastMessage_type,");
		messageSql.append(tableName).append(".senderID");
		messageSql.append(" FROM ").append(tableName);
		messageSql.append(" WHERE ").append(tableName).append(".roomId=?");
		messageSql.append(" AND (removed=?").append(" OR removed IS NULL)");
		messageSql.append(" ORDER BY ").append(tableName).append(".date DESC");
		messageSql.append(", ").append(tableName).append("._id DESC LIMIT 1");
		return messageSql.toString();
	}

	private String lastMessageSenderQuery() {
		String tableName = DBChatParticipantView.table.name();
		StringBuilder senderSql = new StringBuilder();
		// loadLastMessageInfo reads these columns by position 0 to 5, not by alias. The order of
		// these appends must therefore match the getString indexes there.
		senderSql.append("SELECT ");
		senderSql.append(tableName).append(".chatParticipantType AS lastMessage_senderType,");
		senderSql.append(tableName).append(".socialName AS lastMessage_senderSocialName,");
		senderSql.append(tableName).append(".nativeContactName AS lastMessage_senderSocialName,");
		senderSql.append(tableName).append(".elvavoName AS lastMessage_senderElvavoName,");
		senderSql.append(tableName).append(".nickName AS lastMessage_senderNickName,");
		senderSql.append(tableName).append(".chatParticipantId AS lastMessage_senderJid");
		senderSql.append(" FROM ").append(tableName);
		senderSql.append(" WHERE ").append(tableName).append(".chatParticipantId=?");
		return senderSql.toString();
	}

	/**
	 * Only GROUP rooms are considered. Without an icon token, the icon is fetched when a
	 * room_property attribute row with the group image property name exists for this room id. With
	 * a token, it is fetched only when no MICRO cached file exists for it.
	 */
	private void prefetchGroupImage(DBChatRoomView chatRoom) {
		boolean fetch = false;

		if (chatRoom.getChatRoom().getType() == ElvavoChatType.GROUP) {
			String groupImage = chatRoom.getMultiChatIconToken();
			if (TextUtils.isEmpty(groupImage)) {
				String roomId = chatRoom.getChatRoom().getRoomId();
				String selections = "type=? AND name=? AND extra1=?";
				String[] args = {
						"room_property",
						ElvavoChatRoomProperty.groupImage.getPropertyName(),
						roomId
				};

				ManagedObjectContext moc = new ManagedObjectContext();
				List<?> attributes = moc.query(ElvavoTable.Attribute, selections, args);
				fetch = attributes.size() > 0;
			} else {
				fetch = ImageHelper.getCachedImageFile(groupImage, ImageHelper.ImageCacheType.MICRO) == null;
			}

			if (fetch) {
				TempFixUtils.loadGroupIcon(ElvavoChatRoomFactory.wrapChatRoom(chatRoom.getChatRoom(), null));
			}
		}
	}

	/**
	 * SYSTEM_TEAM rooms use a fixed title that includes the app name. NATIVE rooms resolve the
	 * name from the single participant's id, and SMS rooms resolve it from the room id as an
	 * address. Both of these fall back to the ANONYMOUS string. All other types use the stored
	 * room name.
	 */
	private String getRoomTitle(DBChatRoomView room) {
		DBChatRoom chatRoom = room.getChatRoom();

		switch (chatRoom.getType()) {
			case SYSTEM_TEAM:
				return getString(R.string.ADMINBOX_TITLE, getString(R.string.app_name));
			case NATIVE:
				return ContactUtils.getDisplayNameByJid(
						room.getSingleChatParticipantId(),
						getString(R.string.ANONYMOUS));
			case SMS:
				return ContactUtils.getDisplayNameByAddress(
						chatRoom.getRoomId(),
						getString(R.string.ANONYMOUS));
			default:
				return chatRoom.getRoomName();
		}
	}

	private String getRoomPreview(DBChatRoomView room) {
		String roomPreview =
				ChatRoomUtil.formatRoomView(
						this,
						room,
						ChatRoomUtil.TextUsage.Default,
						null,
						-1);

		// A null or empty preview becomes "". A preview longer than 100 characters keeps its first
		// 100. For example, a 150-character preview returns characters 0 to 99.
		if (TextUtils.isEmpty(roomPreview)) {
			return "";
		}

		// Maximum length of last chat message to display in chat room list
		final int maxLastMessageLength = 100;
		if (roomPreview.length() > maxLastMessageLength) {
			roomPreview = roomPreview.substring(0, maxLastMessageLength);
		}

		return roomPreview;
	}

}
