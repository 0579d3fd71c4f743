/*
 * Parses a group result, reading the group's id and version attributes from its group element.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupResponse extends ElvavoIQ {

    private String groupId;
    private long version;

    public GroupResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.GROUP.getName().equalsIgnoreCase(name)) {
                    groupId = parser.getAttributeValue(null, "id");
                    final String versionStr = parser.getAttributeValue(null, "version");
                    try {
                        // A missing attribute also lands in the catch, because Long.parseLong
                        // throws NumberFormatException for null. So version="42" gives 42, while
                        // an absent or non-numeric value gives -1. If no group element appears at
                        // all, version keeps its default of 0.
                        version = Long.parseLong(versionStr);
                    } catch (NumberFormatException e) {
                        version = -1;
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.GROUP.getName().equalsIgnoreCase(name)) {
                    break;
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();

        }
    }
}
