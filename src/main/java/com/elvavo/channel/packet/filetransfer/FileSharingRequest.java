/*
 * Builds a GET IQ that asks for a file transfer allocation. getChildElementXML writes the allocate
 * element with the server type and an optional transcode flag. It then writes at most one
 * recipient element, where a group takes precedence over a direct address, and always one feature
 * element derived from the content type. The fields are read when the packet is serialized, so
 * setGroupId, setAddress and setServerType must be called before that.
 */
package com.elvavo.channel.packet.filetransfer;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.AddressesExtension;
import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;
import com.elvavo.chat.message.ChatFeatureType;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.ChatGroup;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class FileSharingRequest extends ElvavoIQ {
	
	/**
	 * When true, the request gets transcode="1"; when false, the attribute is left out rather than
	 * written as 0.
	 */
	private boolean transcode;
	
	/**
	 * Defaults to mfs, so a request built without setServerType still carries a type attribute.
	 */
	private FileServerType serverType = FileServerType.mfs;
	private IM800Message.MessageContentType contentType;
	private String groupId;
	private String address;
	
	public FileSharingRequest() {
		super();
		setType(IQ.Type.GET);
	}
	
	public FileSharingRequest(IM800Message.MessageContentType contentType, boolean transcode) {
		super();
		setType(IQ.Type.GET);
		this.transcode = transcode;
		this.contentType = contentType;
	}
	
	@Override
	public String getChildElementXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml
		.halfOpenElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName())
		.xmlnsAttribute(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getNamespace())
		.attribute("type", getServerType());

		if (transcode) {
			xml.attribute("transcode", "1");
		}
		xml.rightAngelBracket();
		
		ChatGroup chatGroup = toChatGroup();
		AddressesExtension addresses = toAddressesExtension();
		
		// If both groupId and address are set, only the group is sent; if neither is set, no
		// recipient element is written.
		if (chatGroup != null) {
			xml.append(chatGroup.toXML());
		} else if (addresses != null) {
			xml.append(addresses.toXML());
		}
		
		xml.append(toFeatureExtension().toXML());
		
		xml.closeElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName());
		
		return xml.toString();
	}

	private ChatGroup toChatGroup() {
		if (groupId == null)
			return null;

		ChatGroup chatGroup = new ChatGroup();
		chatGroup.setGroupId(groupId);
		return chatGroup;
	}
	
	private AddressesExtension toAddressesExtension() {
		if (address == null)
			return null;
		
		AddressesExtension addresses = new AddressesExtension();
		addresses.addAddress(address, AddressesExtension.Type.to);
		return addresses;
	}
	
	private FeatureExtension toFeatureExtension() {
		ChatFeatureType featureType;
		
		// Any content type other than image or audio, including null, as the no-argument
		// constructor leaves it, maps to the video sharing feature.
		if (contentType == IM800Message.MessageContentType.image) {
			featureType = ChatFeatureType.SHARING_IMAGE;
		} else if (contentType == IM800Message.MessageContentType.audio) {
			featureType = ChatFeatureType.SHARING_AUDIO;
		} else {
			featureType = ChatFeatureType.SHARING_VIDEO;
		}
		
		// The feature extension always carries exactly one feature code.
		int[] features = new int[1];
		features[0] = featureType.getValue();
		return new FeatureExtension(features);
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	private FileServerType getServerType() {
		return serverType;
	}

	public void setServerType(FileServerType serverType) {
		this.serverType = serverType;
	}
}
