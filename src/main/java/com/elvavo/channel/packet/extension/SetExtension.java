package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetExtension extends BaseElvavoExtension {

    private int maxCount;
    private String first;
    private String last;
    private String count;
    private String after;
    private String before;
    private String filter;

    /**
     * Zero or a negative count writes no max element.
     */
    public SetExtension(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * The fields have no initializers, so values stored while the base constructor parses are
     * kept.
     */
    public SetExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return "set";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/rsm";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .rightAngelBracket();

        // Only positive sizes are written, so 0 and the -1 left by an unparseable max are both
        // left out.
        if (maxCount > 0) {
            builder.element("max", String.valueOf(maxCount));
        }

        // The same filter, if set, is written on both before and after; cursor text is appended
        // without XML escaping, so it must already be valid XML text.
        if (before != null) {
            builder.halfOpenElement("before")
                    .optAttribute("filter", filter)
                    .rightAngelBracket()
                    .append((CharSequence) before)
                    .closeElement("before");
        }

        if (after != null) {
            builder.halfOpenElement("after")
                    .optAttribute("filter", filter)
                    .rightAngelBracket()
                    .append((CharSequence) after)
                    .closeElement("after");
        }

        return builder.closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Non-numeric text such as "ten" makes parseInt throw, and maxCount becomes -1.
        if ("max".equalsIgnoreCase(elementName)) {
            String value = PacketParserUtils.parseElementText(parser);
            try {
                maxCount = Integer.parseInt(value);
            } catch (NumberFormatException ignore) {
                maxCount = -1;
            }
        } else if ("first".equalsIgnoreCase(elementName)) {
            // first, last and count are kept as raw strings, without conversion.
            first = PacketParserUtils.parseElementText(parser);
        } else if ("last".equalsIgnoreCase(elementName)) {
            last = PacketParserUtils.parseElementText(parser);
        } else if ("count".equalsIgnoreCase(elementName)) {
            count = PacketParserUtils.parseElementText(parser);
        }
    }

    /**
     * The cursors and filter only affect output, so set them before calling toXML.
     */
    public void setAfter(String after) {
        this.after = after;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
