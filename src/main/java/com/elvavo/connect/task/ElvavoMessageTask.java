/*
 * Resends one stored message: the chat room is resolved from the message when the task is built,
 * and each run hands the message back to that room's resendMessage.
 */
package com.elvavo.connect.task;

import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;

public class ElvavoMessageTask implements ElvavoChannelTask {
	private final ElvavoMessage mMessage;
	private final ElvavoChatRoom mElvavoChatRoom;

	public ElvavoMessageTask(ElvavoMessage message) {
		mMessage = message;
		mElvavoChatRoom = ElvavoChatRoom.createChatRoom(mMessage);
	}

	@Override
	public void run() {
		mElvavoChatRoom.resendMessage(mMessage, false, null, false);
	}
}
