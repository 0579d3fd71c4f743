/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The metadata of a file or folder.
 */
package com.google.android.gms.drive;

public interface Metadata {

    DriveId getDriveId();
}
