/*
 * Maps a SQLite view that joins each chat message row with its optional SMS, media item, call and
 * contact rows, all matched on messageId. The static columns array must name the same columns as
 * the view's select list: the chat message columns first, then the extension names in the same
 * order as createView appends them. Instances are filled from a cursor row by fromCursor.
 * Accessors then build EmbeddedFile, EmbeddedResource, SMS and contact objects from the flat
 * values on first use and keep them in fields. setMediaItem overwrites the media values and clears
 * the two cached embedded objects so they are parsed again from the new values.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.json.ElvavoJson;

public class DBChatMessageView extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.ChatMessageView;
	private final static String tableName = table.getTableName();
	
	/**
	 * Holds every DBChatMessage column followed by the 17 extension names, so a name looked up
	 * here is also a column the view produces.
	 */
	public final static String[] columns;
	/**
	 * The fields below are derived objects built on first access and reused on later calls.
	 */
	private DBChatMessage chatMessage;
	private EmbeddedFile embeddedFile;
	private EmbeddedResource embeddedResource;
	private DBSmsMessage smsMessage;
	private DBContactMessage contactMessage;
	
	static {
		int chatMessageLen = DBChatMessage.columns.length;
		String[] columnExts = new String[]{
			"smsCost",
			"smsCount",
			"smsErrorCode",
			"smsSuccessCount",
			"mediaItem_columnId",
			"mediaItem_embeddedFile",
			"mediaItem_embeddedSource",
			"mediaItem_ephemeralTtl",
			"mediaItem_file_path",			
			"callType",
			"callMedia",
			"duration",
			"result",
			"phone",
			"name",
			"jid",
			"contactId"
		};
		// With N chat message columns the array has N+17 entries, and the extension names start at
		// index N; for N = 10 "smsCost" sits at index 10 and "contactId" at index 26.
		columns = new String[chatMessageLen+columnExts.length];
		System.arraycopy(DBChatMessage.columns, 0, columns, 0, chatMessageLen);
		System.arraycopy(columnExts, 0, columns, chatMessageLen, columnExts.length);
	}
	
	@Override
	public M800Table getTable() {
		return hasListeners();
	}
	
	public ElvavoTable hasListeners() {
		return table;
	}
	
	@Override
	public String[] getInsertColumns() {
		return columns;
	}

	/**
	 * The view is created only if it does not already exist, so a changed definition takes effect
	 * only through recreateView.
	 */
	protected static void createView(SQLiteDatabase db) {
		String tIM = DBChatMessage.table.name();
		String tMS = DBSmsMessage.table.name();
		String tMI = DBMediaItem.table.name();
		String tCI = DBCallItem.table.name();
		String tCM = DBContactMessage.table.name();

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE VIEW IF NOT EXISTS ");
		sb.append(tableName);
		sb.append(" AS SELECT ");
		for (String column : DBChatMessage.columns) {
			sb.append(tIM).append('.').append(column).append(',');
		}
		sb.append(tMS).append('.').append("smsCost").append(',');
		sb.append(tMS).append('.').append("smsCount").append(',');
		sb.append(tMS).append('.').append("smsErrorCode").append(',');
		sb.append(tMS).append('.').append("smsSuccessCount").append(',');
		
		// The media item columns are aliased so the view exposes them under the mediaItem_ names
		// that the columns array and the accessors use.
		sb.append(tMI).append('.').append("_id").append(" AS ").append("mediaItem_columnId").append(',');
		sb.append(tMI).append('.').append("embeddedFile").append(" AS ").append("mediaItem_embeddedFile").append(',');
		sb.append(tMI).append('.').append("embeddedResource").append(" AS ").append("mediaItem_embeddedSource").append(',');
		sb.append(tMI).append('.').append("ephemeralTtl").append(" AS ").append("mediaItem_ephemeralTtl").append(',');
		sb.append(tMI).append('.').append("fileLocalPath").append(" AS ").append("mediaItem_file_path").append(',');
		
		sb.append(tCI).append('.').append("callType").append(',');
		sb.append(tCI).append('.').append("callMedia").append(',');
		sb.append(tCI).append('.').append("duration").append(',');
		sb.append(tCI).append('.').append("result").append(',');
		
		sb.append(tCM).append('.').append("phone").append(',');
		sb.append(tCM).append('.').append("name").append(',');
		sb.append(tCM).append('.').append("jid").append(',');
		// No trailing comma here, because the FROM clause follows directly.
		sb.append(tCM).append('.').append("contactId");
		
		// LEFT JOINs keep every chat message even when a side table has no row for it; the columns
		// from that table come back NULL, which hasMediaItem and hasPhone test. A messageId with
		// two matching rows in one side table yields that message twice.
		sb.append(" FROM ").append(tIM).append(" LEFT JOIN ").append(tMS).append(" ON ").append(tIM).append('.').append("messageId").append(" = ").append(tMS).append('.').append("messageId");
		sb.append(" LEFT JOIN ").append(tMI).append(" ON ").append(tIM).append('.').append("messageId").append(" = ").append(tMI).append('.').append("messageId");
		sb.append(" LEFT JOIN ").append(tCI).append(" ON ").append(tIM).append('.').append("messageId").append(" = ").append(tCI).append('.').append("messageId");
		sb.append(" LEFT JOIN ").append(tCM).append(" ON ").append(tIM).append('.').append("messageId").append(" = ").append(tCM).append('.').append("messageId");
		
		// A failure is logged and swallowed, so the caller carries on without the view.
		try {
			db.execSQL(sb.toString());
		} catch (Exception e) {
			Log.error("Error on creating DBChatMessageView", e);
		}
	}
	
	protected static void dropView(SQLiteDatabase db) {
		try {
			db.execSQL("DROP VIEW IF EXISTS " + tableName);
		} catch (Exception e) {
			Log.error("Error on drop DBChatMessageView", e);
		}
	}

	/**
	 * Dropping first is needed because createView does nothing when a view with this name already
	 * exists.
	 */
	public static void recreateView(SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
	
	public static DBChatMessageView fromCursor(Cursor cursor) {
		DBChatMessageView view = new DBChatMessageView();
		view.loadFromCursor(cursor);
		return view;
	}
	
	/**
	 * Setting a message here means getChatMessage returns it instead of building one from the view
	 * values.
	 */
	public void setChatMessage(DBChatMessage dbChatMessage) {
		this.chatMessage = dbChatMessage;
	}
	
	public DBChatMessage getChatMessage() {
		if (chatMessage == null) {
			chatMessage = DBChatMessage.fromView(this);
		}
		return chatMessage;
	}
	
	/**
	 * A null argument leaves the view unchanged. The media item's own column names are copied into
	 * the view's aliased names, and the cached embedded objects are cleared so the next getter
	 * parses the new JSON.
	 */
	public void setMediaItem(DBMediaItem dbMediaItem) {
		if (null != dbMediaItem) {
			setValue("mediaItem_columnId", dbMediaItem.getId());
			setValue("mediaItem_ephemeralTtl", dbMediaItem.getEphemeralTtl());
			setValue("mediaItem_embeddedFile", dbMediaItem.getValue("embeddedFile"));
			setValue("mediaItem_embeddedSource", dbMediaItem.getValue("embeddedResource"));
			setValue("mediaItem_file_path", dbMediaItem.getValue("fileLocalPath"));
			
			embeddedFile = null;
			embeddedResource = null;
		}
	}
	
	/**
	 * mediaItem_columnId is non-null only when the LEFT JOIN found a media row or setMediaItem
	 * stored one.
	 */
	public boolean hasMediaItem() {
		return getValue("mediaItem_columnId") != null;
	}
	
	public boolean hasPhone() {
		return getValue("phone") != null;
	}

	/**
	 * A missing JSON value gives null, which is not cached, so every call reads the column again
	 * until a value is present.
	 */
	public EmbeddedFile getEmbeddedFile() {
		if (embeddedFile == null) {
			String embeddedFileJSON = getValue("mediaItem_embeddedFile");
			embeddedFile = embeddedFileJSON == null ? null : EmbeddedFile.fromJson(embeddedFileJSON, ElvavoJson.objectMapperWithNonNull());
		}
		return embeddedFile;
	}
	
	public String getMediaFilePath() {
		return getValue("mediaItem_file_path");
	}
	
	public EmbeddedResource getEmbeddedResource() {
		if (embeddedResource == null) {
			String embeddedSourceJSON = getValue("mediaItem_embeddedSource");
			if (embeddedSourceJSON != null) {
				embeddedResource = EmbeddedResource.fromJson(embeddedSourceJSON, ElvavoJson.objectMapperWithNonNull());
			}
		}
		return embeddedResource;
	}
	
	/**
	 * A message with no media row or no TTL value yields 0.
	 */
	public int getMediaTtl() {
		int ttl = 0;
		ttl = getIntOrDefault("mediaItem_ephemeralTtl", 0);
		return ttl;
	}
	
	/**
	 * The returned object is a separate DBSmsMessage holding only the four SMS values; it is built
	 * once, so later changes to this view's values do not reach it.
	 */
	public DBSmsMessage getSmsMessage() {
		if (smsMessage == null) {
			smsMessage = new DBSmsMessage();
			smsMessage.setValue("smsCost", getValue("smsCost"));
			smsMessage.setValue("smsCount", getValue("smsCount"));
			smsMessage.setValue("smsSuccessCount", getValue("smsSuccessCount"));
			smsMessage.setValue("smsErrorCode", getValue("smsErrorCode"));
		}
		return smsMessage;
	}
	
	public DBContactMessage getContactMessage() {
		if (contactMessage == null) {
			contactMessage  = new DBContactMessage();
			contactMessage.setValue("phone", getValue("phone"));
			contactMessage.setValue("name", getValue("name"));
			contactMessage.setValue("jid", getValue("jid"));
			contactMessage.setValue("contactId", getValue("contactId"));
		}
		return contactMessage;
	}

	/**
	 * Returns false only for an incoming message that is not INCOMING_READ; outgoing messages, and
	 * any direction other than INCOMING, return true.
	 */
	public boolean isReadOrOutgoing(){
		IM800Message.MessageDirection direction = getChatMessage().getDirection();
		IM800Message.MessageStatus status = getChatMessage().getStatus();
		if (direction == IM800Message.MessageDirection.INCOMING && status != IM800Message.MessageStatus.INCOMING_READ){
			return false;
		}
		return true;
	}
}
