/*
 * Defines a SQL view that gives each chat participant row its block flag, Elvavo user status,
 * social contact, native contact, profile name and image, gender and nickname, so one query
 * returns what is needed to show a member. The columns array holds the same names as the view's
 * aliases, in a different order. Rows are loaded through fromCursor, and the getters read single
 * values from them, with defaults for the block flag and role.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatMemberRole;

public class DBChatParticipantView extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.ChatParticipantView;
	private final static String tableName = table.getTableName();
	
	public final static String[] columns = new String[]{
		"_id",
		"chatParticipantId",
		"chatParticipantRoomId",
		"chatParticipantIsActive",
		"chatParticipantRole",
		"chatParticipantType",
		"block",
		"elvavoStatus",
		"socialContactId",
		"socialProfileUrl",
		"nativeContactId",
		"elvavoProfileUrl",
		"elvavoGender",
		"socialName",
		"nativeContactName",
		"elvavoName",
		"nickName"
	};
	
	@Override
	public M800Table getTable() {
		return hasListeners();
	}
	
	protected DBChatParticipantView() {	
	}
		
	public ElvavoTable hasListeners() {
		return table;
	}
	
	@Override
	public String[] getInsertColumns() {
		return columns;
	}
	
	protected static void createView(SQLiteDatabase db) {
		String tCP = DBChatParticipant.table.name();
		String tMU = DBElvavoUser.table.name();
		String tSC = DBSocialContact.table.name();
		String tNC = DBNativeContact.table.name();
		String tUP = DBUserProfile.userProfileTable.name();
		String tSP = DBSuggestedProfile.table.name();
		String tAtt = DBAttribute.TABLE.name();
		String tBU = DBBlockedUser.TABLE.name();
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE VIEW IF NOT EXISTS ").append(tableName);
		sb.append(" AS SELECT ");
		sb.append(tCP).append(".").append("_id").append(" AS ").append("_id").append(",");
		sb.append(tCP).append(".").append("jid").append(" AS ").append("chatParticipantId").append(",");
		sb.append(tCP).append(".").append("roomId").append(" AS ").append("chatParticipantRoomId").append(",");
		sb.append(tCP).append(".").append("identity_type").append(" AS ").append("chatParticipantType").append(",");
		sb.append(tCP).append(".").append("status").append(" AS ").append("chatParticipantIsActive").append(",");
		sb.append(tCP).append(".").append("role").append(" AS ").append("chatParticipantRole").append(",");
		// block is 1 when a blocked-user row matched the participant's jid and 0 otherwise, which
		// is what isBlocked compares against.
		sb.append("(").append(tBU).append(".").append("_id").append(" IS NOT NULL) AS ").append("block").append(",");
		sb.append("B.status").append(" AS ").append("elvavoStatus").append(",");
		sb.append(tSC).append(".").append("name").append(" AS ").append("socialName").append(",");
		sb.append(tNC).append(".").append("displayName").append(" AS ").append("nativeContactName").append(",");
		// COALESCE takes the user profile name and falls back to the suggested profile name; it is
		// NULL only when neither row exists or both names are NULL. The image column below works
		// the same way.
		sb.append("COALESCE (").append(tUP).append(".").append("name").append(',').append(tSP).append(".").append("name").append(") AS ").append("elvavoName").append(",");
		sb.append(tAtt).append(".").append("value").append(" AS ").append("nickName").append(",");
		sb.append(tSC).append(".").append("socialId").append(" AS ").append("socialContactId").append(",");
		sb.append(tSC).append(".").append("pictureUrl").append(" AS ").append("socialProfileUrl").append(",");
		sb.append(tNC).append(".").append("contactId").append(" AS ").append("nativeContactId").append(",");
		sb.append("COALESCE (").append(tUP).append(".").append("image").append(',').append(tSP).append(".").append("image").append(") AS ").append("elvavoProfileUrl").append(",");
		// No trailing comma, because the FROM clause follows.
		sb.append(tUP).append(".").append("gender").append(" AS ").append("elvavoGender");
		
		// Each LEFT JOIN keeps participants that have no matching row; a jid that matches several
		// rows in one joined table produces one view row per match.
		sb.append(" FROM ").append(tCP);
		sb.append(" LEFT JOIN ").append(tBU).append(" ON ").append(tCP).append(".").append("jid").append(" = ").append(tBU).append(".").append("jid");
		// left join in Social Contact
		sb.append(" LEFT JOIN ").append(tSC);
		sb.append(" ON ").append(tCP).append(".").append("jid").append(" = ").append(tSC).append(".").append("jid");
		// left join in User Profile
		sb.append(" LEFT JOIN ").append(tUP);
		sb.append(" ON ").append(tCP).append(".").append("jid").append(" = ").append(tUP).append(".").append("jid");
		// left join in Suggested Profile
		sb.append(" LEFT JOIN ").append(tSP);
		sb.append(" ON ").append(tCP).append(".").append("jid").append(" = ").append(tSP).append(".").append("jid");
		// left join in attributes for nick name
		sb.append(" LEFT JOIN ").append(tAtt);
		// Putting the type filter in the ON clause, not in WHERE, means attributes of other types
		// never match, while participants with no nickname still appear with a NULL nickName.
		sb.append(" ON ").append(tCP).append(".").append("jid").append(" = ").append(tAtt).append(".").append("name").append(" AND ").append(tAtt).append(".").append("type").append("='").append("nickname").append("'");
		
		// left join in Elvavo User to obtain native contactId
		sb.append(" LEFT JOIN (SELECT ").append(tMU).append(".").append("contactId").append(" AS ").append("contactId").append(",");
		sb.append(tMU).append(".").append("status").append(" AS ").append("status").append(",");
		sb.append(tCP).append(".").append("jid").append(" AS ").append("jid");
		sb.append(" FROM ").append(tMU).append(",").append(tCP);
		sb.append(" WHERE ").append(tMU).append(".").append("jid").append(" = ").append(tCP).append(".").append("jid");
		sb.append(" OR ").append(tMU).append(".").append("phone").append(" = ").append(tCP).append(".").append("jid");
		sb.append(" GROUP BY ").append(tCP).append(".").append("jid");
		sb.append(") AS B ON ").append(tCP).append(".").append("jid").append(" = ").append("B.").append("jid");
		// The native contact is reached only through B's contactId, so it stays NULL when no Elvavo
		// user matched.
		sb.append(" LEFT JOIN ").append(tNC);
		sb.append(" ON ").append("B.").append("contactId").append(" = ").append(tNC).append(".").append("contactId");
		
		// The error goes to both the app log and the Android log and is then swallowed, so the
		// caller carries on without the view.
		try {
			db.execSQL(sb.toString());
		} catch (Exception e) {
			Log.error("Error on create DBChatParticipantView", e);
			android.util.Log.e("db", "", e);
		}
	}
	
	protected static void dropView(SQLiteDatabase db) {
		try {
			db.execSQL("DROP VIEW IF EXISTS " + tableName);
		} catch (Exception e) {
			Log.error("Error on drop DBChatParticipantView", e);
		}
	}

	/**
	 * Dropping first is needed because createView does nothing when the view already exists.
	 */
	public static void recreateView(SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
	
	public static DBChatParticipantView fromCursor(Cursor cursor) {
		DBChatParticipantView view = new DBChatParticipantView();
		view.loadFromCursor(cursor);
		return view;
	}
	
	public String getChatParticipantId() {
		return getValue("chatParticipantId");
	}
	
	public boolean isBlocked() {
		return (getIntOrDefault("block", 0) == 1);
	}
	
	/**
	 * A missing role reads as code 0.
	 */
	public ElvavoChatMemberRole getRole(){
		int intRole = getIntOrDefault("chatParticipantRole", 0);
		return ElvavoChatMemberRole.fromCode(intRole);
	}
	
	public String getElvavoStatus(){
		return getValue("elvavoStatus");
	}
	
	/**
	 * Returned as Integer rather than int; the column is NULL when no user profile row matched.
	 */
	public Integer getElvavoGender() {
		return getInteger("elvavoGender");
	}
}
