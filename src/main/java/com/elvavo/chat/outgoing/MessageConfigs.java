/*
 * Returns fixed strings for image MIME type, cache duration and temp id.
 */
package com.elvavo.chat.outgoing;

public class MessageConfigs {
    public String getImageMimeType() {
        return "image/jpeg";
    }

    public String getCacheDuration() {
        return "86400";
    }

    public String getTempId() {
        return "tempId";
    }
}
