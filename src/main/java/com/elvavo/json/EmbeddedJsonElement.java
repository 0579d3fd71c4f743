/*
 * A single Jackson-bound message element. Its content is either a string, which becomes the
 * message, or an object, whose "href" or, failing that, "src" becomes the href. The derived fields
 * are ignored by Jackson, so only type and content are mapped.
 */
package com.elvavo.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class EmbeddedJsonElement {

	public enum Type {
		text, image, link
	}
	
	private Type type;
	
	private Object content;
	
	@JsonIgnore
	private String mHref;
	
	@JsonIgnore
    private String mMessage;
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}
	
	@SuppressWarnings("unchecked")
	public void setContent(Object content) {
		this.content = content;
		if (content != null) {
			if (content instanceof String) {
				mMessage = (String)content;
			} else if (content instanceof Map<?,?>) {
				// Other content shapes leave both derived fields null.
				mHref = (String) ((Map<String, Object>)content).get("href");
				if (mHref == null) {
					mHref = (String) ((Map<String, Object>)content).get("src");
				}
			}
		}
	}
	
	public Object getContent() {
		return content;
	}
	
	@JsonIgnore
	public String getHref() {
		return mHref;
	}
	
	@JsonIgnore
	public String getMessage() {
		return mMessage;
	}
	
}
