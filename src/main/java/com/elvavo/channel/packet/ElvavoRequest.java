package com.elvavo.channel.packet;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Management request sent as JSON inside a elvavo-request element; the recipient is derived from
 * the carrier.
 */
public class ElvavoRequest extends ElvavoIQ {
	private static final String DEBUG_TAG = "ElvavoRequest";
	private Object elvavoRequest;
	private String carrier = "elvavo.com";
	
	/**
	 * Field initializers have already run here, so getRecipient sees the default carrier.
	 */
	ElvavoRequest() {
		this.setTo(getRecipient());
		this.setType(IQ.Type.SET);
	}
	
	private ElvavoRequest(String carrier) {
		this();
		this.carrier = carrier;
		// Recipient depends on the carrier, so address it again
		this.setTo(getRecipient());
	}
	
	public ElvavoRequest(Object elvavoRequest) {
		this();
		setElvavoRequest(elvavoRequest);
	}
	
	public ElvavoRequest(Object elvavoRequest, String carrier) {
		this(carrier);
		setElvavoRequest(elvavoRequest);
	}
	
	private Object getElvavoRequest() {
		return elvavoRequest;
	}
	
	protected void setElvavoRequest(Object elvavoRequest) {
		this.elvavoRequest = elvavoRequest;
	}
	
	@Override
	public String getChildElementXML() {
		final XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getChildType()).xmlnsAttribute(getChildNameSpace());
		
		// Iterate through attributes if any and set them accordingly
		if (getChildElementAttributes() != null) {
			// A null map is skipped; RPC subclasses supply their node attribute through it.
			for(final Map.Entry<String, String> entry : getChildElementAttributes().entrySet()) {
				xml.optAttribute(entry.getKey(), entry.getValue());
			}
		}
		xml.rightAngelBracket();
		
		String jsonBody = getJsonBody();
		
		// A null or empty body, including one whose serialization failed, leaves the element
		// without content.
		if (!TextUtils.isEmpty(jsonBody)) {
			// CDATA didn't take care of the characters ]]> as they are used to denote the
			// end of the CDATA section. The suggested solution is to split the CDATA into
			// multiple CDATA sections as below.
			jsonBody = jsonBody.replace("]]>", "]]]]><![CDATA[>");
			
			// Example: a]]>b becomes a]]]]><![CDATA[>b, which reads back as a]]>b across two
			// sections.
			xml.append((CharSequence) "<![CDATA[").append((CharSequence) jsonBody).append((CharSequence) "]]>");
		}
		return xml.closeElement(getChildType()).toString();
	}
	
	@Override
	public String getRecipient() {
		// Example: carrier "elvavo.com" gives "mgmt.elvavo.com".
		return "mgmt." + getCarrier();
	}
	
	private String getCarrier() {
		return carrier;
	}
	
	/**
	 * Convert inner elvavoRequest object into JSON string
	 * @return the JSON string, or null if there is no request or it cannot be serialized
	 */
	String getJsonBody() {
		String requestStr = null;
		
		if (getElvavoRequest() != null) {
			final ObjectMapper json = ElvavoJson.objectMapperWithNonNull();
			try {
				requestStr = json.writeValueAsString(getElvavoRequest());
			} catch (JsonProcessingException e) {
				// On failure the error is logged and null is returned, so the request is sent with
				// no body.
				Log.error(DEBUG_TAG, e);
			}
		}
		return requestStr;
	}
	
	@Override
	protected String getChildNameSpace() {
		return "jabber:iq:elvavo:management";
	}
	
	@Override
	protected String getChildType() {
		return "elvavo-request";
	}
}
