/*
 * Describes an embedded resource, such as a sticker or a remote item from a named network, by its
 * type, ids and optional key/value metadata. The XML form nests an EmbeddedResourceMetadata
 * element. The JSON form instead uses a plain string map, attributes, because metadata is hidden
 * from Jackson. fromJson rebuilds metadata from that map after reading, and toJsonString fills the
 * map from metadata before writing, so the two views only match after one of those conversions.
 */
package com.elvavo.chat.packet.element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedResource extends BaseElvavoExtension {
	/**
	 * The constant names are used as the XML type values, written by toXML and parsed by valueOf,
	 * so renaming a constant changes the format.
	 */
	public enum ResourceType {
		sticker, voice_sticker, animation, remote
	}

	public enum ResourceNetwork {
		youtube, youku, itunes
	}

	private static final String DEBUG_TAG = "EmbeddedResource";
	private ResourceType type;
	private String packageId;
	private String resourceId;
	/**
	 * A JSON-only mirror of metadata, filled from it by toJsonString and read back into it by
	 * fromJson.
	 */
	private Map<String, String> attributes;
	private ResourceNetwork network;
	@JsonIgnore
	private EmbeddedResourceMetadata metadata;

    /**
     * After Jackson fills attributes, each entry becomes an AttributeExtension in a new metadata
     * object. Any failure is logged and null is returned.
     */
    public static EmbeddedResource fromJson(String json, ObjectMapper objectMapper) {
        EmbeddedResource result = null;

        try {
            result = objectMapper.readValue(json, EmbeddedResource.class);

	        if (result.getAttributes() != null) {
		        EmbeddedResourceMetadata metaData = new EmbeddedResourceMetadata();
		        result.setMetadata(metaData);

		        for (Map.Entry<String, String> entry : result.getAttributes()
		                                                     .entrySet()) {
			        metaData.addAttribute(new AttributeExtension(entry.getKey(), entry.getValue()));
		        }
	        }
        }catch (Exception e)
        {
            Log.d(DEBUG_TAG, "Failed to parse embedded resource from json", e);
        }
        return result;
    }

	public EmbeddedResource() {
		super();
	}

	public EmbeddedResource(String resourceId, String packageId, ResourceType type) {
		super();

		setResourceId(resourceId);
		setPackageId(packageId);
		setType(type);
	}

	/**
	 * Starts with empty metadata so that callers can add attributes to getMetaData() directly.
	 */
	public EmbeddedResource(ResourceType type, ResourceNetwork network) {
		super();
		setType(type);
		setNetwork(network);

		EmbeddedResourceMetadata attributes = new EmbeddedResourceMetadata();
		setMetadata(attributes);
	}

	public EmbeddedResource(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}

	@Override
	@JsonIgnore
	public String getElementName() {
		return MessageElementType.EMBEDDED_RESOURCE.getName();
	}

	@Override
	@JsonIgnore
	public String getNamespace() {
		return MessageElementType.EMBEDDED_RESOURCE.getNamespace();
	}

	@Override
	public CharSequence toXML() {
		// type / id
		XmlStringBuilder builder = new XmlStringBuilder();

		// type uses attribute, not optAttribute, so a resource with no type set cannot be written.
		// id, packageId and network are left out when null.
		builder.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
		  .attribute("type", getType()).optAttribute("id", getResourceId()).optAttribute("packageId", getPackageId())
		  .optAttribute("network", getNetwork())
        .rightAngelBracket();

		EmbeddedResourceMetadata metaData = getMetaData();
		if (metaData != null) {
			builder.append(metaData.toXML());
		}

		builder.closeElement(getElementName());

		return builder;
	}

	@Override
	protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
		if (getElementName().equalsIgnoreCase(elementName)) {
			// valueOf throws on a missing or unknown name. The exception is only logged and the
			// field keeps its earlier value.
			String type = parser.getAttributeValue(null, "type");
			try {
				setType(ResourceType.valueOf(type));
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "Failed to parse resource type: " + type, e);
			}

			String network = parser.getAttributeValue(null, "network");
			try {
				setNetwork(ResourceNetwork.valueOf(network));
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "Failed to parse resource network: " + network, e);
			}
			setResourceId(parser.getAttributeValue(null, "id"));
			setPackageId(parser.getAttributeValue(null, "packageId"));
		} else if (MessageElementType.EMBEDDED_RESOURCE_METADATA.getName().equalsIgnoreCase(elementName)) {
			setMetadata(new EmbeddedResourceMetadata(parser));
		}
	}

	public String toJsonString(ObjectMapper objectMapper) {
        String result = null;

        try {
	        // A fresh map is built from metadata on every call, so attribute changes made since
	        // the last call are included. Without metadata, whatever map is already held is
	        // written.
	        EmbeddedResourceMetadata metadata = getMetaData();
	        if (metadata != null) {
		        Map<String, String> attrMap = new HashMap<>();
		        setAttributes(attrMap);

		        // Entries are keyed by attribute name, so if two attributes share a name the later
		        // one wins.
		        for (AttributeExtension attr : metadata.getAttributes()) {
			        attrMap.put(attr.getAttribute(), attr.getValue());
		        }
	        }

            result = objectMapper.writeValueAsString(this);
        }catch (JsonProcessingException e)
        {
            Log.error(DEBUG_TAG, e);
        }
        return result;
    }

	public String getResourceId() {
		return resourceId;
	}

	private void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getPackageId() {
		return packageId;
	}

	private void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public ResourceType getType() {
		return type;
	}

	private void setType(ResourceType type) {
		this.type = type;
	}

	public ResourceNetwork getNetwork() {
		return network;
	}

	public void setNetwork(ResourceNetwork network) {
		this.network = network;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@JsonIgnore
	public EmbeddedResourceMetadata getMetaData() {
		return this.metadata;
	}

	@JsonIgnore
	public void setMetadata(EmbeddedResourceMetadata metaData) {
		this.metadata = metaData;
	}
}
