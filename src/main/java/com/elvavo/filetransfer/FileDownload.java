package com.elvavo.filetransfer;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.core.R;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownload
{
	private static final String TAG = FileDownload.class.getSimpleName();

	private FileDownload()
	{
	}

	/**
	 * Codes are negative and follow declaration order: MalformedUrlExceptionError is -1 and
	 * UnknownError is -4. Reordering the constants changes the codes; appending new ones does not.
	 */
	public enum DownloadError {
		MalformedUrlExceptionError,
		IoExceptionError,
		UriSyntaxError,
		UnknownError,
		UserCanceled,
		DownloadInProgress,
		;

		private final int mErrorCode;

		DownloadError() {
			this.mErrorCode = -(this.ordinal() + 1);
		}

		public int getCode() {
			return mErrorCode;
		}

		public static DownloadError fromCode(int code) {
			DownloadError[] values = DownloadError.values();
			// -4 gives index 3, which is UnknownError. Non-negative codes such as 200 give a
			// negative index and return null.
			int index = -(code + 1);

			return index >= 0 && index < values.length ? values[index] : null;
		}
	}

	/**
	 * Download file asynchronously from URI
	 *
	 * @param uri
	 * @param filePath
	 * @param listener
	 * @param cancelFlag
	 * @return Future
	 */
	public static Future<?> download(final URI uri, final String filePath, final ProgressListener listener, final AtomicBoolean cancelFlag)
	{
		return ElvavoServiceExecutor.submitIO(new Runnable()
		{
			@Override
			public void run()
			{
				downloadUri(uri, filePath, listener, cancelFlag);
			}
		});
	}

	/**
	 * Download file asynchronously from MUMS server
	 *
	 * @param path
	 * @param filePath
	 * @param listener
	 */
	public static Future<?> download(final String path, final String filePath, final ProgressListener listener)
	{
		return download(path, filePath, listener, null, -1);
	}

	/**
	 * Download file asynchronously from MUMS FS URI
	 *
	 * @param path      Relative path of the file under MFS
	 * @param filePath  Full path of the file which to save in local file system
	 * @param listener  See {@link ProgressListener}
	 * @param headers   HTTP header to be included in request
	 * @param connectMode  Connection mode, currently ignored
	 * @return Future
	 */
	public static Future<?> download(final String path, final String filePath, final ProgressListener listener, final Map<String, String> headers, final int connectMode)
	{
		return ElvavoServiceExecutor.submitIO(new Runnable()
		{
			@Override
			public void run()
			{
				Download(path, filePath, listener, headers, connectMode);
			}
		});
	}

	/**
	 * Download file synchronously from MUMS FS URI (Need to wrap it with another thread control)
	 *
	 * @param path      Relative path of the file under MFS
	 * @param filePath  Full path of the file which to save in local file system
	 * @param listener  See {@link ProgressListener}
	 * @param headers   HTTP header to be included in request
	 * @param connectMode  Connection mode, currently ignored
	 * @return True if downloaded
	 */
	public static boolean Download(final String path, final String filePath, final ProgressListener listener, final Map<String, String> headers, final int connectMode)
	{
		// Tries the FS allocations in order, removing each one as it is used. Only when the list
		// is empty does it use the default host, which is always the final attempt.
		List<MUMSInstanceAllocation> list = ElvavoDatabase.System.getAllocations(MUMSInstanceAllocation.Type.FS);
		AtomicBoolean cancelFlag = new AtomicBoolean();
		boolean isSuccess = false;

		do {
			boolean usingDefaultHost = list.isEmpty();
			String url = buildUrl(usingDefaultHost ? null : list.remove(0), path);

			URI uri;
			try {
				uri = new URI(url);
			}
			catch (URISyntaxException e) {
				Log.error(TAG, "Failed to create URI", e);

				// In a do-while, continue jumps to the !isSuccess test. isSuccess is still false
				// here, so the next allocation is tried.
				if (usingDefaultHost) {
					listener.onError(DownloadError.UriSyntaxError.getCode(), null);
					return false;
				}
				// Keep going if it is not last instance
				else continue;
			}

			// Errors from non-final attempts are held back, so the caller sees at most one error,
			// unless the user cancels.
			MfsProgressListener mfsListener = new MfsProgressListener(listener, usingDefaultHost);

			isSuccess = downloadToFile(uri, filePath, mfsListener, headers, cancelFlag);
			File file = new File(filePath);

			// Remove incomplete download from local file system
			if (!isSuccess && file.isFile() && file.delete()) {
				Log.error(TAG, "Failed to download, remove local tmp file");
			}

			if (usingDefaultHost) {
				return isSuccess;
			}
			// If operation cancelled by user clearly
			else if (mfsListener.userCanceled) {
				return isSuccess;
			}
		} while (!isSuccess);

		return isSuccess;
	}

	/**
	 * Download file synchronously from MFS URI
	 *
	 * @param uri        URI of the file on MFS
	 * @param filePath   Full path of the file which to save in local file system
	 * @param listener   See {@link ProgressListener}
	 * @param cancelFlag Set to true to stop download
	 * @return True if downloaded
	 */
	public static boolean downloadUri(URI uri, String filePath, ProgressListener listener, final AtomicBoolean cancelFlag)
	{
		return downloadToFile(uri, filePath, listener, null, cancelFlag);
	}

	/**
	 * Download file synchronously from MUMS FS URI
	 *
	 * @param uri        URI of the file on MFS
	 * @param filePath   Full path of the file which to save in local file system
	 * @param listener   See {@link ProgressListener}
	 * @param headers    HTTP header to be included in request
	 * @param cancelFlag Set to true to stop download
	 * @return True if downloaded
	 */
	public static boolean downloadToFile(URI uri, final String filePath, final ProgressListener listener,
			Map<String, String> headers, final AtomicBoolean cancelFlag)
	{
		Log.debug(TAG, "Request to download: " + uri);

		File localFile = new File(filePath);
		File parentFile = localFile.getParentFile();

		// A missing parent directory is created first. If that fails, it is reported as an IO
		// error with the local path.
		if (!parentFile.exists() && !parentFile.mkdirs()) {
			listener.onError(DownloadError.IoExceptionError.getCode(), filePath);
			return false;
		}

		URL url;

		try {
			url = new URL(uri.toString());
		}
		catch (MalformedURLException e) {
			Log.error(TAG, "Invalid url: " + uri, e);

			listener.onError(DownloadError.MalformedUrlExceptionError.getCode(), filePath);
			return false;
		}

		try {
			ElvavoHttpUrlConnectionBuilder builder = new ElvavoHttpUrlConnectionBuilder(url, "GET")
					.setConnectTimeout(30000);

			if (headers != null) {
				builder.addHeaders(headers);
			}

			builder.build().download(filePath, new ElvavoHttpUrlConnection.ProgressListener()
			{
				boolean started = false;

				@Override
				public int getUpdateIntervalMillis()
				{
					return 500;
				}

				@Override
				public boolean onProgress(long progress, long total)
				{
					// onStarted fires once, on the first progress callback, with the total the
					// connection reports.
					if (!started) {
						started = true;
						listener.onStarted(filePath, total);
					}

					listener.onProgress(progress);
					// Returning false asks the connection to stop. The resulting error is reported
					// as UserCanceled if the flag is set by then.
					return !cancelFlag.get();
				}
			});

			// Success is reported as onFailed with status 200, the URI and the local path.
			listener.onFailed(200, uri.toASCIIString(), filePath);
			return true;
		}
		catch (IOException ex) {
			Log.error(TAG, "Failed to download file", ex);

			int code = DownloadError.IoExceptionError.getCode();

			if (cancelFlag.get()) {
				code = DownloadError.UserCanceled.getCode();
			}

			listener.onError(code, filePath);
			return false;
		}
	}

	public static String buildUrl(MUMSInstanceAllocation allocation, String path) {
		URI base = URI.create(ElvavoServiceExecutor.getContext().getString(R.string.file_server_base_url));
		String host = base.getHost();
		String port = String.valueOf(base.getPort());
		String protocol = base.getScheme();

		if (allocation != null) {
			host = allocation.getHost();
			port = allocation.getPort();
			protocol = allocation.getProtocol();
		}

		return protocol + "://" + host + ":" + port + path;
	}

	private static class MfsProgressListener implements ProgressListener {
		private final ProgressListener delegate;
		private final boolean lastInstance;
		private boolean userCanceled = false;

		MfsProgressListener(ProgressListener delegate, boolean lastInstance) {
			this.delegate = delegate;
			this.lastInstance = lastInstance;
		}

		@Override
		public void onProgress(long progress) {
			if (delegate != null) {
				delegate.onProgress(progress);
			}
		}

		@Override
		public void onStarted(String filePath, long filesize) {
			if (delegate != null) {
				delegate.onStarted(filePath, filesize);
			}
		}

		@Override
		public void onFailed(int statusCode, String downloadUrl, String savePath) {
			if (delegate != null) {
				delegate.onFailed(statusCode, downloadUrl, savePath);
			}
		}

		@Override
		public void onError(int errCode, String filepath) {
			// Once a cancel is seen, the flag stays set. Download reads it to stop retrying.
			if (DownloadError.UserCanceled.getCode() == errCode) {
				userCanceled = true;
			}

			//report error only if it is the last instance
			if ((lastInstance || userCanceled) && delegate != null) {
				delegate.onError(errCode, filepath);
			}
		}
	}
}
