/*
 * Reads and writes the file-transfer allocation element. It has a type attribute naming a
 * FileServerType and text children such as url, token and the aws fields. Each child's text is
 * stored in one map keyed by element name. toXML writes every stored entry back as a child
 * element, so parsed and set values round-trip through the same map.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileAllocationExtension extends BaseElvavoExtension {
    /**
     * Null when the type attribute is absent or names no FileServerType constant.
     */
    private FileServerType serverType;

    /**
     * Keyed by child element name. This initializer runs only after the superclass constructor
     * returns, which is why the parsing constructor calls parseXML itself.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    public FileAllocationExtension() {
        super();
    }

    /**
     * Passing the parser to super would parse before attributes is assigned, and the first child
     * put would throw NullPointerException.
     */
    public FileAllocationExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super();
        parseXML(parser);
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            String type = parser.getAttributeValue("", "type");
            if (type != null) {
                try {
                    // valueOf is case-sensitive and throws for unknown names; that is caught, so
                    // serverType keeps its previous value.
                    setServerType(FileServerType.valueOf(type));
                } catch (IllegalArgumentException ignore) {
                }
            }
        } else if ("url".equalsIgnoreCase(elementName)) {
            // nextText returns the element's text and leaves the parser on its end tag, where the
            // base loop continues.
            setUrl(parser.nextText());
        } else if ("token".equalsIgnoreCase(elementName)) {
            setToken(parser.nextText());
        } else if ("aws-access-key-id".equalsIgnoreCase(elementName)) {
            setAwsAccessKeyId(parser.nextText());
        } else if ("aws-secret-access-key".equalsIgnoreCase(elementName)) {
            setAwsSecretAccessKey(parser.nextText());
        } else if ("aws-bucket-name".equalsIgnoreCase(elementName)) {
            setAwsBucketName(parser.nextText());
        }
    }

    @Override
    public String getElementName() {
        return ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName();
    }

    @Override
    public String getNamespace() {
        return ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder()
            .halfOpenElement(getElementName())
            .xmlnsAttribute(getNamespace())
            .attribute("type", serverType)
            .rightAngelBracket();

        // Only stored keys produce children, and HashMap order decides their sequence, not the
        // order of parsing or setting.
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            builder.element(attribute.getKey(), attribute.getValue());
        }
        return builder.closeElement(getElementName());
    }

    /**
     * Null until a url child has been parsed or setUrl has been called.
     */
    public String getUrl() {
        return attributes.get("url");
    }

    public void setUrl(String url) {
        attributes.put("url", url);
    }

    public String getToken() {
        return attributes.get("token");
    }

    public void setToken(String token) {
        attributes.put("token", token);
    }

    public void setServerType(FileServerType serverType) {
        this.serverType = serverType;
    }

    public FileServerType getServerType() {
        return serverType;
    }

    private void setAwsAccessKeyId(String value) {
        attributes.put("aws-access-key-id", value);
    }

    private void setAwsSecretAccessKey(String value) {
        attributes.put("aws-secret-access-key", value);
    }

    private void setAwsBucketName(String value) {
        attributes.put("aws-bucket-name", value);
    }
}
