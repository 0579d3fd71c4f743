/*
 * Holds an embedded data element: type, cid, max-age, an optional file size and the element's
 * text. It is filled either from XML through parseElement or from JSON with Jackson. It can be
 * written back as XML with toXML or as JSON with toJsonString. A fileSize of -1 marks an unknown
 * size, and element name and namespace are excluded from JSON.
 */
package com.elvavo.chat.packet.element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Embedded data element of a message
 * 
 */
public class EmbeddedData extends BaseElvavoExtension {

    private static final String DEBUG_TAG = EmbeddedData.class.getSimpleName();

    private String type;
    private String cid;
    private String maxAge;
    private long fileSize;
    private String data;

    /**
     * Returns null instead of throwing when the JSON cannot be read; the error is only logged at
     * debug level.
     */
    public static EmbeddedData fromJson(String json, ObjectMapper mapper) {
        EmbeddedData embeddedData = null;

        try
        {
            embeddedData = mapper.readValue(json, EmbeddedData.class);
        }
        catch(Exception e)
        {
            Log.d(DEBUG_TAG, "Failed to create embedded data", e);
        }

        return embeddedData;
    }

    public EmbeddedData() {
        // Jackson builds objects through this no-argument constructor, so JSON without a fileSize
        // keeps -1.
        fileSize = -1;
    }

    public EmbeddedData(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    /**
     * Kept out of the JSON, as is the namespace below, so the element name is not serialized.
     */
    @JsonIgnore
    @Override
    public String getElementName() {
        return MessageElementType.EMBEDDED_DATA.getName();
    }

    @JsonIgnore
    @Override
    public String getNamespace() {
        return MessageElementType.EMBEDDED_DATA.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buffer = new XmlStringBuilder();

        buffer.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("type", getType())
                .optAttribute("cid", getCid())
                .optAttribute("max-age", getMaxAge());
        
        // Sizes of 0 or less, including the -1 marker, are left out; e.g. 2048 is written as
        // fileSize="2048".
        if (getFileSize() > 0)
            buffer.optAttribute("fileSize", String.valueOf(getFileSize()));

        String data = getData();
        // With text the element gets a body and closing tag; without it a self-closing element is
        // written.
        if (data != null) {
            buffer.rightAngelBracket().append((CharSequence) data)
                    .closeElement(getElementName());
        } else {
            buffer.closeEmptyElement();
        }

        return buffer;
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (this.getElementName().equalsIgnoreCase(name)) {
            this.setType(parser.getAttributeValue(null, "type"));
            // A missing or non-numeric fileSize, e.g. "12kb", makes parseLong throw and is stored
            // as -1.
            String fileSizeVal = parser.getAttributeValue(null, "fileSize");
            try{
                this.setFileSize(Long.parseLong(fileSizeVal));
            }
            catch(Exception e){
                Log.e(DEBUG_TAG, "Failed to parse file size: " + fileSizeVal);
                this.setFileSize(-1);
            }
            
            this.setCid(parser.getAttributeValue(null, "cid"));
            this.setMaxAge(parser.getAttributeValue(null, "max-age"));
            // nextText must come after the attribute reads: it moves the parser off the start tag
            // to the end tag, after which attributes can no longer be read.
            this.setData(parser.nextText());
        } else {
            Log.e(DEBUG_TAG, "Not supported xml tag:" + name);
        }
    }

    public String getMaxAge() {
        return maxAge;
    }

    public String getType() {
        return type;
    }

    public String getCid() {
        return cid;
    }
    
    public long getFileSize(){
        return fileSize;
    }

    public String getData() {
        return data;
    }

    /**
     * Serializes through the getters with the given mapper; returns null when serialization fails.
     */
    public String toJsonString(ObjectMapper mapper){
        String json = null;
        try
        {
            json = mapper.writeValueAsString(this);
        }
        catch(JsonProcessingException e)
        {
            Log.d(DEBUG_TAG, "Failed to parse to json", e);
        }

        return json;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setMaxAge(final String maxAge) {
        this.maxAge = maxAge;
    }

    public void setCid(final String intervalString) {
        this.cid = intervalString;
    }
    
    public void setFileSize(long fileSize){
        this.fileSize = fileSize;
    }

    public void setData(final String data) {
        this.data = data;
    }
}
