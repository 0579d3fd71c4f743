/*
 * Downloads the most recently modified Drive file titled backup.db into BackedupDB.DB_PATH. It
 * then starts BackupService with RestoreFromSdCard so that FromDbOnSDCardRestoreStrategy imports
 * the file. The work runs as a chain of callbacks: execute connects a sign-in client, and the
 * first onConnected replaces it with a Drive client. The second onConnected queries Drive, the
 * query callback opens the newest match, and mContentsOpenedCallback copies it out.
 * mGoogleApiClient, connectionCounter and connectionRetried are shared across these steps, and
 * both clients report to the same callbacks.
 */
package com.elvavo.elvavo.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FromDbOnGoogleDriveRestoreStrategy implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, BackupStrategy
{
	private static final String DEBUG_TAG = FromDbOnGoogleDriveRestoreStrategy.class.getSimpleName();

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Counts successful connections across both clients: 1 is the sign-in client and 2 is the
	 * Drive client. Any later connection does nothing.
	 */
	private int connectionCounter = 0;
	/**
	 * Allows one reconnect attempt per client, and is reset on each successful connection.
	 */
	private boolean connectionRetried = false;

	public FromDbOnGoogleDriveRestoreStrategy()
	{
	}

	@Override
	public void execute()
	{
		Log.d(DEBUG_TAG, "execute()");

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

		mGoogleApiClient = new GoogleApiClient.Builder(ApplicationClass.getInstance())
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle arg0)
	{
		connectionCounter++;
		// Resetting the flag here gives the Drive client its own retry, even if the sign-in client
		// already used one.
		connectionRetried = false;
		if (connectionCounter == 1)
		{
			// signed-in
			Log.d(DEBUG_TAG, "Signed-in");
			connectToDrive();
		}
		if (connectionCounter == 2)
		{
			// connected to Drive
			Log.d(DEBUG_TAG, "Connected to Drive");
			downloadFileFromDrive();

		}

	}

	/**
	 * Acts only on a successful open, so a failed open ends the restore without starting the
	 * import.
	 */
	ResultCallback<DriveApi.DriveContentsResult> mContentsOpenedCallback = new ResultCallback<DriveApi.DriveContentsResult>()
	{
		@Override
		public void onResult(DriveApi.DriveContentsResult result)
		{
			Log.d(DEBUG_TAG, "ResultCallback.onResult()");

			if (result.getStatus().isSuccess())
			{
				DriveContents contents = result.getDriveContents();

				InputStream inputStream = contents.getInputStream();
				Log.d(DEBUG_TAG, "Write file from Google Drive to SD Card");
				OutputStream out = null;
				try
				{
					out = new FileOutputStream(BackedupDB.DB_PATH);

					byte buf[] = new byte[1024];
					int len;

					// read returns -1 at the end of the stream, which ends the copy. Each pass
					// writes only the len bytes just read.
					while ((len = inputStream.read(buf)) > 0)
						out.write(buf, 0, len);

					out.close();
					inputStream.close();

					Log.d(DEBUG_TAG, "Finished writing Google Drive file to SD Card");
					// This runs only after both streams are closed, so the import reads a complete
					// file. An exception during the copy skips it, and no import starts.
					initCopyToDB();
				}
				catch (Exception e)
				{
					Log.w(DEBUG_TAG, e.toString());
				}
				finally
				{
					closeQuietly(out);
					closeQuietly(inputStream);
				}
			}
		}
	};

	private void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (Exception e)
		{
			Log.w(DEBUG_TAG, e.toString());
		}
	}

	private void downloadFileFromDrive()
	{
		Log.d(DEBUG_TAG, "downloadFileFromDrive()");

		final String fileName = "backup.db";
		// Sorting by modification date, newest first, makes buffer.get(0) the latest backup when
		// several files share the title.
		Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName))
				.setSortOrder(new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build()).build();
		Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(
				new ResultCallback<DriveApi.MetadataBufferResult>()
				{
					@Override
					public void onResult(DriveApi.MetadataBufferResult metadataBufferResult)
					{
						if (!metadataBufferResult.getStatus().isSuccess())
						{
							Log.w(DEBUG_TAG, "Query failed: " + metadataBufferResult.getStatus());
							return;
						}
						MetadataBuffer buffer = metadataBufferResult.getMetadataBuffer();
						DriveId fileId;
						try
						{
							Log.d(DEBUG_TAG, "buffer.getCount(): " + buffer.getCount());
							if (buffer.getCount() == 0)
							{
								Log.w(DEBUG_TAG, "No backup file found");
								return;
							}
							Metadata metadata = buffer.get(0);
							// Only the DriveId is kept past the buffer release below.
							fileId = metadata.getDriveId();
						}
						finally
						{
							buffer.release();
						}

						DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, fileId);
						Log.d(DEBUG_TAG, "Open file");
						file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(
								mContentsOpenedCallback);
					}
				});
	}

	private void initCopyToDB()
	{
		Context context = ApplicationClass.getInstance();
		Intent intent = new Intent(context, BackupService.class);
		intent.putExtra("backupTypeKey", BackupType.RestoreFromSdCard);
		context.startService(intent);
	}

	private void connectToDrive()
	{
		// The new client replaces the sign-in client in mGoogleApiClient and registers the same
		// callbacks, so its connection arrives as the second onConnected.
		mGoogleApiClient = new GoogleApiClient.Builder(ApplicationClass.getInstance()).addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		Log.d(DEBUG_TAG, "connect client");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d(DEBUG_TAG, "onConnectionSuspended(...)");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.d(DEBUG_TAG, "onConnectionFailed: " + result.getErrorMessage());
		// A second failure on the same client is only logged, and the restore stays stopped.
		if (!connectionRetried)
		{
			connectionRetried = true;
			// Retry the connection
			mGoogleApiClient.connect();
		}
	}
}
