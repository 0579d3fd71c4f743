/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * A file on Drive.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile {
    int MODE_READ_ONLY = 268435456;

    DriveId getDriveId();

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
                                                     DownloadProgressListener listener);

    interface DownloadProgressListener {
    }
}
