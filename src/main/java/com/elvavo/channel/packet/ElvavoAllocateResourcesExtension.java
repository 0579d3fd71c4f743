/*
 * Carries a JSON document inside an allocations packet extension and decodes it when asked.
 * setJson stores the raw string. toXML writes that string as escaped element text.
 * getAllocateResources parses the same string with the shared non-null object mapper and returns
 * the allocations list from the parsed provisional information.
 */
package com.elvavo.channel.packet;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoAllocateResourcesExtension implements PacketExtension {
	private String mJson;
	public void setJson(String json) {
		this.mJson = json;
	}
	/**
	 * Returns null when no JSON was set or when parsing throws. A parse failure is logged, not
	 * rethrown, so callers cannot tell it apart from an absent payload.
	 */
	public Collection<MUMSInstanceAllocation> getAllocateResources() {
		Collection<MUMSInstanceAllocation> allocations = null;
		if (mJson != null) {
			try {
				MUMSApplicationProvisionalInformation response = ElvavoJson.objectMapperWithNonNull().readValue(mJson, MUMSApplicationProvisionalInformation.class);
				allocations = response.getAllocations();
			} catch (Exception e) {
				Log.e("ElvavoConnect", e.getMessage(), e);
			}
		}
		return allocations;
	}
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<allocations xmlns=\"jabber:iq:elvavo:management\"");
		// With no JSON the element is written empty and self-closing.
		if (this.mJson == null) {
			buf.append(" />");
		} else {
			buf.append(">");
			buf.append(StringUtils.escapeForXML(this.mJson));
			buf.append("</allocations>");
		}
		return buf.toString();
	}

	@Override
	public String getElementName() {
		return "allocations";
	}

	@Override
	public String getNamespace() {
		return "jabber:iq:elvavo:management";
	}
}
