/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * The Drive calls; the stand-in Drive never connects (see Drive), so each call completes with
 * the status API_NOT_CONNECTED.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveApi {

    PendingResult<MetadataBufferResult> query(GoogleApiClient apiClient, Query query);

    DriveFile getFile(GoogleApiClient apiClient, DriveId id);

    DriveFolder getRootFolder(GoogleApiClient apiClient);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }
}
