package com.elvavo.channel.packet.extension;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddressesExtension extends BaseElvavoExtension {
    /**
     * Keyed by the address string, so each address appears at most once, with the type it was
     * given last.
     */
    private Map<String, Type> addressTypes = new HashMap<>();

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder()
            .halfOpenElement(getElementName())
            .xmlnsAttribute(getNamespace())
            .rightAngelBracket();

        // HashMap iteration order is unspecified, so the address children may come out in a
        // different order from the addAddress calls.
        for (Map.Entry<String, Type> addressType : getAddressTypes().entrySet()) {
            builder.halfOpenElement("address")
                .attribute("jid", addressType.getKey())
                .attribute("type", addressType.getValue())
                .closeEmptyElement();
        }

        builder.closeElement(getElementName());

        return builder;
    }

    /**
     * Left empty, so an instance built from a parser would keep an empty address map.
     */
    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Parsing is not supported
    }

    /**
     * Adding an address that is already present replaces its type, for example from cc to bcc,
     * rather than writing a second entry.
     */
    public void addAddress(String address, Type type) {
        addressTypes.put(address, type);
    }

    private Map<String, Type> getAddressTypes() {
        return addressTypes;
    }

    @Override
    public String getElementName() {
        return "addresses";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/address";
    }

    /**
     * The allowed values for the type attribute of each address element.
     */
    public enum Type {
        to,
        cc,
        bcc
    }
}
