/*
 * Sorts a MIME type by case-sensitive prefix: image is 0, audio 1, video 2, and anything else 10.
 */
package com.elvavo.filetransfer;

public class FileMimeTypeMatcher
{
    public int categoryOf(String type) {
        if (type.startsWith("image/")) {
            return 0;
        } else if (type.startsWith("audio/")) {
            return 1;
        } else if (type.startsWith("video/")) {
            return 2;
        }
        return 10;
    }
}
