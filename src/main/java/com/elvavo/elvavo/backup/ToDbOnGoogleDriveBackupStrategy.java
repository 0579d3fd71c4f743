/*
 * Backs up the app's SQLite database file to Google Drive through a chain of asynchronous steps
 * that execute starts. A first client connects with the Google sign-in API, and its onConnected
 * replaces it with a Drive client. The Drive client's onConnected creates a folder under the Drive
 * root. The folder callback stores the folder id and requests new contents. The contents callback
 * copies the database file into them on a worker thread and creates the file in that folder, and
 * the last callback disconnects. mGoogleApiClient is the one client shared by all these steps and
 * is replaced once midway.
 */
package com.elvavo.elvavo.backup;

import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export the database into an SQLite database file and upload it to google
 * drive account.
 * 
 */
public class ToDbOnGoogleDriveBackupStrategy implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BackupStrategy {
    private final static String DEBUG_TAG = ToDbOnGoogleDriveBackupStrategy.class.getSimpleName();

    /**
     * Built when the class is initialised, so ApplicationClass.getInstance() must already return
     * the application at that point; the path points into this package's private databases
     * directory.
     */
    private static final String DATABASE_PATH = "/data/data/"
            + ApplicationClass.getInstance().getPackageName()
            + "/databases/"
            + "maaiiconnect.db";

    private static final String ZIP_FILE_PATH = Environment
            .getExternalStorageDirectory() + "/ZIP_FILE_NAME";

    /**
     * Title of the Drive folder that each upload creates; it is read from resources at class
     * initialisation, with the same precondition as DATABASE_PATH.
     */
    private static final String FOLDER_NAME = ApplicationClass.getInstance().getResources().getString(R.string.conf_app_name);

    private GoogleApiClient mGoogleApiClient;

    /**
     * Counts onConnected calls on this instance: 1 means the sign-in client connected, 2 means the
     * Drive client connected, and higher values trigger nothing.
     */
    private int connectionCounter = 0;

    @Override
    public void execute() {
        Log.d(DEBUG_TAG, "execute()");
        signInToGoogleAccount();
    }

    /**
     * Only sign-in with default options is requested here and no Drive scope is added, so Drive
     * access comes from the second client built in connectToDrive.
     */
    private void signInToGoogleAccount(){

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(ApplicationClass.getInstance())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    private void connectToDrive() {
        // The sign-in client is disconnected before the field is overwritten, because nothing else
        // holds it after reassignment. The new client registers this object again, so its
        // successful connection arrives as the second onConnected.
        mGoogleApiClient.disconnect();
        mGoogleApiClient = new GoogleApiClient.Builder(ApplicationClass.getInstance())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(ToDbOnGoogleDriveBackupStrategy.this)
                .addOnConnectionFailedListener(ToDbOnGoogleDriveBackupStrategy.this)
                .build();
        Log.d(DEBUG_TAG, "connect client");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(final Bundle bundle) {
        Log.d(DEBUG_TAG, "onConnected");
        ++connectionCounter;
        // Two separate ifs rather than else-if, but only one can match per call because the
        // counter is incremented once before both checks.
        if (connectionCounter==1) {
            Log.d(DEBUG_TAG, "Signed-in");
            connectToDrive();
        }
        if (connectionCounter==2) {
            Log.d(DEBUG_TAG, "Connected to Drive");
            uploadDbToDrive();
        }
    }

    private void uploadDbToDrive() {
        // Creates a folder located in the root of Drive.
        final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(FOLDER_NAME)
                .build();
        // Needs the connected Drive client, which holds because this runs only from the second
        // onConnected; the result goes to mFolderCreatedCallback.
        Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder(
                mGoogleApiClient, changeSet).setResultCallback(mFolderCreatedCallback);
    }

    /**
     * Written by the folder callback before new contents are requested and read by the upload
     * thread to place the file, so it is always set before that thread starts.
     */
    private DriveId mFolderDriveId;

    final private ResultCallback<DriveFolder.DriveFolderResult> mFolderCreatedCallback = new ResultCallback<DriveFolder.DriveFolderResult>() {

        @Override
        public void onResult(final DriveFolder.DriveFolderResult result) {
            // On failure the chain stops here: the Drive client is disconnected and no contents
            // are requested.
            if (!result.getStatus().isSuccess()) {
                Log.w(DEBUG_TAG,
                        "Error while trying to create the folder");
                mGoogleApiClient.disconnect();
            } else {
                mFolderDriveId = result.getDriveFolder().getDriveId();
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(mFolderCallback);
            }

        }
    };

    final private ResultCallback<DriveApi.DriveContentsResult> mFolderCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(final DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(DEBUG_TAG,
                        "Error while trying to create new contents");
                mGoogleApiClient.disconnect();
                return;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    // write content to DriveContents
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        File file = new File(DATABASE_PATH);
                        input = new FileInputStream(file);

                        output = driveContents.getOutputStream();
                        // Copies in 8192-byte chunks, so a 20000-byte file is written as 8192,
                        // 8192 and 3616 bytes; read returns -1 at end of file, which ends the
                        // loop.
                        byte[] buffer = new byte[8192];
                        int bytesRead;

                        while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
                            output.write(buffer, 0, bytesRead);
                            output.flush();
                        }

                        output.close();
                        input.close();
                    } catch (IOException e) {
                        // After an IOException, the contents are discarded and no file is
                        // created.
                        android.util.Log.e(DEBUG_TAG, e.getMessage());
                        driveContents.discard(mGoogleApiClient);
                        mGoogleApiClient.disconnect();
                        return;
                    } finally {
                        // Closing again in finally covers the paths where an exception left a
                        // stream open; closeQuietly ignores a stream that was never opened and is
                        // still null.
                        closeQuietly(input);
                        closeQuietly(output);
                    }

                    // Metadata for the uploaded file: the fixed title backup.db, starred, created
                    // inside the folder held in mFolderDriveId.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("backup.db")
                            .setMimeType("text/plain")
                            .setStarred(true).build();

                    // create a file in selected folder
                    DriveFolder folder = mFolderDriveId.asDriveFolder();
                    // createFile takes the filled contents; its outcome goes to
                    // mFileInFolderCallback, which ends the chain.
                    folder.createFile(
                            mGoogleApiClient, changeSet, driveContents)
                            .setResultCallback(mFileInFolderCallback);
                }
            }.start();
        }
    };

    final private ResultCallback<DriveFolder.DriveFileResult> mFileInFolderCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(final DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(DEBUG_TAG,
                        "Error while trying to create the file");
            } else {
                Log.d(DEBUG_TAG, "Created a file: "
                        + result.getDriveFile().getDriveId());
            }
            // Disconnects after both success and failure, so every run that reaches file creation
            // releases the Drive client here.
            mGoogleApiClient.disconnect();
        }
    };

    @Override
    public void onConnectionSuspended(final int i) {
        Log.d(DEBUG_TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // No resolution of the ConnectionResult is attempted; the error message is only logged.
        Log.d(DEBUG_TAG,
                "onConnectionFailed: " + connectionResult.getErrorMessage());

        // Stops whichever client is current: the sign-in client before the first onConnected
        // and the Drive client after it.
        mGoogleApiClient.disconnect();
    }

    /**
     * Closes without throwing: null is ignored and an IOException from close is only logged, so a
     * call inside finally cannot replace an earlier exception or return.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.d(DEBUG_TAG, "close failed");
        }
    }
}
