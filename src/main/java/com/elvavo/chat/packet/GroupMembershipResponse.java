/*
 * Parses a membership result into a set of ChatGroup objects, one per group element, stopping at
 * the membership end tag or at the end of the document.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.ChatGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupMembershipResponse extends ElvavoIQ {

    private Set<ChatGroup> groups;

    /* package */ GroupMembershipResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        setType(IQ.Type.RESULT);
        // A HashSet drops groups that are equal under ChatGroup's equals and keeps no document
        // order.
        groups = new HashSet<ChatGroup>();
        while(true) {
            int type = parser.getEventType();
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (MessageElementType.GROUP.getName().equalsIgnoreCase(name)) {
                    groups.add(new ChatGroup(parser));
                }
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (ElvavoChatIQType.MEMBERSHIP.getName().equalsIgnoreCase(name)) {
                    break;
                }
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();

        }
    }

    public Set<ChatGroup> getGroups() {
        // Callers get a read-only view, and the set is filled only during construction.
        return Collections.unmodifiableSet(groups);
    }
}
