/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The metadata fields a query can test.
 */
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final SearchableField TITLE = new SearchableField("title");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
