/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The metadata to give a new file or folder.
 */
package com.google.android.gms.drive;

import java.util.HashMap;
import java.util.Map;

public class MetadataChangeSet {
    private final Map<String, Object> values;

    private MetadataChangeSet(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "MetadataChangeSet" + values;
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<String, Object>();

        public Builder setTitle(String title) {
            values.put("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            values.put("mimeType", mimeType);
            return this;
        }

        public Builder setStarred(boolean starred) {
            values.put("starred", starred);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(new HashMap<String, Object>(values));
        }
    }
}
