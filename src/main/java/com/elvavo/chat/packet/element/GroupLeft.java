/*
 * Reads an incoming notice listing the members who left a group. Each member is built from the
 * parser by ChatMember.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupLeft extends BaseElvavoExtension {
  private Set<ChatMember> members;

  public GroupLeft(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Created before parseXML so that parseElement has a set to add to.
    members = new HashSet<ChatMember>();

    parseXML(parser);
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_LEFT.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_LEFT.getNamespace();
  }

  @Override
  protected void parseElement(String elementName, XmlPullParser parser)
      throws XmlPullParserException, IOException {
    if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(elementName)) {
      members.add(new ChatMember(parser));
    }
  }

  public Set<ChatMember> getMembers() {
    return members;
  }

  @Override
  public CharSequence toXML() {
    return null;
  }
}
