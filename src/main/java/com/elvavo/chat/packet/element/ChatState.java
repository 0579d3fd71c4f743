/*
 * Represents a chat state element whose name and namespace come entirely from the
 * MessageElementType it wraps, such as CHATSTATES_COMPOSING. It carries no attribute value, and
 * two instances are equal exactly when they wrap the same state.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser of message chat state element
 * 
 */
public class ChatState extends SimpleElvavoExtension {
    private MessageElementType state;

    public ChatState(MessageElementType state) {
        super(null, null);
        this.state = state;
    }

    public ChatState(MessageElementType state, XmlPullParser parser) 
            throws XmlPullParserException, IOException {
        super(null, null);
        // The state is assigned before parseXML, so getElementName and getNamespace already return
        // its values during parsing.
        this.state = state;
        this.parseXML(parser);
    }

    @Override
    protected String getAttributeName() {
        return null;
    }

    @Override
    public String getElementName() {
        return state.getName();
    }

    @Override
    public String getNamespace() {
        return state.getNamespace();
    }

    public MessageElementType getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // A null state hashes to 0; equals treats two null states as equal.
        if (state == null) {
            return 0;
        }

        return state.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatState)) {
            return false;
        }

        ChatState chatState = (ChatState) obj;
        return chatState.getState() == this.getState();
    }
}
