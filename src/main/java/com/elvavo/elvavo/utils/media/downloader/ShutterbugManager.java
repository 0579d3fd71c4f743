/*
 * A process-wide singleton that merges downloads by URL: concurrent requests for the same URL
 * share one ShutterbugDownloader, whose listener list collects every caller. The manager is that
 * downloader's listener, so on completion it removes the URL from the in-flight map. It then
 * dispatches to each stored listener by interface type: image listeners receive a decoded bitmap
 * and file listeners the temp file. URLs whose successful download left no file are recorded in
 * failedUrls and refused immediately afterwards.
 */
package com.elvavo.elvavo.utils.media.downloader;

import android.graphics.Bitmap;

import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShutterbugManager implements ShutterbugDownloader.ShutterbugDownloaderListener {
	private static final String TAG = "ShutterbugManager";
	private static volatile ShutterbugManager instance;

	/**
	 * Grows for the lifetime of the singleton; this class never removes entries.
	 */
	private List<String> failedUrls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * In-flight downloaders keyed by URL; every access goes through lock.
	 */
	private Map<String, ShutterbugDownloader> downloaders = Maps.newHashMap();
	private final Object lock = new Object();

	private ShutterbugManager() {
	}

	/**
	 * Double-checked locking; instance is volatile, so no thread sees a partly constructed
	 * manager.
	 */
	public static ShutterbugManager getInstance() {
		if (instance == null) {
			synchronized (ShutterbugManager.class) {
				if (instance == null) {
					instance = new ShutterbugManager();
				}
			}
		}

		return instance;
	}

	public static interface ShutterbugManagerImageListener {
		public void onImageDownloaded(ShutterbugManager instance, Bitmap bitmap, String imageThumbnail);

		public void onImageFailed(ShutterbugManager instance, String imageThumbnail);
	}

	public static interface ShutterbugManagerFileListener {
		public void onFileDownloaded(ShutterbugManager instance, File file, String imageThumbnail);

		public void onFileFailed(ShutterbugManager instance, String imageThumbnail);

        /**
         * When a file is being downloaded, these values marks its progress.
         *
         * @param manager
         *         The ShutterbugManager making the download.
         * @param imageIdentifier
         *          The identifier used to identify the image.
         * @param count
         *          The number of bytes that have been downloaded so far.
         * @param total
         *          The total number of bytes that are being downloaded.
         */
		public void onFileProgress(ShutterbugManager manager, String imageIdentifier, int count, int total);
	}

	/**
	 * Always takes the asynchronous path of download; results arrive only through the listener.
	 */
	public void downloadFile(String urlString, ShutterbugManagerFileListener listener, final AtomicBoolean cancelled) {
		download(urlString, listener, true, cancelled);
	}

	private void download(final String urlString, final ShutterbugManagerFileListener listener, boolean async,
	                      final AtomicBoolean cancelled) {
		Log.debug(TAG, "ShutterbugManagerFileListener downloading " + urlString);
		// A null listener ends the call silently; a null URL, or one that failed before, reports
		// failure to the listener.
		if (urlString == null || failedUrls.contains(urlString) || listener == null) {
			if (listener != null) {
				// we know this is dud .. bail
				Log.debug(TAG, "Invalid url / Url cached in failedUrl pool . Cancelling asyncDownload" + urlString);
				notifyFailure(listener, urlString);
			}
			return;
		} else if (cancelled != null && cancelled.get()) {
			Log.debug(TAG, "task cancelled. Signalling failure");
			listener.onFileFailed(this, urlString);
			return;
		}

		DownloadRequest req = new DownloadRequest(urlString, listener);
		final AtomicBoolean dlCompleted = new AtomicBoolean(false);
		final AtomicBoolean dlSucceeded = new AtomicBoolean(false);
		ShutterbugDownloader dl;
		boolean createdNew = false;

		// Lookup and insertion happen under one lock, so only the first caller for a URL creates a
		// downloader; later callers attach to it and share its cancelled flag.
		synchronized (lock) {
			dl = downloaders.get(urlString);

			if (dl == null) {
				dl = new ShutterbugDownloader(urlString, this, req, cancelled);
				downloaders.put(urlString, dl);
				createdNew = true;
			}

			// A synchronous caller joining an existing download attaches a latch-like listener
			// instead of its own. It then polls that listener below and reports to its real
			// listener itself.
			if (!async && !createdNew) {
				// synchronous request, but another downloader is currently in progress. Set up a
				// callback to be done when it finishes & block until then
				final long currThreadId = Thread.currentThread().getId();
				dl.addListener(new ShutterbugManagerFileListener() {
					@Override
					public void onFileDownloaded(ShutterbugManager instance, File file, String imageThumbnail) {
						dlSucceeded.set(true);
						dlCompleted.set(true);
					}

					@Override
					public void onFileFailed(ShutterbugManager instance, String imageThumbnail) {
						dlSucceeded.set(false);
						dlCompleted.set(true);
					}

					@Override
					public void onFileProgress(ShutterbugManager manager, String imageIdentifier, int count, int total) {
					}
				});
			} else {
				dl.addListener(listener);
			}
		}

		// Only the creator starts the download; an asynchronous joiner just waits for the
		// callbacks sent to its attached listener.
		if (createdNew) {
			if (async) {
				dl.startAsync();
			} else {
				dl.start();
			}
		} else if (!async) {
			// wait until completion for sync requests.
			while (!dlCompleted.get()) {
				try {
					// Polls every 100 ms; an interrupt is logged and polling continues, so the
					// loop ends only when the download reports an outcome.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.error(TAG, e.getMessage(), e);
				}
			}
			if (dlSucceeded.get()) {
				listener.onFileDownloaded(this, dl.getFile(), dl.getUrl());
			} else {
				listener.onFileFailed(this, dl.getUrl());
			}

		}

	}

	/**
	 * The URL is removed from the map before listeners are notified, so a request arriving during
	 * dispatch starts a fresh downloader rather than joining this one.
	 */
	@Override
	public void onDownloadSuccess(ShutterbugDownloader downloader, DownloadRequest request) {
		synchronized (lock) {
			downloaders.remove(request.getUrl());
		}

		List<Object> listeners = downloader.getListeners();

		if (listeners.size() > 0) {
			// Each listener is removed after it is notified, which empties the list so no caller
			// is notified twice.
			for (Iterator<Object> iter = listeners.iterator(); iter.hasNext(); ) {
				Object listener = iter.next();
				notifyListener(downloader, listener, downloader.getUrl());
				iter.remove();
			}
		}

		// A success that left no file marks the URL as failed for later requests.
		if (downloader.getFile() == null) {
			failedUrls.add(request.getUrl());
		}
	}

	@Override
	public void onDownloadFailure(ShutterbugDownloader downloader, DownloadRequest request) {
		synchronized (lock) {
			downloaders.remove(request.getUrl());
		}

		List<Object> listeners = downloader.getListeners();

		for (Iterator<Object> iter = listeners.iterator(); iter.hasNext(); ) {
			Object listener = iter.next();
			notifyFailure(listener, request.getUrl());
			iter.remove();
		}
	}

	@Override
	public void onDownloadProgress(ShutterbugDownloader download, DownloadRequest request, int count, int total) {
		// Progress reaches file listeners only; image listeners get no progress events.
		for (Object listener : download.getListeners()) {
			if (listener instanceof ShutterbugManagerFileListener) {
				((ShutterbugManagerFileListener) listener).onFileProgress(this, request.getUrl(), count, total);
			}
		}
	}

	/**
	 * Objects implementing neither interface are ignored.
	 */
	private void notifyFailure(Object listener, String url) {
		if (listener instanceof ShutterbugManagerImageListener) {
			((ShutterbugManagerImageListener) listener).onImageFailed(this, url);
		} else if (listener instanceof ShutterbugManagerFileListener) {
			((ShutterbugManagerFileListener) listener).onFileFailed(this, url);
		}

	}

	private void notifyListener(ShutterbugDownloader download, Object listener, String url) {
		if (listener instanceof ShutterbugManagerImageListener) {
			// An image listener gets onImageFailed when the file cannot be decoded into a bitmap.
			Bitmap bm = download.getBitmap();
			if (bm != null) {
				((ShutterbugManagerImageListener) listener).onImageDownloaded(this, bm, url);
			} else {
				((ShutterbugManagerImageListener) listener).onImageFailed(this, url);
			}
		} else if (listener instanceof ShutterbugManagerFileListener) {
			((ShutterbugManagerFileListener) listener).onFileDownloaded(this, download.getFile(), url);
		}

	}
}
