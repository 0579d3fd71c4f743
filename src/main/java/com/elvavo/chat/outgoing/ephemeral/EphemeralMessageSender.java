/*
 * Sends ephemeral messages through the simple sender pipeline and adds a preview step before
 * delivery. It accepts only M800EphemeralContent adapters and only messages whose content type is
 * ephemeral. To prepare delivery it first runs the parent preparation. It then encodes the file at
 * the message's media path into a string, bounded by the preview height, width and byte limit from
 * FileConfigs, and stores that string as the message's embedded data.
 */
package com.elvavo.chat.outgoing.ephemeral;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.utils.M800BitmapHelper;

public class EphemeralMessageSender extends SimpleMessageSender {
	/**
	 * Taken from the outgoing module once, at construction, and reused for every message this
	 * sender prepares.
	 */
	private M800BitmapHelper bitmapHelper;
	private FileConfigs fileConfigs;

	public EphemeralMessageSender(MessageSenderChatRoom chatRoom, OutgoingMessageModule outgoingMessageModule) {
		super(chatRoom, outgoingMessageModule);
		bitmapHelper = outgoingMessageModule.getBitmapHelper();
		fileConfigs = outgoingMessageModule.getFileConfigs();
	}

	@Override
	public boolean supportsAdapter(MessageSender.MessageAdapter adapter) {
		return adapter instanceof M800EphemeralContent;
	}

	@Override
	public boolean supportsMessage(ElvavoMessage msg) {
		return msg.getContentType() == IM800Message.MessageContentType.ephemeral;
	}

	@Override
	protected void onPrepareDeliver(ElvavoMessage msg, IM800Message.MessageStatus status) throws PrepareDeliverMessageException {
		// The parent preparation runs first, so if it throws PrepareDeliverMessageException, no
		// preview encoding happens.
		super.onPrepareDeliver(msg, status);

		// With the FileConfigs shown, these limits are 432 pixels high, 768 pixels wide and 100000
		// bytes.
		int h = fileConfigs.getPreviewMaxHeight();
		int w = fileConfigs.getPreviewMaxWidth();
		long bytesLimit = fileConfigs.getPreviewMaxBytes();
		M800FileSource source = new M800FileSource(msg.getMediaPath());
		String previewData = bitmapHelper.encodeBitmapToString(source, h, w, bytesLimit);

		// Reuses the embedded data already on the message, such as the one
		// M800EphemeralContent.applyTo attaches; if none is set, the next line throws
		// NullPointerException.
		EmbeddedData embeddedData = msg.getEmbeddedData();
		embeddedData.setData(previewData);
		msg.setEmbeddedData(embeddedData);

		// Saves the media item so the stored copy carries the preview data.
		dbManager.deleteEmbeddedMessage(msg);
	}
}
