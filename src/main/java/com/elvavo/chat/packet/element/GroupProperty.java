/*
 * Represents one named group property as a message extension with a name, a value, an optional
 * scope and an optional text body. toXML writes name and value as attributes and adds scope only
 * when it is set. It writes the body as escaped element text, or a self-closing element when the
 * body is null or empty. Parsing reads the same attributes plus setOn and the element text; setOn
 * is stored but not written by toXML.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupProperty extends BaseElvavoExtension {

    private String name;
    private String value;
    private String setOn;
    private String scope;
    private String body;

    /**
     * Only name and value are set here; scope and body stay null until their setters run, so toXML
     * then emits a self-closing element without scope.
     */
    public GroupProperty(String name, String value) {
        setName(name);
        setValue(value);
    }

    GroupProperty(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_PROPERTY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_PROPERTY.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .attribute("name", getName())
                .attribute("value", getValue())
                .optAttribute("scope", getScope());

        final String body = getBody();

        // A body of "a<b" becomes the escaped text a&lt;b between open and close tags, while ""
        // and null both take the self-closing branch.
        if (body != null && !body.isEmpty()) {
            xml.rightAngelBracket()
                    .escape(getBody())
                    .closeElement(getElementName());
        } else {
            xml.closeEmptyElement();
        }

        return xml;
    }

    @Override
    protected void parseElement(String tag, XmlPullParser p)
            throws XmlPullParserException, IOException {

        if (this.getElementName().equalsIgnoreCase(tag)) {
            setName(p.getAttributeValue(null, "name"));
            setValue(p.getAttributeValue(null, "value"));
            setSetOn(p.getAttributeValue(null, "setOn"));
            setScope(p.getAttributeValue(null, "scope"));
            // parseElementText reads the element text, so it comes after the four attribute reads,
            // which need the parser still on the start tag.
            setBody(PacketParserUtils.parseElementText(p));
        }
    }

    private void setSetOn(String setOn) {
        this.setOn = setOn;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

}
