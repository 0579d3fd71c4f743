/*
 * Builds a get IQ that asks for a file-server allocation of type mfs, nesting the given addresses
 * extension inside the file-transfer allocate element.
 */
package com.elvavo.channel.packet;

import com.elvavo.channel.packet.extension.AddressesExtension;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ElvavoMeSettingRequest extends ElvavoIQ {

	private AddressesExtension addresses;

	public ElvavoMeSettingRequest(AddressesExtension addresses) {
		super();
		setType(IQ.Type.GET);
		this.addresses = addresses;
	}

	@Override
	public String getChildElementXML() {
		// The addresses must be non-null, since their XML is appended directly inside the allocate
		// element.
		return new XmlStringBuilder().halfOpenElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName()).xmlnsAttribute(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getNamespace())
				.attribute("type", FileServerType.mfs)
				.rightAngelBracket().append(addresses.toXML())
				.closeElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName()).toString();
	}
}
