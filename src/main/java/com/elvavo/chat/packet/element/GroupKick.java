/*
 * Group removal: the same group id and member list as GroupChangeRoles, written under the
 * GROUP_KICK name and namespace.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.chat.packet.MessageElementType;

public class GroupKick extends GroupChangeRoles {
  public GroupKick(String groupId) {
    super(groupId);
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_KICK.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_KICK.getNamespace();
  }
}
