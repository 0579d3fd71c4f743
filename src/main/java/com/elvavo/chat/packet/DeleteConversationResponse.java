/*
 * Parses the server's answer to a conversation delete request and keeps only the peer id taken
 * from the delete element's with attribute.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeleteConversationResponse extends ElvavoIQ {

    private String withId;

    /* package */ DeleteConversationResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The current event is checked before the parser advances, so the start tag it already
        // sits on is read. The loop ends on the delete element's end tag, matched
        // case-insensitively, or at the end of the document, and leaves the parser on that event.
        while (true) {
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.DELETE_CHAT_ROOM.getName().equalsIgnoreCase(name)) {
                    withId = parser.getAttributeValue(null, "with");
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.DELETE_CHAT_ROOM.getName().equalsIgnoreCase(name)) {
                    break;
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();

        }
    }
}
