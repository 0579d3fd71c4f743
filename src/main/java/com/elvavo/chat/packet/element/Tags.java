/*
 * Carries a free-form tag string on a message through the simple-extension base, using "tags" as
 * the attribute name, and offers factories for three fixed tag strings. The is... checks test the
 * string by substring, so a match anywhere inside it counts.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tags are defined in this element
 */
public class Tags extends SimpleElvavoExtension {

    /**
     * This string contains none of the substrings the is... checks look for, so every check
     * returns false for it.
     */
    public static Tags newLocationMessageTag() {
        return new Tags("MALocationShare");
    }

    public static Tags newCustomMessageTag() {
        return new Tags("custom");
    }

    public static Tags newContactMessageTag() {
        return new Tags("contact");
    }

    public Tags(String tags) {
        super(null, tags);
    }

    public Tags(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.TAGS.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.TAGS.getNamespace();
    }

    public String getTags() {
        return getValue();
    }

    public boolean isSystemNotificationTag() {
        String tags = getTags();

        // Substring match: "systemalert" and "pushnotification" both give true, and null tags give
        // false.
        return tags != null && (tags.contains("system") || tags.contains("notification"));
    }

    public boolean isPushNotificationTag() {
        String tags = getTags();

        // True only when "nopush" appears, as in "custom,nopush"; "push" alone gives false.
        return tags != null && tags.contains("nopush");
    }

    public boolean isCustomMessageTag() {
        String tags = getTags();

        // True for newCustomMessageTag's string, and also for any string containing "custom", such
        // as "customer".
        return tags != null && tags.contains("custom");
    }

    public boolean isContactMessageTag() {
        String tags = getTags();

        // True for newContactMessageTag's string, and also for any string containing "contact",
        // such as "contacts".
        return tags != null && tags.contains("contact");
    }

    @Override
    protected String getAttributeName() {
        return "tags";
    }
}
