/*
 * Two-way mapping between full XMPP element names, attribute names, attribute values and text and
 * their slim forms; the writer uses the to-methods, the reader and parser the from-methods.
 */
package org.jivesoftware.smack.elvavo;

public interface ElvavoSlimXMPPMap {

    boolean isPassThrough();

    String toSlimElementName(String originalElementName);

    String fromSlimElementName(String slimElementName);

    String toSlimAttributeName(String originalAttributeName);

    String fromSlimAttributeName(String slimAttributeName);

    String toSlimAttributeValue(String originalAttributeValue);

    String fromSlimAttributeValue(String slimAttributeValue);

    String toSlimText(String originalText);

    String fromSlimText(String slimText);
}
