/*
 * Describes ephemeral message content and writes it onto an outgoing message. applyTo marks the
 * message as ephemeral and points its media URL at the source path. It attaches new embedded data
 * carrying a temporary id, a cache age and the image MIME type from MessageConfigs. It records the
 * timeout twice: as an Ephemeral packet extension and as the media item's ephemeral TTL.
 */
package com.elvavo.chat.outgoing.ephemeral;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.Ephemeral;

import org.jivesoftware.smack.packet.PacketExtension;

public class M800EphemeralContent extends M800MessageContent {
	private M800Source source;
	private int timeoutSeconds;

	/**
	 * Instances can only be created from within this class.
	 */
	private M800EphemeralContent() {
	}

	@Override
	public void applyTo(ElvavoMessage msg, OutgoingMessageModule outgoingMessageModule) {
		super.applyTo(msg, outgoingMessageModule);

		MessageConfigs configs = outgoingMessageModule.getMessageConfigs();

		msg.setContentType(IM800Message.MessageContentType.ephemeral);
		msg.setMediaUrl(source.getPath());

		EmbeddedData embeddedData = new EmbeddedData();
		embeddedData.setCid(configs.getTempId());
		embeddedData.setMaxAge(configs.getCacheDuration());
		embeddedData.setType(configs.getImageMimeType());
		msg.setEmbeddedData(embeddedData);

		msg.addExtension((PacketExtension) new Ephemeral(timeoutSeconds));
		msg.getMediaItem().setEphemeralTtl(timeoutSeconds);
	}

	@Override
	public boolean isTextOnly(){
		return false;
	}
}
