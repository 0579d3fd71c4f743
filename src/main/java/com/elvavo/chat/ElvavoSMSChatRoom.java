/*
 * A chat room variant for SMS. It sends no chat states, marks outgoing messages with the sms
 * content type and no packet type, and addresses each message to exactly one member.
 */
package com.elvavo.chat;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.Log;
import com.elvavo.database.DBChatRoom;
import com.elvavo.type.ElvavoError;

import java.util.List;

public class ElvavoSMSChatRoom extends ElvavoChatRoom {

	protected ElvavoSMSChatRoom(DBChatRoom chatRoom) {
		super(chatRoom);
	}

	@Override
	public int sendState(ElvavoMessage.MessageState state) {
		// Reports success without sending anything.
		Log.v("SMS Chatroom not sending state : " + state);
		return ElvavoError.NO_ERROR.getCode();
	}
	
	@Override
	protected void buildMessage(ElvavoMessage message, ElvavoChatRoom.SendType sendType) {
		super.buildMessage(message, sendType);
		
		message.setContentType(IM800Message.MessageContentType.sms);
		message.setPacketType(null);
	}

	@Override
	protected void setOutgoingRecipients(ElvavoMessage message) {
		List<ElvavoChatMember> members = this.getMembers();
		ElvavoChatMember recipient = null;

		// Picks the first member who is not the current user. getJid gives SMS members their
		// "@sms." address.
		for(ElvavoChatMember member : members) {
			if (!member.isCurrentElvavoUser()) {
				recipient = member;
				break;
			}
		}

		// No other member, so send to the current user's own number
		if (recipient == null && !members.isEmpty()) {
			Log.d("SMS send to self number.");
			recipient = members.get(0);
		}

		// Only an empty member list gets here; the message is then left without a recipient.
		if (recipient == null) {
			Log.wtf("CANNOT FIND a recipient in this room");
		} else {
			message.setTo(recipient.getJid());
		}
	}
}
