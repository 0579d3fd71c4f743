/*
 * Reads an incoming group-joined notice that holds the group's details and the members who joined.
 * Each member and the group are built by their own parser constructors.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupJoined extends BaseElvavoExtension {
  private Set<ChatMember> members;
  private ChatGroup group;

  public GroupJoined(XmlPullParser parser) throws XmlPullParserException, IOException {
    // The set must exist before parseXML runs, because parseElement adds members to it while
    // parsing.
    members = new HashSet<ChatMember>();

    parseXML(parser);
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_JOINED.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_JOINED.getNamespace();
  }

  @Override
  protected void parseElement(String elementName, XmlPullParser parser)
      throws XmlPullParserException, IOException {
    if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(elementName)) {
      members.add(new ChatMember(parser));
    } else if (MessageElementType.GROUP.getName().equalsIgnoreCase(elementName)) {
      // If more than one group element appears, the last one replaces the others.
      group = new ChatGroup(parser);
    }
  }

  public ChatGroup getGroup() {
    return group;
  }

  public Set<ChatMember> getMembers() {
    return members;
  }

  @Override
  public CharSequence toXML() {
    return null;
  }
}
