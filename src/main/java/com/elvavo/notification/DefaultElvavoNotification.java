/*
 * Holds a notification as received: a type string, a body and a list of name/value attributes that
 * Jackson binds, plus derived state that Jackson ignores. Setting the type also resolves the enum
 * type. Setting the attribute list copies each pair into a map. The typed getters read that map by
 * a primary key and then a fallback key. They parse the text and return the caller's default when
 * it is missing or malformed.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultElvavoNotification implements ElvavoNotification {
    private String type;
    private String body;
    private List<MUMSAttribute> attributes;

    @JsonIgnore
    private List<EmbeddedJsonElement> elements;
    @JsonIgnore
    private Map<String, String> notificationAttributes = new HashMap<>();
    @JsonIgnore
    private ElvavoPushNotificationType notificationType;

    public void setType(final String type) {
        this.type = type;

        // A null type leaves any previously resolved notificationType in place.
        if (type != null) {
            this.notificationType = ElvavoPushNotificationType.fromString(type);
        }
    }

    public String getType() {
        return type;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setAttributes(final List<MUMSAttribute> attributes) {
        this.attributes = attributes;

        if (attributes != null) {
            // Entries are added without clearing the map, and a repeated name keeps the last
            // value; for example, [a=1, a=2] leaves a=2.
            for (final MUMSAttribute a : attributes) {
                this.notificationAttributes.put(a.getName(), a.getValue());
            }
        }
    }

    public List<MUMSAttribute> getAttributes() {
        return attributes;
    }

    public void setElements(List<EmbeddedJsonElement> elements) {
        this.elements = elements;
    }

    List<EmbeddedJsonElement> getElements() {
        return this.elements;
    }

    public ElvavoPushNotificationType getNotificationType() {
        return notificationType;
    }

    public Map<String, String> getNotificationAttributes() {
        return notificationAttributes;
    }

    public String genMessageBody() {
        return getBody();
    }

    @JsonIgnore
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.normal;
    }

    @JsonIgnore
    public void setAttribute(String key, String value) {
        notificationAttributes.put(key, value);
    }

    @JsonIgnore
    String getStringAttribute(String key1, String key2) {
        String value = notificationAttributes.get(key1);

        // The second key is consulted only when the first key has no entry.
        if (value == null && key2 != null) {
            value = notificationAttributes.get(key2);
        }

        return value;
    }

    @JsonIgnore
    boolean getBooleanAttribute(String key1, String key2, boolean defaultValue) {
        String v = getStringAttribute(key1, key2);

        if (v == null) {
            return defaultValue;
        }

        // Only true or false, in any letter case, counts; "yes" or "1" return the default.
        if ("true".equalsIgnoreCase(v)) {
            return true;
        } else if ("false".equalsIgnoreCase(v)) {
            return false;
        }

        return defaultValue;
    }

    @JsonIgnore
    int getIntAttribute(String key1, String key2, int defaultValue) {
        int r;
        String v = getStringAttribute(key1, key2);
        try {
            // Integer.valueOf also throws NumberFormatException for null, so a missing attribute
            // gives the default too. "42" gives 42, and "4.2" gives the default.
            r = Integer.valueOf(v);
        } catch (NumberFormatException e) {
            r = defaultValue;
        }
        return r;
    }

    @JsonIgnore
    double getDoubleAttribute(String key1, String key2, double defaultValue) {
        double r;
        String v = getStringAttribute(key1, key2);
        try {
            r = Double.valueOf(v);
        } catch (NumberFormatException | NullPointerException e) {
            // Double.valueOf throws NullPointerException for a missing attribute
            r = defaultValue;
        }
        return r;
    }

    @JsonIgnore
    long getLongAttribute(String key1, String key2, long defaultValue) {
        long r;
        String v = getStringAttribute(key1, key2);
        try {
            // As with ints, both null and text such as "12s" raise NumberFormatException and give
            // the default.
            r = Long.valueOf(v);
        } catch (NumberFormatException e) {
            r = defaultValue;
        }
        return r;
    }
}
