/*
 * Parses a group info result. The group query element supplies an id, and a nested group element
 * is turned into a ChatGroup. After parsing, the query id is written into the group when both are
 * present.
 */
package com.elvavo.chat.packet;

import android.text.TextUtils;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.ChatGroup;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupInfoResponse extends ElvavoIQ {

    private ChatGroup group;

    /* package */ GroupInfoResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        setType(IQ.Type.RESULT);
        String groupId = null;
        while(true) {
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.GROUP_QUERY.getName().equalsIgnoreCase(name)) {
                    groupId = parser.getAttributeValue(null, "id");
                } else if (MessageElementType.GROUP.getName().equalsIgnoreCase(name)) {
                    group = new ChatGroup(parser);
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.GROUP_QUERY.getName().equalsIgnoreCase(name)) {
                    break;
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();

        }

        // Applying the id after the loop lets it replace the group's own id whichever order the
        // elements come in; with an empty or missing id, the group keeps its own value.
        if (group != null && !TextUtils.isEmpty(groupId)) {
            // the query's id attribute takes over as the group ID
            group.setGroupId(groupId);
        }

    }

    /**
     * Null when the response had no group element.
     */
    public ChatGroup getGroup() {
        return group;
    }
}
