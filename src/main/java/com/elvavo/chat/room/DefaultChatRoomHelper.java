/*
 * Default ChatRoomHelper that answers each query by delegating to ManagedObjectFactory lookups,
 * the stored current user and profile, ChatConstant domains or client preferences; it keeps no
 * state of its own.
 */
package com.elvavo.chat.room;

import com.elvavo.chat.ChatConstant;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.List;

class DefaultChatRoomHelper implements ElvavoChatRoom.ChatRoomHelper {

	@Override
	public DBChatMessage getChatMessage(String sn, ManagedObjectContext context) {
		return ManagedObjectFactory.ChatMessage.findChatMessage(sn, false, context);
	}

	@Override
	public DBChatParticipant getChatParticipant(String roomJid, String memberJid, boolean includeInactive, ManagedObjectContext context) {
		return ManagedObjectFactory.ChatParticipant.findChatParticipant(roomJid, memberJid, includeInactive, context);
	}

	@Override
	public List<DBChatParticipant> getAllChatParticipants(String roomJid, ManagedObjectContext context) {
		return ManagedObjectFactory.ChatParticipant.listParticipantsInRoom(roomJid, context);
	}
	
	@Override
	public List<DBChatParticipant> getChatParticipants(String roomJid, List<String> excludedJids, ManagedObjectContext context) {
		return ManagedObjectFactory.ChatParticipant.listParticipantsExcept(roomJid, excludedJids, context);
	}
	
	@Override
	public String getCurrentUserId() {
		return ElvavoDatabase.User.getCurrentUser();
	}
	
	@Override
	public boolean shouldSendReceipt(ElvavoChatType roomType) {
		// Both conditions must hold: for example, a type whose getSupportDisplayedReceipt is false
		// gives false whatever the preference reports.
		return roomType.getSupportDisplayedReceipt() && !ClientPreferences.displayedReceiptDisabled.isExcluded();
	}

	@Override
	public String getRoomIdPrefix() {
		return ChatConstant.getMulticastDomain();
	}
	
	@Override
	public String getRoomNamePrefix() {
		return ChatConstant.getSmsDomain();
	}
	
	@Override
	public void setAttribute(String roomId, String type, String key, String value) {
		// Reorders the arguments: this method receives room id, type, key and value, while the
		// factory takes room id, key, type and value.
		ManagedObjectFactory.Attribute.saveAttribute(roomId, key, type, value);
	}
	
	@Override
	public String getAttribute(String roomId, String type, String key) {
		// Uses the same reordering as setAttribute, with key passed before type.
		return ManagedObjectFactory.Attribute.getAttributeValue(roomId, key, type);
	}
	
	@Override
	public String getUserProfileId() {
		return ElvavoDatabase.UserProfile.profileName.getString();
	}
}
