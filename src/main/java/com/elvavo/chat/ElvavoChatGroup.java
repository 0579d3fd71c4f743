/*
 * Holds a chat group: its id, creation string, subject, owner, members, named properties and
 * version. parseXML builds a group by walking a pull parser from a group start tag to its matching
 * end tag, filling fields according to each child tag it meets. toXML writes the id, creation
 * string, owner, members, subject and properties back out, but not the version.
 */
package com.elvavo.chat;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class ElvavoChatGroup {
    private final static String TAG = ElvavoChatGroup.class.getSimpleName();

    private String groupId;
    private String createdOn;
    private String subject;
    /**
     * Duplicates collapse by ElvavoChatMember equality, and iteration order in toXML is not fixed.
     */
    private Set<ElvavoChatMember> members = Sets.newHashSet();
    /**
     * Kept apart from members. toXML writes the owner first, then the members.
     */
    private ElvavoChatMember owner = null;
    /**
     * Keyed by property name, so adding a property with a name already present replaces the
     * earlier entry.
     */
    private Map<String, MessageElementFactory.MessageProperty> properties = Maps.newHashMap();
    /**
     * Stays 0 when the version attribute is absent or not a number.
     */
    private long groupVersion = 0L;

    public String toXML() {
        StringBuilder buf = new StringBuilder();

        buf.append("<group");
        // Attributes are written only when non-null, and their values are XML-escaped.
        if (groupId != null) {
            buf.append(" id=\"").append(ElvavoStringUtils.toXmlEscapeString(groupId)).append("\"");
        }

        if (createdOn != null) {
            buf.append("createdOn=\"").append(ElvavoStringUtils.toXmlEscapeString(createdOn)).append("\"");
        }
        buf.append(">");

        if (owner != null) {
            buf.append(owner.toXML());
        }

        for (ElvavoChatMember member : members) {
            buf.append(member.toXML());
        }

        if (subject != null) {
            buf.append("<subject>").append(ElvavoStringUtils.toXmlEscapeString(subject)).append("</subject>");
        }

        for (MessageElementFactory.MessageProperty mp : properties.values()) {
            buf.append(mp.toXML());
        }

        buf.append("</group>");

        return buf.toString();
    }

    /**
     * Returns a read-only view; use addMember to change the set.
     */
    public Set<ElvavoChatMember> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    public void addMember(ElvavoChatMember member) {
        members.add(member);
    }

    public ElvavoChatMember getOwner() {
        return owner;
    }

    public void setOwner(ElvavoChatMember owner) {
        this.owner = owner;
    }

    public Collection<MessageElementFactory.MessageProperty> getProperties() {
        return Collections.unmodifiableCollection(properties.values());
    }

    public void addProperty(String name, String value, String setOn) {
        properties.put(name, new MessageElementFactory.MessageProperty(name, value, setOn));
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * The parser must sit on a start tag. If that tag is not "group", the method returns null
     * without moving the parser. On success the parser is left on the closing group tag.
     */
    public static ElvavoChatGroup parseXML(XmlPullParser parser) throws Exception {

        if (parser.getName().equals("group")) {

            ElvavoChatGroup newGroup = new ElvavoChatGroup();
            boolean done = false;
            // Each pass handles the current event and then advances. The first pass sees the group
            // start tag itself, which is why the "group" case reads id and version.
            do {
                String tagName;
                int eventType = parser.getEventType();

                if (XmlPullParser.START_TAG == eventType) {
                    tagName = parser.getName();
                    switch (tagName) {
                        // New chat group
                        case "group": {
                            String id = parser.getAttributeValue(null, "id");
                            if (id != null) {
                                newGroup.setGroupId(id);
                            }

                            String version = parser.getAttributeValue(null, "version");
                            if (version != null) {
                                try {
                                    // A version that is not a number is logged and leaves the
                                    // version at 0.
                                    newGroup.setGroupVersion(Long.parseLong(version));
                                } catch (NumberFormatException e) {
                                    Log.e("Failed to parse group version : " + version);
                                }
                            }
                            break;
                        }

                        case "owner":
                        case "member": {
                            ElvavoChatMember member = ElvavoChatMember.parseXML(parser);
                            // A member that fails to parse is dropped, and so is an owner.
                            if (member != null) {
                                if (tagName.equals("owner")) {
                                    newGroup.setOwner(member);
                                } else {
                                    newGroup.addMember(member);
                                }
                            }
                            break;
                        }

                        // Properties
                        case "property": {
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "value");
                            String setOn = parser.getAttributeValue("", "setOn");

                            // nextText moves the parser to the property's end tag. Non-empty
                            // element text overrides the value attribute: for <property name="a"
                            // value="x">y</property> the value is "y", while an empty element
                            // keeps "x".
                            String text = parser.nextText();
                            if ((text != null) && (!text.isEmpty())){
                                value = text;
                            }
                            newGroup.addProperty(name, value, setOn);
                            break;
                        }

                        case "subject": {
                            // nextText leaves the parser on the subject end tag. The end check
                            // below sees "subject", not "group", so the loop goes on.
                            String subject = parser.nextText();
                            newGroup.setSubject(subject);
                            break;
                        }

                        default: {
                            // Unknown tags are only logged; the loop still visits their children
                            // one event at a time.
                            Log.e(TAG, "<group> NOT SUPPORTED XML TAG:" + tagName);
                            break;
                        }
                    }

                }

                // The loop stops at an end tag named group, compared without regard to case, or at
                // the end of the document.
                if (XmlPullParser.END_TAG == parser.getEventType()) { // break on end
                    done = parser.getName().equalsIgnoreCase("group");
                } else {
                    done = (XmlPullParser.END_DOCUMENT == eventType);
                }

                if (!done) {
                    parser.next();
                }
            } while (!done);

            return newGroup;
        }

        return null;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getGroupVersion(){
        return groupVersion;
    }

    public void setGroupVersion(long version) {
        this.groupVersion = version;
    }
}
