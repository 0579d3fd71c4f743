/*
 * Reads a result set element named set from an XmlPullParser into its first and last values, an
 * index and a count. parse must start with the parser on the set start tag. It then walks the
 * parser event by event, filling locals from the child tags, until the closing set tag or the end
 * of the document. index and count stay -1 when they are absent or not numeric. Such values are
 * logged and never thrown.
 */
package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import de.measite.smack.Log;

import org.xmlpull.v1.XmlPullParser;

public class ResultSetPacket {
    private static final String TAG = ResultSetPacket.class.getSimpleName();

    private int count;
    private int index;
    private String first;
    private String last;

    /**
     * The start check compares this name exactly, while the closing check ignores case.
     */
    private static String elementName = "set";

    public ResultSetPacket(String first, String last, int index, int count) {
        this.first = first;
        this.last = last;
        this.index = index;
        this.count = count;
    }

    public static String getElementName() {
        return elementName;
    }

    public String getLast() {
        return last;
    }

    /**
     * Returns null unless the current element is named exactly set.
     */
    public static ResultSetPacket parse(XmlPullParser parser) throws Exception {
        if (!parser.getName().equals(elementName)) {
            return null;
        }
        String first = null;
        String last = null;
        int index = -1;
        int count = -1;
        while (true) {
            int eventType = parser.getEventType();
            if (XmlPullParser.START_TAG == eventType) {
                switch (parser.getName()) {
                    case "set":
                        break;
                    case "first":
                        // The index attribute must be read before nextText, which moves the parser
                        // past the first element.
                        String indexValue = parser.getAttributeValue(null, "index");
                        if (!TextUtils.isEmpty(indexValue)) {
                            try {
                                index = Integer.parseInt(indexValue);
                            } catch (Exception e) {
                                Log.a(TAG, e.toString(), e);
                            }
                        }
                        first = parser.nextText();
                        break;
                    case "last":
                        last = parser.nextText();
                        break;
                    case "count":
                        // For example, <count>20</count> sets count to 20, while "abc" is logged
                        // and count stays -1.
                        String countValue = parser.nextText();
                        if (!TextUtils.isEmpty(countValue)) {
                            try {
                                count = Integer.parseInt(countValue);
                            } catch (Exception e) {
                                Log.a(TAG, e.toString(), e);
                            }
                        }
                        break;
                    default:
                        // An unknown child is only logged, and the loop still visits any tags
                        // nested inside it.
                        Log.a(TAG, "NOT SUPPORTED XML TAG:" + parser.getName());
                        break;
                }
            } else if (XmlPullParser.END_TAG == parser.getEventType()) {
                if (parser.getName().equalsIgnoreCase(elementName)) {
                    return new ResultSetPacket(first, last, index, count);
                }
            } else if (XmlPullParser.END_DOCUMENT == eventType) {
                // A document that ends without a closing set tag still yields the values read so
                // far.
                return new ResultSetPacket(first, last, index, count);
            }
            // After nextText the parser sits on the child's end tag, so next() moves it to the
            // following event.
            parser.next();
        }
    }
}
