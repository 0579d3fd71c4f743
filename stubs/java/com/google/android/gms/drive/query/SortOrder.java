/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The order in which a query returns its files.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class SortOrder {
    private final List<String> keys;

    private SortOrder(List<String> keys) {
        this.keys = keys;
    }

    @Override
    public String toString() {
        return keys.toString();
    }

    public static class Builder {
        private final List<String> keys = new ArrayList<String>();

        public Builder addSortDescending(SortableField field) {
            keys.add(field + " desc");
            return this;
        }

        public SortOrder build() {
            return new SortOrder(new ArrayList<String>(keys));
        }
    }
}
