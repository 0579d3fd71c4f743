/*
 * XmlPullParser decorator that lets the rest of the stack read slim XML as if it were full XMPP.
 * Reader input is wrapped in ElvavoSlimReader so the stream header is restored as text; after
 * that, element names, attribute names, values and text are mapped back in the getters, while
 * event movement, depth, counts and features go straight to the inner parser.
 */
package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoSlimXmlPullParser implements XmlPullParser {
    private final XmlPullParser parser;
    private final ElvavoSlimXMPPMap xmppMap;

    public ElvavoSlimXmlPullParser(XmlPullParser parser, ElvavoSlimXMPPMap xmppMap) {
        this.parser = parser;
        this.xmppMap = xmppMap;
    }

    /**
     * Element names come back in full form, so callers and the checks in getAttributeValue compare
     * against names such as message or iq.
     */
    @Override
    public String getName() {
        return xmppMap.fromSlimElementName(parser.getName());
    }

    @Override
    public String getPrefix() {
        return parser.getPrefix();
    }

    @Override
    public String getAttributeNamespace(int index) {
        // Attribute namespaces and prefixes go through the same mapping as attribute names.
        return xmppMap.fromSlimAttributeName(parser.getAttributeNamespace(index));
    }

    @Override
    public String getAttributeName(int index) {
        return xmppMap.fromSlimAttributeName(parser.getAttributeName(index));
    }

    @Override
    public String getAttributePrefix(int index) {
        return xmppMap.fromSlimAttributeName(parser.getAttributePrefix(index));
    }

    /**
     * Every text event is passed through fromSlimText, whichever element holds it.
     */
    @Override
    public String getText() {
        return xmppMap.fromSlimText(parser.getText());
    }

    @Override
    public String getAttributeValue(int index) {
        return xmppMap.fromSlimAttributeValue(parser.getAttributeValue(index));
    }

    /**
     * Looks the attribute up under its slim name first and then under the given name, so
     * attributes sent unmapped are still found. Example: for type, the slim name of type is tried,
     * then type itself.
     */
    @Override
    public String getAttributeValue(String namespace, String name) {
        String newName = xmppMap.toSlimAttributeName(name);
        String rawValue = parser.getAttributeValue(namespace, newName);
        if (rawValue == null) {
            rawValue = parser.getAttributeValue(namespace, name);
        }
        // The value is mapped back only in the cases the writer slims: xmlns, names starting with
        // xmlns:, name on attribute, and type on message, iq or presence; any other value is
        // returned as read.
        try {
            String elementName = getName();
            if ("xmlns".equals(name) ||
                    (name != null && name.startsWith("xmlns:")) ||
                    ("attribute".equals(elementName) && "name".equals(name)) ||
                    ("type".equals(name) &&
                            (("message".equals(elementName)) ||
                                    ("iq".equals(elementName)) ||
                                    ("presence".equals(elementName))))) {
                return xmppMap.fromSlimAttributeValue(rawValue);
            }
        } catch (Exception e) {
            // Any failure during the check is printed and the raw value is returned instead of
            // thrown.
            e.printStackTrace();
        }
        return rawValue;
    }

    /**
     * Namespace prefixes and URIs come from xmlns values, which the writer slims as attribute
     * values, so they are mapped back the same way.
     */
    @Override
    public String getNamespacePrefix(int pos) throws XmlPullParserException {
        return xmppMap.fromSlimAttributeValue(parser.getNamespacePrefix(pos));
    }

    @Override
    public String getNamespaceUri(int pos) throws XmlPullParserException {
        return xmppMap.fromSlimAttributeValue(parser.getNamespaceUri(pos));
    }

    /**
     * Uses an xmlns attribute when the current element carries one and otherwise asks the inner
     * parser.
     */
    @Override
    public String getNamespace(String prefix) {
        String rawValue = getAttributeValue(prefix, "xmlns");
        if (rawValue == null) {
            return parser.getNamespace(prefix);
        } else {
            return xmppMap.fromSlimAttributeValue(rawValue);
        }
    }

    @Override
    public String getNamespace() {
        String rawValue = getAttributeValue(null, "xmlns");
        if (rawValue == null) {
            return parser.getNamespace();
        } else {
            return xmppMap.fromSlimAttributeValue(rawValue);
        }
    }

    @Override
    public String nextText() throws XmlPullParserException, IOException {
        return xmppMap.fromSlimText(parser.nextText());
    }

    @Override
    public void setFeature(String name, boolean state) throws XmlPullParserException {
        parser.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return parser.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) throws XmlPullParserException {
        parser.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return parser.getProperty(name);
    }

    /**
     * Wrapping here means the header step applies to each new Reader input.
     */
    @Override
    public void setInput(Reader in) throws XmlPullParserException {
        parser.setInput(new ElvavoSlimReader(in, xmppMap));
    }

    /**
     * Stream input is passed on without ElvavoSlimReader, so its header is not rewritten; the
     * getters still map names back.
     */
    @Override
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
        parser.setInput(inputStream, inputEncoding);
    }

    @Override
    public String getInputEncoding() {
        return parser.getInputEncoding();
    }

    @Override
    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
        parser.defineEntityReplacementText(entityName, replacementText);
    }

    @Override
    public int getNamespaceCount(int depth) throws XmlPullParserException {
        return parser.getNamespaceCount(depth);
    }

    @Override
    public int getDepth() {
        return parser.getDepth();
    }

    @Override
    public String getPositionDescription() {
        return parser.getPositionDescription();
    }

    @Override
    public int getLineNumber() {
        return parser.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return parser.getColumnNumber();
    }

    @Override
    public boolean isWhitespace() throws XmlPullParserException {
        return parser.isWhitespace();
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        return parser.getTextCharacters(holderForStartAndLength);
    }

    @Override
    public boolean isEmptyElementTag() throws XmlPullParserException {
        return parser.isEmptyElementTag();
    }

    /**
     * Counts and indexes come from the inner parser, so the index-based getters above line up with
     * its attribute order.
     */
    @Override
    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    @Override
    public String getAttributeType(int index) {
        return parser.getAttributeType(index);
    }

    @Override
    public boolean isAttributeDefault(int index) {
        return parser.isAttributeDefault(index);
    }

    @Override
    public int getEventType() throws XmlPullParserException {
        return parser.getEventType();
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        return parser.next();
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        return parser.nextToken();
    }

    @Override
    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
        parser.require(type, namespace, name);
    }

    @Override
    public int nextTag() throws XmlPullParserException, IOException {
        return parser.nextTag();
    }
}
