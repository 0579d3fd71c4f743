/*
 * Collects the members listed under a group-roles element into a set, building one ChatMember from
 * the parser at each member tag. It is read-only: toXML returns null, and the only constructor
 * takes a parser.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupRoles extends BaseElvavoExtension {

    /**
     * Backed by a HashSet, so members that are equal under ChatMember's equals and hashCode are
     * kept once, and no order is kept.
     */
    private Set<ChatMember> members = new HashSet<>();

    /**
     * Calls parseXML itself instead of handing the parser to a superclass constructor.
     */
    public GroupRoles(XmlPullParser p) throws XmlPullParserException, IOException {
        parseXML(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_ROLES.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_ROLES.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    protected void parseElement(String tag, XmlPullParser p)
            throws XmlPullParserException, IOException {

        if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(tag)) {
            members.add(new ChatMember(p));
        }
    }

    /**
     * Returns the live set, not a copy, so callers' changes show up in this object.
     */
    public Set<ChatMember> getMembers() {
        return members;
    }
}
