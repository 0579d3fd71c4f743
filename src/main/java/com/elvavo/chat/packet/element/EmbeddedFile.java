/*
 * Carries an attached file's metadata (name, MIME type, thumbnail id, size, duration, dates and
 * download URL) in three forms: an XML element built by toXML and read back by parseElement, and a
 * JSON string made with Jackson through fromJson and toJsonString. The XML form puts the URL in a
 * nested x/url child and everything else in attributes. Size and duration use -1 for "unknown",
 * both in the no-argument constructor and when the XML text cannot be parsed. The field names,
 * getters and setters set the JSON names, and the JsonProperty marks rename two of them.
 */
package com.elvavo.chat.packet.element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Unknown JSON keys are skipped rather than failing fromJson, so JSON with extra fields still
 * loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedFile extends BaseElvavoExtension {
	private static final String DEBUG_TAG = "EmbeddedFile";

	private String name;
	private String mimeType;
	private String thumbnail_cid;
	private long size;
	private float duration;
	private String expiration;
	private String url;
	private String date;

    /**
     * Returns null when the JSON cannot be mapped, and logs the cause at debug level, so callers
     * must check for null.
     */
    public static EmbeddedFile fromJson(String json, ObjectMapper objectMapper) {
        EmbeddedFile result = null;

        try {
            result = objectMapper.readValue(json, EmbeddedFile.class);
        }catch (Exception e)
        {
            Log.d(DEBUG_TAG, "Failed to parse embedded file", e);
        }
        return result;
    }

	/**
	 * -1 marks size and duration as unknown; toXML still writes them, as "-1" and "-1.0".
	 */
	public EmbeddedFile() {
		this.size = -1;
		this.duration = -1f;
	}

	public EmbeddedFile(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}

	@Override
	@JsonIgnore
	public String getElementName() {
		return MessageElementType.EMBEDDED_FILE.getName();
	}

	@Override
	@JsonIgnore
	public String getNamespace() {
		return MessageElementType.EMBEDDED_FILE.getNamespace();
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder();
		// optAttribute leaves out attributes whose value is null, but size and duration are always
		// strings here and so are always written.
		builder.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
				.optAttribute("name", getName())
		    .optAttribute("mime-type", getMimeType()).optAttribute("thumbnail-cid", getThumbnailCid())
		    .optAttribute("size", String.valueOf(getSize())).optAttribute("duration", String.valueOf(getDuration()))
		    .optAttribute("date", getCreationDate())
		    .optAttribute("expires", getExpiration())
		  .rightAngelBracket();

		// Add <x> element with <url> for xmpp compliant format
		appendUrl(builder);

		builder.closeElement(getElementName());

		return builder;
	}

	/**
	 * With no URL the element has no child. Otherwise the URL goes inside CDATA so that characters
	 * such as & need no escaping; parseElement reads it back from the url child with nextText.
	 */
	private void appendUrl(XmlStringBuilder builder) {
		if (getUrl() == null) {
			return;
		}
		builder
				.halfOpenElement("x").xmlnsAttribute("jabber:x:oob").rightAngelBracket()
				.openElement("url").append((CharSequence) "<![CDATA[").append((CharSequence) getUrl()).append((CharSequence) "]]>").closeElement("url")
				.closeElement("x");
	}

	@Override
	protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
		// The element name is compared without case. The root element gives the attributes and a
		// nested url element gives the link.
		if (getElementName().equalsIgnoreCase(elementName)) {
			// The name attribute is passed through ElvavoStringUtils.unescapeXml before it is
			// stored.
			setName(ElvavoStringUtils.unescapeXml(parser.getAttributeValue(null, "name")));
			setMimeType(parser.getAttributeValue(null, "mime-type"));
			setThumbnailCid(parser.getAttributeValue(null, "thumbnail-cid"));

			String sSize = parser.getAttributeValue(null, "size");
			// A missing attribute makes parseLong throw, so a missing size and a malformed size
			// both end up as -1.
			try {
				setSize(Long.parseLong(sSize));
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "Failed to parse file size: " + sSize);
				setSize(-1);
			}

			String sDuration = parser.getAttributeValue(null, "duration");
			// Same fallback as size: "12.5" gives 12.5, while null or "abc" gives -1.
			try {
				setDuration(Float.parseFloat(sDuration));
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "Failed to parse file duration: " + sDuration);
				setDuration(-1f);
			}

			setDate(parser.getAttributeValue(null, "date"));
			setExpiration(parser.getAttributeValue(null, "expires"));
		} else if ("url".equalsIgnoreCase(elementName)) {
			String urlText = parser.nextText();
			setUrl(urlText);
		}
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getSize() {
		return size;
	}

	public float getDuration() {
		return duration;
	}

	public String getCreationDate() {
		return date;
	}

	public String getExpiration() {
		return expiration;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Keeps the JSON key as thumbnail_cid, the same as the field name, rather than the
	 * thumbnailCid that the getter name would give.
	 */
	@JsonProperty("thumbnail_cid")
	public String getThumbnailCid() {
		return thumbnail_cid;
	}

	/**
	 * Returns null if Jackson fails and logs the error.
	 */
	public String toJsonString(ObjectMapper objectMapper) {
        String result = null;

        try {
            result = objectMapper.writeValueAsString(this);
        }catch (JsonProcessingException e)
        {
            Log.error(DEBUG_TAG, e);
        }
        return result;
    }

	public void setName(String name) {
		this.name = name;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public void setThumbnailCid(String thumbnail_cid) {
		this.thumbnail_cid = thumbnail_cid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Private, so callers cannot use it. It lets Jackson read the creationDate key, which
	 * getCreationDate writes, back into date.
	 */
	@JsonProperty("creationDate")
	private void setCreationDate(String date) {
		setDate(date);
	}
}
