/*
 * Describes an embedded resource in a message: a sticker, voice sticker, animation or remote item,
 * identified by resource and package ids. toXML writes it as a packet element, and toJsonString
 * and fromJson convert it to and from JSON with Jackson, which ignores unknown JSON properties. In
 * this class getNetwork and getMetaDataToXML return null and setMetadata does nothing. Their
 * output is used only by the remote case of toXML.
 */
package com.elvavo.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.HashMap;

import org.jivesoftware.smack.packet.PacketExtension;

import proguard.annotation.KeepPublicClassMembers;

@JsonIgnoreProperties(ignoreUnknown = true)
@KeepPublicClassMembers
public class EmbeddedResource implements ElvavoMessage.MessageElement, PacketExtension {

    public enum ResourceType {
        /**
         * The constant names are lower-case so that setType can match them after lower-casing its
         * input: "Sticker" becomes sticker and "VOICE_STICKER" becomes voice_sticker.
         */
        sticker, voice_sticker, animation, remote
    }

    public String resourceId = null;
    public String packageId = null;

    public ResourceType type = null;

    public EmbeddedResource() {
    }

    public EmbeddedResource(String resource, String packageId, String type) {
        this.resourceId = resource;
        this.packageId = packageId;
        setType(type);
    }

    @Override
    @JsonIgnore
    public String getElementName() {
        return MessageElementType.RESOURCE.getName();
    }

    @Override
    @JsonIgnore
    public String getNamespace() {
        return MessageElementType.RESOURCE.getNamespace();
    }

    public String getType() {
        // Returns the constant's name, which setType accepts back unchanged.
        return type == null ? null : type.name();
    }

    public void setType(String type) {
        // A null or unknown type throws inside the try. The error is caught and logged, and the
        // field keeps its previous value, which is null for a new object.
        try {
            this.type = ResourceType.valueOf(type.toLowerCase());
        } catch (Exception e) {
            Log.e("ResourceType not supported!", e);
        }
    }

    public String getNetwork() {
        return null;
    }

    @JsonIgnore
    protected String getMetaDataToXML() {
        return null;
    }

    public void setMetadata(HashMap<String, String> attributes) {
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        // With no type set, the result is an empty string.
        if (type != null) {
            switch (type) {
                case sticker:
                case animation:
                case voice_sticker:
                    sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\"");
                    if (resourceId != null) {
                        sb.append(" id=\"" + ElvavoStringUtils.toXmlEscapeString(resourceId) + "\"");
                    }
                    if (packageId != null) {
                        sb.append(" packageId=\"" + ElvavoStringUtils.toXmlEscapeString(packageId) + "\"");
                    }
                    // Sticker-like types become a self-closing element, with id and packageId
                    // added only when they are set.
                    sb.append(" type=\"" + type + "\"/>");
                    break;

                case remote:
                    sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\" type=\"" + type + "\" network=\"" + getNetwork() + "\">");
                    sb.append(getMetaDataToXML());
                    sb.append("</" + getElementName() + ">");
                    break;

                default:
                    break;
            }
        }

        return sb.toString();
    }

    public String toJsonString() {

        String json = null;

        try {
            // On a JsonProcessingException the error is logged and null is returned.
            json = ElvavoJson.objectMapperWithNonNull().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Log.e("ElvavoConnect", e.getMessage(), e);
        }

        return json;
    }

    /**
     * Returns null on any parse failure, after logging it, and for a null json without logging.
     */
    public static EmbeddedResource fromJson(String json) {

        EmbeddedResource data = null;
        if (json == null) return data;

        try {
            data = ElvavoJson.objectMapperWithNonNull().readValue(json, EmbeddedResource.class);
        } catch (Exception e) {
            Log.e("ElvavoConnect", e.getMessage(), e);
        }

        return data;
    }
}
