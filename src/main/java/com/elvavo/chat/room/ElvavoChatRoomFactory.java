/*
 * Turns chat-room rows into ElvavoChatRoom objects: every lookup or creation ends in wrapChatRoom,
 * which picks the subclass from the stored type. Creation calls findChatRoom first, so an existing
 * row is reused, and a new row is made in the caller's ManagedObjectContext only when none exists.
 * Of the methods here, only createSystemTeamChatRoom saves its context, so other callers must save
 * theirs for new rows to persist. removeChatRoom works without a context and also clears the
 * room's messages.
 */
package com.elvavo.chat.room;

import com.elvavo.Log;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.custom.ElvavoCustomChatRoom;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.sms.ElvavoSMSChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.Date;

public class ElvavoChatRoomFactory {
	private static final String TAG = ElvavoChatRoomFactory.class.getSimpleName();
	
	/**
	 * Same as createChatRoom with a null date, so a new room is stamped with the current time.
	 */
	public static ElvavoChatRoom getOrCreateChatRoom(String roomId, ElvavoChatType chatType, ManagedObjectContext context, IElvavoConnect connect) {
		return createChatRoom(roomId, chatType, context, connect, null);
	}
	
	/**
	 * Looks up chatId first; if a room is found it is returned unchanged, so chatType and
	 * creationDate are ignored for it. A new row gets creation and last-update both equal to the
	 * date, readonly false, version -1, and no owner or participants.
	 */
	public static ElvavoChatRoom createChatRoom(String chatId, ElvavoChatType chatType, ManagedObjectContext context, IElvavoConnect connect, Date creationDate) {
		ElvavoChatRoom result = findChatRoom(chatId, context, connect);
		if (result == null) {
			DBChatRoom chatRoom = (DBChatRoom) context.create(ElvavoTable.ChatRoom);
			
			if (creationDate == null) {
				creationDate = new Date();
			}
			
			chatRoom.setCreationDate(creationDate);
			chatRoom.setLastUpdate(creationDate);
			chatRoom.setReadonly(false);
			chatRoom.setRoomId(chatId);
			chatRoom.setType(chatType);
			chatRoom.setVersion(-1L);
			
			result = wrapChatRoom(chatRoom, connect);
		}
		return result;
	}
	
	/**
	 * The room id comes from the user JID and type through ChatConstant.toDisplayName. A new room
	 * is owned by userJid, is readonly only for SYSTEM_TEAM, and gets two participant rows: one
	 * for userJid and one for the current user.
	 */
	public static ElvavoChatRoom getOneToOneChatRoom(String userJid, ElvavoChatType chatType, ManagedObjectContext context, IElvavoConnect connect) {
		String roomId = ChatConstant.toDisplayName(userJid, chatType);
		
		Log.debug(TAG, "Get one to one chat room: id = " + roomId);
		ElvavoChatRoom result = findChatRoom(roomId, context, connect);
		if (result == null) {
			Log.debug(TAG, "Insert new one to one chat room: id=" + roomId);
			DBChatRoom chatRoom = (DBChatRoom) context.create(ElvavoTable.ChatRoom);
			
			Date now = new Date();
			
			chatRoom.setCreationDate(now);
			chatRoom.setLastUpdate(now);
			
			boolean readOnly = (chatType == ElvavoChatType.SYSTEM_TEAM);
			chatRoom.setReadonly(readOnly);
			
			chatRoom.setRoomId(roomId);
			chatRoom.setType(chatType);
			chatRoom.setOwner(userJid);
			
			insertChatParticipant(userJid, roomId, chatType, context);
			insertChatParticipant(ElvavoDatabase.User.getCurrentUser(), roomId, chatType, context);
			
			result = wrapChatRoom(chatRoom, connect);
		}
		return result;
	}

	private static void insertChatParticipant(String jid, String roomId, ElvavoChatType chatType, ManagedObjectContext context) {
		// When the lookup returns null, the failure is only logged, no participant fields are set,
		// and the room creation in the caller carries on.
		DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.findChatParticipant(jid, roomId, true, context);
		if (participant != null) {
			participant.setIdentityType(chatType);
			participant.setRole(ElvavoChatMemberRole.Member);
			participant.setActive(true);
			
			Log.debug(TAG, "Insert chat participant: jid=" + jid + " roomId=" + roomId);
		} else {
			Log.error(TAG, "Failed to insert chat participant! jid=" + jid + " roomId=" + roomId);
		}
	}
	
	public static ElvavoChatRoom createSystemTeamChatRoom() {
		// Create Team Chat DB
		ManagedObjectContext moc = new ManagedObjectContext();
		// The room id is derived from the team JID in the same way that getOneToOneChatRoom
		// derives ids.
		String chatId = ChatConstant.toDisplayName(ChatConstant.getTeamJid(), ElvavoChatType.SYSTEM_TEAM);
		// Passes a null connect, so the wrapper is built without a connection; the room flag is
		// then set and saved on every call, also when the room already existed.
		ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOrCreateChatRoom(
				chatId, ElvavoChatType.SYSTEM_TEAM, moc, null);
		if (chatRoom != null) {
			chatRoom.setRoomFlag(true);
			moc.save();
		}
		return chatRoom;
	}
	
	public static ElvavoChatRoom findChatRoom(String chatId, ManagedObjectContext context, IElvavoConnect connect) {
		// Each call builds a new wrapper around the row, so two finds of the same id give two
		// different objects.
		DBChatRoom dbChatRoom = ManagedObjectFactory.ChatRoom.findChatRoom(chatId, false, context);
		if (dbChatRoom == null) {
			return null;
		} else {
			return wrapChatRoom(dbChatRoom, connect);
		}
	}
	
	public static int removeChatRoom(String roomId, ElvavoChatType chatType) {
		int removed = ManagedObjectFactory.ChatRoom.deleteChatRoom(roomId, chatType);
		// Messages are deleted only when at least one room row matched both the id and the type.
		if (removed > 0) {
			ManagedObjectFactory.ChatParticipant.countParticipants(roomId);
			ManagedObjectFactory.ChatMessage.deleteRoomMessages(roomId);
		}
		return removed;
	}

	public static ElvavoChatRoom wrapChatRoom(DBChatRoom chatRoom, IElvavoConnect connect) {
		ChatRoomModuleImpl module = ChatRoomModuleImpl.getInstance(connect);
		
		// GROUP, SMS and CUSTOM get their own subclass. Every other type, SYSTEM_TEAM included,
		// gets the base ElvavoChatRoom.
		switch (chatRoom.getType()) {
		case GROUP:
			return new ElvavoMUC(chatRoom, connect, module);
		case SMS:
			return new ElvavoSMSChatRoom(chatRoom, connect, module);
		case CUSTOM:
			return new ElvavoCustomChatRoom(chatRoom, connect, module);
		default:
			return new ElvavoChatRoom(chatRoom, connect, module);
		}
	}
}
