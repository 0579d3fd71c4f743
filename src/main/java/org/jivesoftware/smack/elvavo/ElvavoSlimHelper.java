/*
 * Regex helpers shared by the slim writer and reader: translateElement renames one tag and its
 * attributes through the map, forward to slim form or backward to full form, and records the name
 * found in the input for the caller. translateAttributes maps every attribute name but only the
 * values that hold namespaces or stanza types.
 */
package org.jivesoftware.smack.elvavo;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ElvavoSlimHelper {
    /**
     * Group 1 is a whole CDATA section with its body in group 2; group 3 is a tag from '<' to the
     * first '>' with no '<' inside, so group 3 is null for CDATA matches.
     */
    static final Pattern TAG_PATTERN      = Pattern.compile("(<!\\[CDATA\\[((?s:.*?))]]>)|(<[^<]+?>)");
    /**
     * Group 1 is the name right after '<' or '</'; group 2 is the rest up to an optional '/' and
     * the '>', which stay outside the match.
     */
    static final Pattern TAG_NAME_PATTERN = Pattern.compile("(?<=</|<)([^/<>\\s]+)\\s*?(.*?)(?= */?>)");

    static String translateElement(String tag, StringBuilder name, ElvavoSlimXMPPMap xmppMap, boolean forward) throws RuntimeException {
        Matcher matcher = TAG_NAME_PATTERN.matcher(tag);
        if (matcher.find()) {
            StringBuffer sb = new StringBuffer();
            String tagName = matcher.group(1);
            if (name != null) {
                name.append(tagName);
            }
            String attrs = matcher.group(2).trim();
            String newTag = forward ? xmppMap.toSlimElementName(tagName) : xmppMap.fromSlimElementName(tagName);

            // A null or empty mapping keeps the original name. Example: in '<message type="chat">'
            // the match is 'message type="chat"'; appendReplacement keeps the '<' before it and
            // appendTail the '>' after it.
            matcher.appendReplacement(sb, TextUtils.isEmpty(newTag) ? tagName : newTag);

            if (!TextUtils.isEmpty(attrs)) {
                sb.append(" ");
                sb.append(translateAttributes(tagName, attrs, xmppMap, forward));
            }

            matcher.appendTail(sb);
            return sb.toString();
        }

        // Reached when no name follows '<' or '</', as in '< a>'; the writer catches this, the
        // reader lets it propagate.
        throw new RuntimeException("Error!");
    }

    static String translateAttributes(String tagName, String attrs, ElvavoSlimXMPPMap xmppMap, boolean forward) {
        StringBuilder sb = new StringBuilder();
        // Splits only on whitespace after a quote, so 'a="x y" b="z"' gives two entries and the
        // value with a space stays whole.
        String[] array = attrs.split("(?<=[\"'])\\s+");
        for (String each : array) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            int index = each.indexOf("=");
             if (index == -1) { // No value
                sb.append(each);
             } else {
                String rawName = each.substring(0, index);
                // Values are taken to be quoted right after '=': for 'type="chat"' index is 4 and
                // the value is chars 6 to length-1, 'chat'. Output always uses double quotes.
                String rawValue = each.substring(index + 2, each.length() - 1);

                String newName = forward ? xmppMap.toSlimAttributeName(rawName) : xmppMap.fromSlimAttributeName(rawName);
                String newValue = rawValue;
                if (forward) { // Forward
                    if ("xmlns".equals(rawName) ||
                            rawName.startsWith("xmlns:") ||
                            ("attribute".equals(tagName) && "name".equals(rawName)) ||
                            ("type".equals(rawName) &&
                                (("message".equals(tagName)) ||
                                 ("iq".equals(tagName)) ||
                                 ("presence".equals(tagName))))) {
                        newValue = xmppMap.toSlimAttributeValue(rawValue);
                    }
                } else { // Backward
                    // Going backward, tagName is still the slim name, so it is compared with the
                    // slim names of "attribute", "message", "iq" and "presence".
                    if ((xmppMap.toSlimElementName("attribute").equals(tagName) && "name".equals(newName)) ||
                            ("type".equals(newName) &&
                                (xmppMap.toSlimElementName("message").equals(tagName) ||
                                 xmppMap.toSlimElementName("iq").equals(tagName) ||
                                 xmppMap.toSlimElementName("presence").equals(tagName))) ||
                            "xmlns".equals(newName) ||
                            newName.startsWith("xmlns:")) {
                        newValue = xmppMap.fromSlimAttributeValue(rawValue);
                    }
                }
                sb.append(newName);
                sb.append("=\"");
                sb.append(newValue);
                sb.append("\"");
             }
        }
        return sb.toString();
    }
}
