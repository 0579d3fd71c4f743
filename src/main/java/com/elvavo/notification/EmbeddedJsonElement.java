/*
 * Holds one typed piece of embedded JSON content. setContent receives the raw content as it is
 * deserialised and derives the plain string value and the isHref flag from it.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class EmbeddedJsonElement
{
	private boolean isHref;
	private Type type;
	private String value;
	@JsonIgnore
	private Object content;

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	@JsonIgnore
	public Object getContent()
	{
		return content;
	}

	@JsonProperty
	public void setContent(Object content)
	{
		this.content = content;
		// A plain string becomes the value directly, and isHref stays unchanged.
		if (content instanceof String)
		{
			this.value = (String) content;
		}
		else if (content instanceof Map<?, ?>)
		{
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) content;
			// For a map, href wins over src. {"href":"a","src":"b"} gives value "a" with isHref
			// true, while {"src":"b"} gives "b" with isHref false. Content of any other type
			// leaves value as it was.
			this.value = map.get("href");
			if (this.value == null)
			{
				this.value = map.get("src");
			}
			else
			{
				this.isHref = true;
			}
		}
	}

	public boolean isHref()
	{
		return isHref;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public enum Type
	{
		text, image, link
	}
}
