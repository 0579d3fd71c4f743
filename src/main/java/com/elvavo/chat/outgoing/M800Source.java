/*
 * Describes a source by its path, size and content type string.
 */
package com.elvavo.chat.outgoing;

public interface M800Source {
    public String getPath();

    public long getSize();

    public String getContentType();
}
