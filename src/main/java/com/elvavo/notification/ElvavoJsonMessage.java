/*
 * Jackson writes the message through toElements and builds it back through fromElements, so these
 * two methods alone define its JSON form. The four parts are plain strings set through setters,
 * and any of them may be null.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of a json chat message built from a notification: text, an image (by URL or inline data)
 * and a link. It is written as one row of elements, [[{"type":..,"content":..},..]], the form
 * com.elvavo.json.ElvavoJsonMessageFactory reads; unset parts are left out. It is read back from
 * the same form.
 */
public class ElvavoJsonMessage {
	private String text;
	private String imageUrl;
	private String imageData;
	private String link;

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImageData(String imageData) {
		this.imageData = imageData;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImageData() {
		return imageData;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Builds one row in the fixed order text, image, link, and an image URL wins over image data
	 * when both are set. For example, text "hi" and link "x" give
	 * [[{"type":"text","content":"hi"},{"type":"link","content":{"href":"x"}}]], and with nothing
	 * set the result is [[]].
	 */
	@JsonValue
	public List<List<Map<String, Object>>> toElements() {
		List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
		if (text != null) {
			row.add(element("text", text));
		}
		if (imageUrl != null) {
			row.add(element("image", reference("href", imageUrl)));
		} else if (imageData != null) {
			row.add(element("image", reference("src", imageData)));
		}
		if (link != null) {
			row.add(element("link", reference("href", link)));
		}
		List<List<Map<String, Object>>> rows = new ArrayList<List<Map<String, Object>>>();
		rows.add(row);
		return rows;
	}

	@JsonCreator
	public static ElvavoJsonMessage fromElements(List<List<EmbeddedJsonElement>> rows) {
		ElvavoJsonMessage message = new ElvavoJsonMessage();
		for (List<EmbeddedJsonElement> row : rows) {
			for (EmbeddedJsonElement element : row) {
				if (element.getType() == EmbeddedJsonElement.Type.text) {
					message.text = element.getValue();
				} else if (element.getType() == EmbeddedJsonElement.Type.image && element.isHref()) {
					message.imageUrl = element.getValue();
				} else if (element.getType() == EmbeddedJsonElement.Type.image) {
					message.imageData = element.getValue();
				} else if (element.getType() == EmbeddedJsonElement.Type.link) {
					message.link = element.getValue();
				}
			}
		}
		return message;
	}

	private static Map<String, Object> element(String type, Object content) {
		// A LinkedHashMap keeps "type" ahead of "content" in the written JSON.
		Map<String, Object> element = new LinkedHashMap<String, Object>();
		element.put("type", type);
		element.put("content", content);
		return element;
	}

	private static Map<String, Object> reference(String name, String value) {
		// Wraps the value in a one-key object, so reference("src", data) gives {"src": data}.
		Map<String, Object> reference = new LinkedHashMap<String, Object>();
		reference.put(name, value);
		return reference;
	}
}
