/*
 * Holds a latitude and longitude pair as a geoloc element with lat and lon text children. toXML
 * writes both, and parseElement reads each child on its own, so a missing child leaves that
 * coordinate at 0.0.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeoLoc extends BaseElvavoExtension {
  private double latitude;
  private double longitude;

  public GeoLoc(double latitude, double longitude) {
    super();

    setLatitude(latitude);
    setLongitude(longitude);
  }

  public GeoLoc(XmlPullParser parser) throws XmlPullParserException, IOException {
    super(parser);
  }

  @Override
  public String getElementName() {
    return MessageElementType.XMPP_GEOLOC.getName();
  }

  @Override
  public String getNamespace() {
    return MessageElementType.XMPP_GEOLOC.getNamespace();
  }

  @Override
  public CharSequence toXML() {
    XmlStringBuilder builder = new XmlStringBuilder();

    builder
    .halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
    .rightAngelBracket()
      .element("lat", String.valueOf(getLatitude()))
      .element("lon", String.valueOf(getLongitude()))
    .closeElement(getElementName());

    return builder;
  }

  @Override
  protected void parseElement(String elementName, XmlPullParser parser)
      throws XmlPullParserException, IOException {
    // Child names are compared without case. Text that cannot be parsed sets the coordinate to -1,
    // so "abc" gives -1.0.
    if ("lat".equalsIgnoreCase(elementName)) {
      String text = parser.nextText();
      try {
        setLatitude(Double.parseDouble(text));
      } catch (Exception e) {
        setLatitude(-1);
      }

    } else if ("lon".equalsIgnoreCase(elementName)) {
      String text = parser.nextText();
      try {
        setLongitude(Double.parseDouble(text));
      } catch (Exception e) {
        setLongitude(-1);
      }
    }
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }
}
