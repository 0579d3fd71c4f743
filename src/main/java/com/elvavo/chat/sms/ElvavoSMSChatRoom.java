/*
 * Specialises the base chat room for SMS rooms, which ElvavoChatRoomFactory builds for the SMS
 * type: delivered messages are starred and typed as SMS, state messages are refused, and only
 * text-only adapters are accepted.
 */
package com.elvavo.chat.sms;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatRoom;
import com.elvavo.type.ElvavoError;

public class ElvavoSMSChatRoom extends ElvavoChatRoom {

	public ElvavoSMSChatRoom(DBChatRoom chatRoom, IElvavoConnect connect, ChatRoomModule module) {
		super(chatRoom, connect, module);
	}
	
	@Override
	public void deliver(ElvavoMessage msg) {
		// The base delivery runs first; the star and the SMS content type are applied to the
		// message after it.
		super.deliver(msg);
		msg.setStarred(true);
		msg.setContentType(IM800Message.MessageContentType.sms);
	}

	@Override
	public String getChatId() {
		// The chat id is the owner JID joined by "@" to the helper's SMS domain.
		return getOwnerJid() + "@" + getHelper().getRoomNamePrefix();
	}

	@Override
	public int sendMessage(ElvavoMessage.MessageState messageState) {
		// do nothing
		Log.verbose("SMS chat room cannot send state: " + messageState);
		// Returns the NOT_SUPPORTED error code, so callers see a failure code rather than an
		// exception.
		return ElvavoError.NOT_SUPPORTED.getCode();
	}

	@Override
	public boolean supportsAdapter(MessageSender.MessageAdapter adapter) {
		// only supports text
		return adapter.isTextOnly();
	}

	public boolean supportsMessageState() {
		return false;
	}

}
