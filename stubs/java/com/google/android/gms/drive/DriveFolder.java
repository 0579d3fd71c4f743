/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * A folder on Drive.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveFolder {

    DriveId getDriveId();

    PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet);

    PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
                                              DriveContents driveContents);

    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }
}
