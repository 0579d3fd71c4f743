/*
 * Parses a chat room summary result into a list of Interaction objects and an optional paging set,
 * walking the pull parser event by event from wherever it starts.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.SetExtension;
import com.elvavo.chat.packet.element.Interaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FetchChatRoomIMResponse extends ElvavoIQ{

    private List<Interaction> interactions;
    private SetExtension setExtension;

    /* package */ FetchChatRoomIMResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The list starts empty, so a response without interaction elements yields an empty list
        // rather than null.
        interactions = new ArrayList<Interaction>();
        // On an END_TAG the pull parser reports the same depth as on its matching START_TAG, so
        // comparing against this value detects the end of the starting element.
        final int initialDepth = parser.getDepth();

        // Collects interaction and set elements until the CHAT_ROOM_SUMMARY end tag, the end tag of
        // the element the parser starts on, or the end of the document.
        while (true) {
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Element names are matched case-insensitively, and interactions are appended in
                // document order.
                if (MessageElementType.INTERACTION.getName().equalsIgnoreCase(name)) {
                    interactions.add(new Interaction(parser));
                } else if ("set".equalsIgnoreCase(name)) {
                    // If several set elements appear, only the last one parsed is kept.
                    setExtension = new SetExtension(parser);
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.CHAT_ROOM_SUMMARY.getName().equalsIgnoreCase(name)
                        || parser.getDepth() == initialDepth) {
                    break;
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();

        }
    }
}
