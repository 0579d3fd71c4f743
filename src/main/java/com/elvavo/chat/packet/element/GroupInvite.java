/*
 * Group invitation: the same group id and member list as GroupChangeRoles, written under the
 * GROUP_INVITE name and namespace.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.chat.packet.MessageElementType;

public class GroupInvite extends GroupChangeRoles {
  public GroupInvite(String groupId) {
    super(groupId);
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_INVITE.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_INVITE.getNamespace();
  }
}
