/*
 * Presents a chat room row joined with the extra data a room list needs. createView defines an
 * SQLite view that adds each DBChatRoom column plus the group theme and icon-token attributes. For
 * non-group rooms it also adds the attributes of the participant whose id matches the room's
 * owner. Rows loaded with fromCursor then yield a DBChatRoom through getChatRoom and a display
 * name worked out from the room type and those attributes. Last-message data comes from
 * setLastMessageInfo rather than from the view. Display and sender names are cached per instance.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;

public class DBChatRoomView extends ManagedObject {

	public final static ElvavoTable table = ElvavoTable.ChatRoomView;
	private final static String tableName = table.getTableName();
	
	/**
	 * Plain holder for last-message fields. setLastMessageInfo copies each one into the value
	 * store under a lastMessage_ key; date is text that getLastMessageDate later reads as a long.
	 */
	public static class LastMessageInfo {
		public String content;
		public String date;
		public String type;
		public String senderType;
		public String senderSocialName;
		public String senderNativeName;
		public String senderElvavoName;
		public String senderNickName;
		public String senderJid;
	}
	
	/**
	 * Built lazily by getChatRoom and then reused, so later changes to this view's values do not
	 * reach it.
	 */
	private DBChatRoom chatRoom;
	/**
	 * Cache for getDisplayName; a null result (SYSTEM_TEAM, or no name found) is not cached and is
	 * worked out again on the next call.
	 */
	private String displayName;
	/**
	 * Cache for getLastMessageSenderName, cleared by setLastMessageInfo.
	 */
	private String senderName;
	/**
	 * Held apart from the resolved names: getDisplayName and getLastMessageSenderName do not read
	 * these fields.
	 */
	private String overrideName;
	private String overrideSenderName;
	
	public DBChatRoomView() {
		
	}
	
	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}

	public ElvavoTable getElvavoTable() {
		return table;
	}
	
	protected static void createView(SQLiteDatabase db) {
		
		final String TABLE_CHAT_ROOM = DBChatRoom.table.name();
		final String TABLE_CHAT_MESSAGE = DBChatMessage.table.name();
		final String TABLE_ATTRIBUTE = DBAttribute.TABLE.name();
		final String TABLE_CHAT_PARTICIPANTS_VIEW = DBChatParticipantView.table.name();
		
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE VIEW IF NOT EXISTS ");
		sql.append(tableName);
		sql.append(" AS SELECT ");
		
		// Append all columns of DBChatRoom
		for (String column : DBChatRoom.columnNames) {
			sql.append(TABLE_CHAT_ROOM);
			sql.append('.');
			sql.append(column);
			sql.append(',');
		}
		
		//-------------------------------------------------
		// Append additional joined/processed columns here
		//-------------------------------------------------
		
		sql.append("MultiChatThemeId.themeId AS ").append("attribute_multiChatThemeId").append(',');
		sql.append("MultiChatIconToken.iconToken AS ").append("attribute_multiChatIconToken").append(',');

		sql.append("SingleChatAttribute.block AS ").append("attribute_singleChatBlock").append(',');
		sql.append("SingleChatAttribute.participantId AS ").append("attribute_singleChatParticipantId").append(',');
		sql.append("SingleChatAttribute.participantType AS ").append("attribute_singleChatParticipantType").append(',');
		sql.append("SingleChatAttribute.socialId AS ").append("attribute_singleChatSocialId").append(',');
		sql.append("SingleChatAttribute.socialUrl AS ").append("attribute_singleChatSocialUrl").append(',');
		sql.append("SingleChatAttribute.nativeId AS ").append("attribute_singleChatNativeContactId").append(',');
		sql.append("SingleChatAttribute.elvavoUrl AS ").append("attribute_singleChatElvavoUrl").append(',');
		sql.append("SingleChatAttribute.elvavoGender AS ").append("attribute_singleChatElvavoGender").append(',');
		sql.append("SingleChatAttribute.socialName AS ").append("attribute_singleChatSocialName").append(',');
		sql.append("SingleChatAttribute.nativeName AS ").append("attribute_singleChatNativeName").append(',');
		sql.append("SingleChatAttribute.elvavoName AS ").append("attribute_singleChatElvavoName").append(',');
		sql.append("SingleChatAttribute.nickName AS ").append("attribute_singleChatNickName");

		//---------------------------
		// End of appending columns
		//---------------------------
		
		sql.append(" FROM ").append(TABLE_CHAT_ROOM);
		
		//-------------------------------------------------
		// Append required JOIN sub-queries here
		//-------------------------------------------------
		
		StringBuilder viewLeft = new StringBuilder();
		StringBuilder viewRight = new StringBuilder();
		
		// Sub query for getting the multi-chat theme ID
		viewLeft.append("SELECT ").append(TABLE_ATTRIBUTE).append(".value").append(" AS themeId,");
		viewLeft.append(TABLE_ATTRIBUTE).append('.').append("extra1").append(" AS roomId");
		viewLeft.append(" FROM ").append(TABLE_ATTRIBUTE);
		viewLeft.append(" WHERE ").append(TABLE_ATTRIBUTE).append('.').append("type");
		viewLeft.append(" = 'room_property' AND ").append(TABLE_ATTRIBUTE).append('.').append("name");
		viewLeft.append(" = '").append(ElvavoChatRoomProperty.theme.getPropertyName()).append("'");
		
		viewRight.append(" LEFT JOIN (");
		viewRight.append(viewLeft).append(") AS MultiChatThemeId");
		viewRight.append(" ON ");
		viewRight.append(TABLE_CHAT_ROOM).append('.').append("roomId");
		viewRight.append(" = MultiChatThemeId.roomId");
		sql.append(viewRight);
		
		// Sub query for getting the multi-chat icon token
		viewLeft = new StringBuilder();
		viewRight = new StringBuilder();
		viewLeft.append("SELECT ").append(TABLE_ATTRIBUTE).append(".value").append(" AS iconToken,");
		viewLeft.append(TABLE_ATTRIBUTE).append('.').append("extra1").append(" AS roomId");
		viewLeft.append(" FROM ").append(TABLE_ATTRIBUTE);
		viewLeft.append(" WHERE ").append(TABLE_ATTRIBUTE).append('.').append("type");
		viewLeft.append(" = 'room_property' AND ").append(TABLE_ATTRIBUTE).append('.').append("name");
		viewLeft.append(" = '").append(ElvavoChatRoomProperty.groupImageToken.getPropertyName()).append("'");
		viewRight.append(" LEFT JOIN (");
		viewRight.append(viewLeft).append(") AS MultiChatIconToken");
		viewRight.append(" ON ");
		viewRight.append(TABLE_CHAT_ROOM).append('.').append("roomId");
		viewRight.append(" = MultiChatIconToken.roomId");
		sql.append(viewRight);

		// Sub query for getting attributes of single-chat participants (for displaying name, block status, etc.)
		viewLeft = new StringBuilder();
		viewRight = new StringBuilder();
		viewLeft.append("SELECT ").append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".block AS block,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".chatParticipantRoomId AS roomId,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".chatParticipantId AS participantId,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".chatParticipantType AS participantType,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".socialContactId AS socialId,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".socialProfileUrl AS socialUrl,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".nativeContactId AS nativeId,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".elvavoProfileUrl AS elvavoUrl,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".elvavoGender AS elvavoGender,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".socialName AS socialName,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".nativeContactName AS nativeName,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".elvavoName AS elvavoName,");
		viewLeft.append(TABLE_CHAT_PARTICIPANTS_VIEW).append(".nickName AS nickName");
		viewLeft.append(" FROM ").append(TABLE_CHAT_PARTICIPANTS_VIEW);
		viewRight.append(" LEFT JOIN (");
		viewRight.append(viewLeft).append(") AS SingleChatAttribute");
		viewRight.append(" ON ");
		viewRight.append(TABLE_CHAT_ROOM).append('.').append("roomId");
		// Matching on owner as well as roomId picks the participant whose id equals the room's
		// owner; updateSingleChatOwner sets that owner to a participant other than the current
		// user. For GROUP rooms the type test fails, so every attribute_singleChat column is NULL.
		viewRight.append(" = SingleChatAttribute.roomId AND ");
		viewRight.append(TABLE_CHAT_ROOM).append('.').append("owner");
		viewRight.append(" = SingleChatAttribute.participantId AND ");
		viewRight.append(TABLE_CHAT_ROOM).append('.').append("type");
		viewRight.append(" != ").append(ElvavoChatType.GROUP.ordinal());
		sql.append(viewRight);

		//---------------------
		// End of joining
		//---------------------
		
		try {
			// Failures are logged and not rethrown, so a caller gets no sign that the view is
			// missing, and later queries against it then fail.
			db.execSQL(sql.toString());
		} catch (Exception ex) {
			Log.error("Error on creating DBChatMessageView", ex);
		}
	}
	
	protected static void dropView(SQLiteDatabase db) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("DROP VIEW IF EXISTS ").append(tableName);
			db.execSQL(sql.toString());
		} catch (Exception ex) {
			Log.error("Error on drop DBChatMessageView", ex);
		}
	}

	/**
	 * The drop comes first because CREATE VIEW IF NOT EXISTS leaves an existing view untouched. A
	 * changed definition, such as a new DBChatRoom column, takes effect only after the drop.
	 */
	public static void recreateView(SQLiteDatabase db) {
        dropView(db);
		createView(db);
	}
	
	public static DBChatRoomView fromCursor(Cursor cursor) {
		DBChatRoomView chatRoomView = new DBChatRoomView();
		// Values come from whatever columns the cursor holds, so the getters' keys must match the
		// view's column names and aliases.
		chatRoomView.loadFromCursor(cursor);
		return chatRoomView;
	}
	
	public DBChatRoom getChatRoom() {
		if (chatRoom == null) {
			chatRoom = DBChatRoom.fromView(this);
		}
		return chatRoom;
	}
	
	public String getMultiChatIconToken() {
		return getValue("attribute_multiChatIconToken");
	}
	
	public String getMultiChatThemeId() {
		return getValue("attribute_multiChatThemeId");
	}
	
	public String getSingleChatParticipantId() {
		return getValue("attribute_singleChatParticipantId");
	}
	
	public Integer getSingleChatElvavoGender() {
		return getInteger("attribute_singleChatElvavoGender");
	}

	public String getDisplayName() {
		if (displayName == null) {
			// The type comes from the cached DBChatRoom; an unset type column makes getType throw
			// here.
			ElvavoChatType type = getChatRoom().getType();
			switch (type) {
				// SYSTEM_TEAM rooms get no name, and displayName stays null.
				case SYSTEM_TEAM:
					break;
				
				case GROUP:
					displayName = getValue("roomName");
					break;
					
				default: 
					// Other room types use the single-chat participant's attributes, with the
					// participant id as the SMS fallback when the native name is empty.
					displayName = resolveName(
						getValue("attribute_singleChatParticipantType"), 
						getValue("attribute_singleChatNativeName"), 
						getSingleChatParticipantId(), 
						getValue("attribute_singleChatSocialName"),
						getValue("attribute_singleChatElvavoName"),
						getValue("attribute_singleChatNickName"));
					break;
			}
		}
		return displayName;
	}
	
	public String getLastMessageContent() {
		return getValue("lastMessage_content");
	}
	
	public String getLastMessageSenderJid() {
		return getValue("lastMessage_senderJid");
	}
	
	public long getLastMessageDate() {
        // setLastMessageInfo stores the date as text; an unset date reads as 0.
        Long date = getLongValue("lastMessage_date");
        return date == null ? 0 : date;
	}
	
	public IM800Message.MessageContentType getLastMessageContentType() {
		String type = getValue("lastMessage_type");
		// A null type gives normal; any other value is left to parseContentType.
		return type != null ? IM800Message.MessageContentType.parseContentType(type) : IM800Message.MessageContentType.normal;
	}
	
	public String getLastMessageSenderName() {
		if (senderName == null) {
			// Sender names have no id fallback, so an SMS sender with an empty native name
			// resolves to null.
			senderName = resolveName(
				getValue("lastMessage_senderType"), 
				getValue("lastMessage_senderNativeName"), 
				null, 
				getValue("lastMessage_senderSocialName"),
				getValue("lastMessage_senderElvavoName"),
				getValue("lastMessage_senderNickName"));
		}
		return senderName; 
	}
	
	private String resolveName(String senderType, String nativeName, String nativeId, String socialName, String elvavoName, String nickName) {
		// valueOf expects an enum constant name and throws IllegalArgumentException for any other
		// text, while a null type returns null without a lookup. Example: "SMS" with nativeName ""
		// and nativeId "123" returns "123".
		ElvavoChatType type = (senderType == null) ? null : ElvavoChatType.valueOf(senderType);
		
		if (type == null) {
			return null;
		}
		
		if (type == ElvavoChatType.SMS) {
			if (!TextUtils.isEmpty(nativeName)) {
				return nativeName;
			} else {
				return nativeId;
			}
		} else {
			// Social network types prefer socialName and NATIVE prefers nativeName. An empty or
			// null name then falls back to elvavoName, then nickName. Example: NATIVE with
			// nativeName "" and elvavoName "Ann" gives "Ann".
			String name = null;
			
			if (type.isSocialNetwork()) {
				name = socialName;
			} else if (type == ElvavoChatType.NATIVE) {
				name = nativeName;
			}
			
			if (TextUtils.isEmpty(name)) {
				name = elvavoName;
			}

			if (TextUtils.isEmpty(name)) {
				name = nickName;
			}
			
			return name;
		}
	}

	public void setOverrideName(String name) {
		this.overrideName = name;
	}

	public void setOverrideSenderName(String name) {
		this.overrideSenderName = name;
	}

	public String getOverrideName() {
		return overrideName;
	}

	public String getOverrideSenderName() {
		return overrideSenderName;
	}

	public void setLastMessageInfo(LastMessageInfo lastMessageInfo) {
		if (lastMessageInfo != null) {
			setValue("lastMessage_content", lastMessageInfo.content);
			setValue("lastMessage_date", lastMessageInfo.date);
			setValue("lastMessage_type", lastMessageInfo.type);
			setValue("lastMessage_senderType", lastMessageInfo.senderType);
			setValue("lastMessage_senderSocialName", lastMessageInfo.senderSocialName);
			setValue("lastMessage_senderNativeName", lastMessageInfo.senderNativeName);
			setValue("lastMessage_senderElvavoName", lastMessageInfo.senderElvavoName);
			setValue("lastMessage_senderNickName", lastMessageInfo.senderNickName);
			setValue("lastMessage_senderJid", lastMessageInfo.senderJid);
			// Clears the cached sender name so the next getLastMessageSenderName uses the new
			// fields. A null argument changes nothing, keeping the previous values.
			senderName = null;
		}
	}

}
