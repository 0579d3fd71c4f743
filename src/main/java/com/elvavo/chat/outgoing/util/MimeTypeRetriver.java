/*
 * Maps a source path or URL to a MIME type, and converts between MIME types and file extensions,
 * through Android's MimeTypeMap. It first cleans the file name so that the extension lookup can
 * succeed, and any path it cannot map falls back to the wildcard type.
 */
package com.elvavo.chat.outgoing.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.elvavo.chat.outgoing.M800Source;

public class MimeTypeRetriver {
    /**
     * Lowercases the extension so that "JPG" and "jpg" resolve to the same type. A null extension,
     * or one with no mapping, ends at the wildcard type.
     */
    public String getMimeType(M800Source source) {
        String extension = getExtensionFromUrl(source.getPath());
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }

        if (type == null) {
            type = "*/*";
        }
        return type;
    }

    public String getExtensionFromMimeType(String mimeType){
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(mimeType);
    }

    public String getExtensionFromUrl(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(normalizeFileName(url));
    }

    private String normalizeFileName(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            filename = filename.trim();
            int separatorIndex = filename.lastIndexOf('/');
            if (separatorIndex > 0) {
                filename = filename.substring(separatorIndex + 1);
            }
            filename = filename.replaceAll("\\s+|\\+|@", "");
        } else {
            filename = "";
        }
        return filename;
    }
}
