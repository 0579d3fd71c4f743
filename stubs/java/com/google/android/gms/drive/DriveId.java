/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The id of a file or folder.
 */
package com.google.android.gms.drive;

public class DriveId {
    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public DriveFolder asDriveFolder() {
        return new Drive.NotConnectedResource(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + resourceId;
    }
}
