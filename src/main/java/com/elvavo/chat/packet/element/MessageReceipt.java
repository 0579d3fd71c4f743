/*
 * One class serves several receipt kinds: the MessageElementType given at construction supplies
 * both the element name and the namespace. The message id travels in the id attribute handled by
 * the simple-extension base. A receipt can be built empty, with an id, or from a parser.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageReceipt extends SimpleElvavoExtension {

    private MessageElementType receiptType;

    public MessageReceipt(MessageElementType receiptType) {
        super(null, null);
        this.receiptType = receiptType;
    }

    public MessageReceipt(MessageElementType receiptType, String pMessageID) {
        super(pMessageID, null);
        this.receiptType = receiptType;
    }

    /**
     * The superclass gets nulls rather than the parser, and receiptType is assigned before
     * parseXML runs. This way getElementName and getNamespace already work while parsing, which a
     * super(p) call could not ensure because fields are set only after it returns.
     */
    public MessageReceipt(MessageElementType receiptType, XmlPullParser p) throws XmlPullParserException, IOException {
        super(null, null);
        this.receiptType = receiptType;
        parseXML(p);
    }

    @Override
    public String getElementName() {
        // Throws NullPointerException if the receipt was built with a null receiptType.
        return this.receiptType.getName();
    }

    @Override
    public String getNamespace() {
        return this.receiptType.getNamespace();
    }

    /**
     * Returns the id of the message.
     *
     * @return the id of the message.
     */
    public String getId() {
        return getAttributeValue();
    }

    @Override
    protected String getAttributeName() {
        return "id";
    }
}
