/*
 * Marks an inquiry as terminated through the simple-extension base, which receives the parser; the
 * element names no attribute and is only built from a parser.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InquiryTerminated extends SimpleElvavoExtension {

    public InquiryTerminated(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.INQUIRY_TERMINATED.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.INQUIRY_TERMINATED.getNamespace();
    }

    /**
     * Null attribute name, as in Nick; MessageReceipt and Tags name "id" and "tags" instead.
     */
    @Override
    protected String getAttributeName() {
        return null;
    }

}
