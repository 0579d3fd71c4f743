/*
 * Stand-in for Google Drive for Android (com.google.android.gms:play-services-drive), a cloud
 * store that no registry here serves.
 * Drive.API builds a client that, like any Play services client, connects only through the Play
 * services app; where that is missing (as here) the connection fails and the caller's
 * OnConnectionFailedListener hears of it. The Drive calls complete with API_NOT_CONNECTED.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.drive.query.Query;

/**
 * Builds a client from Drive.API the usual way, but each DriveApi and resource call here ignores
 * its GoogleApiClient argument and returns an already finished result. That result carries the
 * failure status and a null file, folder or contents, even if the client did connect. Unlike the
 * library, no call is queued for the connection, and none reaches the Drive service.
 */
public final class Drive {
    private static final String SERVICE_ACTION = "com.google.android.gms.drive.START";
    private static final int SERVICE_ID = 0;

    private static final Api.ClientKey<DriveClient> CLIENT_KEY = new Api.ClientKey<DriveClient>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Drive.API",
            new Api.AbstractClientBuilder<DriveClient, Api.ApiOptions.NoOptions>() {
                @Override
                public DriveClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                               Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                               GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new DriveClient(context, looper, clientSettings, connectionCallbacks, failedListener);
                }
            }, CLIENT_KEY);

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi() {
        @Override
        public PendingResult<MetadataBufferResult> query(GoogleApiClient apiClient, Query query) {
            return PendingResults.immediatePendingResult((MetadataBufferResult) new NotConnectedResult());
        }

        @Override
        public DriveFile getFile(GoogleApiClient apiClient, DriveId id) {
            return new NotConnectedResource(id);
        }

        @Override
        public DriveFolder getRootFolder(GoogleApiClient apiClient) {
            return new NotConnectedResource(new DriveId("root"));
        }

        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
            return PendingResults.immediatePendingResult((DriveContentsResult) new NotConnectedResult());
        }
    };

    private Drive() {
    }

    static final class DriveClient extends GmsClient<IInterface> {
        DriveClient(Context context, Looper looper, ClientSettings clientSettings,
                    GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, SERVICE_ID, clientSettings, connectionCallbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return SERVICE_ACTION;
        }

        @Override
        protected String getServiceDescriptor() {
            return SERVICE_ACTION;
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return null;
        }
    }

    static final class NotConnectedResource implements DriveFile, DriveFolder {
        private final DriveId driveId;

        NotConnectedResource(DriveId driveId) {
            this.driveId = driveId;
        }

        @Override
        public DriveId getDriveId() {
            return driveId;
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
                                                                DownloadProgressListener listener) {
            return PendingResults.immediatePendingResult((DriveApi.DriveContentsResult) new NotConnectedResult());
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            return PendingResults.immediatePendingResult((DriveFolderResult) new NotConnectedResult());
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
                                                         DriveContents driveContents) {
            return PendingResults.immediatePendingResult((DriveFileResult) new NotConnectedResult());
        }
    }

    private static final class NotConnectedResult implements DriveApi.DriveContentsResult,
            DriveApi.MetadataBufferResult, DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {

        @Override
        public Status getStatus() {
            return new Status(CommonStatusCodes.API_NOT_CONNECTED, "Drive is not connected");
        }

        @Override
        public DriveContents getDriveContents() {
            return null;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return new MetadataBuffer();
        }

        @Override
        public DriveFolder getDriveFolder() {
            return null;
        }

        @Override
        public DriveFile getDriveFile() {
            return null;
        }
    }
}
