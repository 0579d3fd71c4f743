/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The metadata fields a query can sort by.
 */
package com.google.android.gms.drive.query;

public class SortableField {
    public static final SortableField MODIFIED_DATE = new SortableField("modifiedDate");

    private final String name;

    private SortableField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
