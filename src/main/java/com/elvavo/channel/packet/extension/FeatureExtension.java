/*
 * Builds and parses a feature element whose req attribute packs a set of numbered features into a
 * hex string. setFeatures turns the feature numbers into a BitSet, then into big-endian bytes,
 * then into hex. It then reverses the byte order, so the first two hex digits cover features 1 to
 * 8. Parsing only reads req back as the raw string. An ElvavoAllocationsExtension set through
 * setAllocations is nested inside the element on output.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.BitSet;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureExtension extends BaseElvavoExtension {

    /**
     * The hex feature string; it has no initializer, so a value set while super(parser) runs is
     * kept.
     */
    private String request;
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Only set through setAllocations; parsing never fills it.
     */
    private ElvavoAllocationsExtension allocations;

    public FeatureExtension() {
        // no default features
    }

    /**
     * Every entry must be at least 1, because feature n sets bit n - 1.
     */
    public FeatureExtension(int[] features) {
        setFeatures(features);
    }

    public FeatureExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.FEATURE.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.FEATURE.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .optAttribute("req", getRequest());

        // With allocations the element gets a body holding their XML; without them it is
        // self-closing.
        if (allocations != null) {
            builder.rightAngelBracket();
            builder.append(allocations.toXML());
            builder.closeElement(getElementName());
        } else {
            builder.closeEmptyElement();
        }

        return builder;
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only the feature element's own req attribute is read; nested start tags such as
        // allocations are ignored.
        if (getElementName().equalsIgnoreCase(elementName)) {
            setRequest(parser.getAttributeValue(null, "req"));
        }
    }

    public void setAllocations(ElvavoAllocationsExtension allocations) {
        this.allocations = allocations;
    }

    public String getRequest() {
        return request;
    }

    private void setRequest(String request) {
        this.request = request;
    }

    private void setFeatures(int[] features) {
        // Create a BitSet representing the feature flags
        BitSet bitSet = new BitSet();
        for (int feature : features) {
            // A feature of 0 or less asks for a negative bit index, which makes BitSet.set throw
            // IndexOutOfBoundsException.
            bitSet.set(feature - 1); // Set the flag of the feature from the features array
        }

        // Convert BitSet to byte and output the result
        String featureData = toHex(bitSetToBytes(bitSet));
        // One byte or none needs no reordering; an empty array gives an empty hex string, so req
        // is set to "".
        if (featureData.length() > 2) {
            // Reverse the order of the hex-encoded bytes
            int b = 0;
            StringBuilder sb = new StringBuilder();
            while (b < featureData.length()) {
                // Prepending each two-digit pair reverses byte order: features {1, 10} give bytes
                // 02 01, hex "0201", and req "0102".
                sb.insert(0, featureData.substring(b, b + 2));
                b += 2;
            }
            setRequest(sb.toString());
        } else {
            setRequest(featureData);
        }
    }

    /*
     * Converts a byte array to a hex string representation
     */
    private String toHex(byte[] values) {
        StringBuilder hexBuilder = new StringBuilder();
        for (byte v : values) {
            // The byte is widened with its sign, so the mask keeps only the high nibble: -128
            // (0x80) gives (-128 >>> 4) & 0xF = 8.
            hexBuilder.append(HEX_DIGITS[(v >>> 4) & 0xF]);
            hexBuilder.append(HEX_DIGITS[v & 0xF]);
        }
        return hexBuilder.toString();
    }

    /*
     * Converts a BitSet to a byte array with 1 byte per 8 bits of the BitSet
     */
    private byte[] bitSetToBytes(BitSet bits) {
        // One byte per started group of 8 bits: a highest set bit at index 9 gives length 10 and
        // (10 + 7) / 8 = 2 bytes.
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                // Bit i goes into byte i / 8 counted from the end, so bit 9 sets 0x02 in bytes[0]
                // and bit 0 sets 0x01 in bytes[1].
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }
        return bytes;
    }
}
