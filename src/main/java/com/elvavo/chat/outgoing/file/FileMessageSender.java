/*
 * Sends file messages through the simple sender pipeline. It accepts only M800FileContent
 * adapters, and any message that already carries an embedded file. It picks the delivering status
 * from whether the content is still marked as processing.
 */
package com.elvavo.chat.outgoing.file;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;

public class FileMessageSender extends SimpleMessageSender implements MessageSender {
	private static final String TAG = FileMessageSender.class.getSimpleName();

	public FileMessageSender(MessageSenderChatRoom chatRoom, OutgoingMessageModule outgoingMessageModule) {
		super(chatRoom, outgoingMessageModule);
	}

	@Override
	public boolean supportsAdapter(MessageAdapter adapter) {
		return adapter instanceof M800FileContent;
	}

	@Override
	public boolean supportsMessage(ElvavoMessage msg) {
		return msg.getEmbeddedFile() != null;
	}

	@Override
	protected IM800Message.MessageStatus getDeliveringStatus(MessageAdapter adapter) {
		// Assumes the adapter is M800FileContent, the only type supportsAdapter accepts; any other
		// type throws ClassCastException here.
		M800FileContent fileContent = (M800FileContent) adapter;

		if (fileContent.isProcessing()) {
			return IM800Message.MessageStatus.OUTGOING_PROCESSING;
		} else {
			return IM800Message.MessageStatus.OUTGOING_DELIVERING;
		}
	}
}
