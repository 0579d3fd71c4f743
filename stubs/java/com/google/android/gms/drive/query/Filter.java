/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * One condition of a query.
 */
package com.google.android.gms.drive.query;

public class Filter {
    private final String description;

    Filter(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
