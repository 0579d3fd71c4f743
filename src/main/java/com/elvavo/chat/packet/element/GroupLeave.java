/*
 * Asks to leave a group. The group id is the only data and is carried as the id attribute through
 * SimpleElvavoExtension.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

public class GroupLeave extends SimpleElvavoExtension {
  /**
   * The group id becomes the value of the attribute named by getAttributeName.
   */
  public GroupLeave(String groupId) {
    super(groupId, null);
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_LEAVE.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_LEAVE.getNamespace();
  }

  @Override
  protected String getAttributeName() {
    return "id";
  }
}
