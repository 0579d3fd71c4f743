/*
 * Downloads one URL over HttpURLConnection into a uniquely named temp file under a shared cache
 * directory, then reports the outcome to a single ShutterbugDownloaderListener. The work runs
 * inside downloadTask: start runs it on the calling thread, and startAsync hands it to
 * submitAsync. saveStream copies the body and emits throttled progress events. A shared
 * AtomicBoolean can cancel the work before connecting or between buffer reads, and the downloader
 * reports that as a failure. After success, getFile and getBitmap expose the result, with the
 * bitmap decoded once on first request.
 */
package com.elvavo.elvavo.utils.media.downloader;

import android.graphics.Bitmap;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.utils.ElvavoRunnable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShutterbugDownloader {

	private String url;
	private ShutterbugDownloaderListener listener;
	private DownloadRequest request;
	private Bitmap bitmap;

	private File tempFile;

	/**
	 * Resolved on demand by getCacheDir and re-created if the directory disappears.
	 */
	private static File cacheDir;

	private static int count = 0; // added to the temporary file names, so concurrent downloads never share one

	static {
		// Runs once when the class loads, deleting whatever is already in the cache directory
		// before any download writes there.
		File dir = getCacheDir();
		if (dir != null)
			FileUtil.deleteRecursively2(dir);
	}

	private volatile boolean discarded = false;
	protected String logTag = "ShutterBugDownloader";

	/**
	 * Rebuilds and creates the path whenever the stored File is null or no longer a directory, so
	 * a deleted cache folder is restored on the next call.
	 */
	public static File getCacheDir() {

		if (cacheDir == null || cacheDir.isDirectory() == false) {
			File dir = FileUtil.getDirectory(FileUtil.FileType.Cache);
			File fDir = new File(dir, "ShutterbugDownloader");
			if (!fDir.isDirectory()) {
				fDir.mkdirs();
			}
			cacheDir = fDir;
		}
		return cacheDir;
	}

	public static interface ShutterbugDownloaderListener {

		/**
		 * When download of the file has completed successfully.
		 * 
		 * @param item
		 *            The ShutterbugDownloader making the download.
		 * @param request
		 *            The request that was downloaded.
		 */
		public void onDownloadSuccess(ShutterbugDownloader item, DownloadRequest request);

        /**
         * When a file is being downloaded, these values marks its progress.
         *
         * @param item
         *         The ShutterbugDownloader making the download.
         * @param request
         *          The request being downloaded.
         * @param count
         *          The number of bytes that have been downloaded so far.
         * @param total
         *          The total number of bytes that are being downloaded.
         */
		public void onDownloadProgress(ShutterbugDownloader item, DownloadRequest request, int count, int total);

		/**
		 * Indication of failure
		 * @param item
		 * @param request
		 */
		public void onDownloadFailure(ShutterbugDownloader item, DownloadRequest request);
	}

	/**
	 * Caller-supplied objects, with duplicates skipped by equals; the manager empties this list
	 * when the download ends.
	 */
	private List<Object> listeners = new ArrayList<Object>();

	public String getUrl() {
		return url;
	}

	/**
	 * May be null, in which case the download cannot be cancelled; it is checked before connecting
	 * and after each read.
	 */
	private final AtomicBoolean cancelled;

	public ShutterbugDownloader(String url, ShutterbugDownloaderListener listener, DownloadRequest request, AtomicBoolean cancelled) {
		this.url = url;
		this.listener = listener;
		this.request = request;
		this.cancelled = cancelled;
	}

	public List<Object> getListeners() {
		return listeners;
	}

	public void addListener(Object listener) {
		if (listeners.contains(listener) == false)
			listeners.add(listener);
	}

	private ElvavoRunnable downloadTask = new ElvavoRunnable() {

		@Override
		public void run() {
			// A task that is already cancelled reports failure without opening a connection.
			if (cancelled != null && cancelled.get()) {
				listener.onDownloadFailure(ShutterbugDownloader.this, request);
				return;
			}
			
			URL imageUrl;
			HttpURLConnection urlConnection = null;

			boolean downloadFailed = true;
			boolean connected = false;

			InputStream inputStream = null;
			int length;

			try {
				imageUrl = new URL(url);
			} catch (MalformedURLException e) {
				Log.error(logTag, "", e);
				listener.onDownloadFailure(ShutterbugDownloader.this, request);
				return;
			}

			// If anything here throws, the catch returns, but the finally still runs with
			// connected false, so the failure is reported and the connection closed exactly once.
			try {
				urlConnection = (HttpURLConnection) imageUrl.openConnection();
				urlConnection.setConnectTimeout(10 * 1000);
				urlConnection.setReadTimeout(10 * 1000);
				urlConnection.setInstanceFollowRedirects(true);
				length = urlConnection.getContentLength();
				inputStream = urlConnection.getInputStream();
				connected = true;
			} catch (IOException e) {
				Log.warn(logTag, e.toString());
				return;
			} finally {
				// the connection could not be set up
				if (!connected) {
					Log.error(logTag, "processPayload with inputStream NULL!!!");
					listener.onDownloadFailure(ShutterbugDownloader.this, request);
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}

			// saveStream returns true only when the whole body was written and the file closed
			// without error.
			if (inputStream != null) {
				downloadFailed = !saveStream(inputStream, length, listener);
			} else {
				Log.error(logTag, "processPayload with inputStream NULL!!!");
			}

			if (downloadFailed) {
				listener.onDownloadFailure(ShutterbugDownloader.this, request);
			} else {
				listener.onDownloadSuccess(ShutterbugDownloader.this, request);
			}

			// Cleanup comes after the listener callback, so listeners run while the connection is
			// still open.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					// NOP
				}
			}
		}
	};

	public void start() {
		downloadTask.run();
	}

	public void startAsync() {
		downloadTask.submitAsync();
	}

	/**
	 * Copies the stream in reads of up to 1024 bytes. Progress fires only when the content length
	 * is positive and a listener exists. The step counter starts at 20 and fires on the 21st read,
	 * then every 21 reads after that: about 21 KB apart when each read fills the buffer.
	 */
	private boolean saveStream(InputStream inputStream, int total, ShutterbugDownloaderListener listener) {

		int fileIndex;
		// A class-wide lock, so that concurrent downloaders draw distinct indices.
		synchronized (ShutterbugDownloader.class) { fileIndex = count++; }
		tempFile = new File(getCacheDir(), System.currentTimeMillis() + "-" + fileIndex + ".tmp");
		tempFile.deleteOnExit();

		OutputStream outputStream = null;

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		int progressCount = 0;
		int progressStep = 20;
		boolean downloadFailed = true;

		try {

			outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
			while ((len = inputStream.read(buffer)) != -1) {

				// Returning here still runs the finally block, so the output file is closed.
				if (cancelled != null && cancelled.get()) {
					Log.debug(logTag, "task cancelled. Signalling failure");
					return false;
				}

				if (total > 0 && listener != null) {
					progressCount += len;
					if (progressStep <= 0) {
						listener.onDownloadProgress(ShutterbugDownloader.this, request, progressCount, total);
						progressStep = 20;
					} else {
						progressStep--;
					}
				}
				outputStream.write(buffer, 0, len);
			}
			downloadFailed = false;

		} catch (IOException e) {
			Log.error(logTag, e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// A failed close marks the download as failed even if every read succeeded.
					downloadFailed = true;
					e.printStackTrace();
				}
			}

		}
		return !downloadFailed;
	}

	/**
	 * Decodes the temp file on the first call and caches the bitmap; returns null if no file has
	 * been created yet. Synchronized so two threads cannot decode it twice.
	 */
	public synchronized Bitmap getBitmap() {
		if (discarded) {
			throw new RuntimeException("downloader is discarded");
		}

		if (tempFile == null) {
			return null;
		}

		if (bitmap != null) { // load only once
			return bitmap;
		}

		bitmap = ImageUtils.loadBitmap(tempFile.getAbsolutePath());

		return bitmap;
	}

	public synchronized File getFile() {
		if (discarded) {
			throw new RuntimeException("downloader is discarded");
		}

		return tempFile;
	}
}
