/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * Builds query conditions.
 */
package com.google.android.gms.drive.query;

public class Filters {

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field + " = '" + value + "'");
    }
}
