/*
 * Builds an outgoing element that names a group by id and lists ChatMember children, each written
 * by its own toXML. Subclasses reuse this body and change only the element name and namespace.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupChangeRoles extends BaseElvavoExtension {
  private String groupId;
  /**
   * A HashSet, so members that ChatMember's equality treats as the same are kept once, and the
   * written order is not defined.
   */
  private Set<ChatMember> members;

  public GroupChangeRoles(String groupId) {
    members = new HashSet<ChatMember>();
    this.groupId = groupId;
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_CHANGE_ROLES.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_CHANGE_ROLES.getNamespace();
  }

  @Override
  public CharSequence toXML() {
    XmlStringBuilder builder = new XmlStringBuilder();
    builder
    .halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
    .attribute("id", this.groupId)
    .rightAngelBracket();

    for (ChatMember member : members) {
      builder.append(member.toXML());
    }

    builder.closeElement(getElementName());

    return builder;
  }

  /**
   * Reads no elements, and the class has no parser constructor.
   */
  @Override
  protected void parseElement(String elementName, XmlPullParser parser)
      throws XmlPullParserException, IOException {
  }

  public void addMember(ChatMember member) {
    this.members.add(member);
  }
}
