/*
 * Represents a management response IQ of type result whose child element holds a text body,
 * usually JSON. parseXml fills the child attributes and body from a pull parser, and getBodyAs
 * turns the body into a typed object through the shared non-null object mapper.
 */
package com.elvavo.channel.packet;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoResponse extends ElvavoIQ {
	private static final String DEBUG_TAG = "ElvavoResponse";
	private String body;
	
	public ElvavoResponse() {
		// The recipient is fixed, unlike ElvavoRequest's carrier-based recipient.
		this.setTo(getRecipient());
		this.setType(IQ.Type.RESULT);
	}
	
	public void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Expects the parser to sit on the response start tag; attributes with empty names are
		// dropped.
		Map<String, String> attributes = new HashMap<>();
		for (int attIndex = 0; attIndex < parser.getAttributeCount(); attIndex++) {
			String name = parser.getAttributeName(attIndex);
			String value = parser.getAttributeValue(attIndex);
			
			if (!TextUtils.isEmpty(name)) {
				attributes.put(name, value);
			}
		}
		setChildElementAttributes(attributes);
		
		// iterate through XML entries up to the end tag and keep the text content as body
		int eventType = parser.getEventType();
		// Stops at the first end tag; when several text events come before it, the last one
		// becomes the body.
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.TEXT) {
				setBody(parser.getText());
			}
			eventType = parser.next();
		}
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public String getBody() {
		return body;
	}
	
	public <T> T getBodyAs(Class<T> classType) {
		final ObjectMapper json = ElvavoJson.objectMapperWithNonNull();
		T bodyObject = null;
		// On a parse or mapping failure the error is logged and null is returned.
		try {
			bodyObject = json.readValue(body, classType);
		} catch (IOException e) {
			Log.error(DEBUG_TAG, e);
		}
		
		return bodyObject;
	}
	
	@Override
	protected String getChildNameSpace() {
		return "jabber:iq:elvavo:management";
	}
	
	@Override
	protected String getChildType() {
		return "elvavo-response";
	}

	@Override
	public String getRecipient() {
		return "mgmt.elvavo.com";
	}
	
}
