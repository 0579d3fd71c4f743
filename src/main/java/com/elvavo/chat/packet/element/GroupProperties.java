/*
 * Holds a group's properties, keyed by name, either built in code through addProperty and
 * setGroupId or read from property children. toXML writes the optional group id and then each
 * property's own XML.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupProperties extends BaseElvavoExtension {
  private String groupId;
  /**
   * Keyed by property name, so a repeated name keeps only the last property. HashMap order decides
   * the output order.
   */
  private Map<String, GroupProperty> properties;

  public GroupProperties() {
    super();

    this.properties = new HashMap<String, GroupProperty>();
  }

  public GroupProperties(XmlPullParser parser) throws XmlPullParserException, IOException {
    // this() must run first so the map exists before parseElement adds to it.
    this();

    parseXML(parser);
  }

  @Override
  public String getElementName() {
    return MessageElementType.GROUP_PROPERTIES.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.GROUP_PROPERTIES.getNamespace();
  }

  @Override
  public CharSequence toXML() {
    XmlStringBuilder builder = new XmlStringBuilder();

    builder
    .halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
    .optAttribute("id", groupId)
    .rightAngelBracket();

    for (GroupProperty property : properties.values()) {
      builder.append(property.toXML());
    }

    builder.closeElement(getElementName());

    return builder;
  }

  @Override
  protected void parseElement(String elementName, XmlPullParser parser)
      throws XmlPullParserException, IOException {
    if (MessageElementType.GROUP_PROPERTY.getName().equalsIgnoreCase(elementName)) {
      this.addProperty(new GroupProperty(parser));
    }

  }

  public void addProperty(GroupProperty property) {
    this.properties.put(property.getName(), property);
  }

  /**
   * Returns the live map, so changes through it also change what toXML writes.
   */
  public Map<String, GroupProperty> getProperties() {
    return properties;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }
}
