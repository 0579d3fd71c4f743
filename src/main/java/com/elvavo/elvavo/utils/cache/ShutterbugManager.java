package com.elvavo.elvavo.utils.cache;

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

/**
* Provides functionality for executing and caching requests for 
* remote images such that multiple requests for the same image do not duplicate work.
*/
public class ShutterbugManager implements ShutterbugDownloader.ShutterbugDownloaderListener {
    
    private static final String DEBUG_TAG = ShutterbugManager.class.getSimpleName();
    
    private static volatile ShutterbugManager sImageManager;
    
    private List<String> mFailedUrls = Collections.synchronizedList(new ArrayList<String>());
    private Map<String, ShutterbugDownloader> mDownloaderMap = Maps.newHashMap();
    private final Object MAP_LOCK = new Object();
    
    private ShutterbugManager(){};
    
    /**
     * @return the singleton of imageManager
     */
    public static ShutterbugManager getSharedMediaManager() {
    	// The manager is created lazily on the first call and then returned on every later call.
    	if (sImageManager == null) {
    		synchronized (ShutterbugManager.class) {
    			if (sImageManager == null) {
    				sImageManager = new ShutterbugManager();
    			}
    		}
    	}
    	return sImageManager;
    }
    
    /**
     * This will download the image in the same thread of the caller.
     * @param url
     * @param listener - The listener will be notified when the image has 
     * been successfully retrieved or failed to be retrieved
     */
    public void syncDownload(String url, ShutterbugManagerFileListener listener, AtomicBoolean deathMonitor) {
        this.download(url, listener, false, deathMonitor);
    }
    
    /**
     * This will download the image in a separate thread from the caller.
     * @param url
     * @param listener - The listener will be notified when the image has 
     * been successfully retrieved or failed to be retrieved
     */
    public void asyncDownload(String url, ShutterbugManagerFileListener listener, AtomicBoolean deathMonitor) {
        this.download(url, listener, true, deathMonitor);
    }
    
    private void download(String url, final ShutterbugManagerFileListener listener, boolean isAsync, AtomicBoolean deathMonitor) {
    
    	Log.d(DEBUG_TAG, "ShutterbugManagerFileListener downloading " + url);
    	
        // A null listener returns with no callback. A null URL, or one recorded in mFailedUrls,
        // fails at once without starting a download.
        if(url == null || mFailedUrls.contains(url) || listener == null) {
        	if (listener != null) {
        		Log.d(DEBUG_TAG, "Invalid url / Url cached in failedUrl pool . Cancelling asyncDownload" + url);
        		doImageFailure(listener, url);
        	}
            return;
        }
        
        if (deathMonitor != null && deathMonitor.get()) {
        	Log.d(DEBUG_TAG, "task cancelled. Signalling failure");
			listener.onDownloadFailure(this, url);
			return;
        }
        
		DownloadRequest downloadRequest = new DownloadRequest(url, listener);
		boolean isNewRequest = false;
		final AtomicBoolean finished = new AtomicBoolean(false);
		final AtomicBoolean result = new AtomicBoolean(false);
		
		ShutterbugDownloader downloader;
		
		// The map holds one running downloader per URL. The first caller creates it, and that
		// caller's deathMonitor and downloadRequest govern the shared download. Later callers only
		// add listeners.
		synchronized (MAP_LOCK) {
			downloader = mDownloaderMap.get(url);
			if (downloader == null) {
				downloader = new ShutterbugDownloader(url, this, downloadRequest, deathMonitor);
				mDownloaderMap.put(url, downloader);
				isNewRequest = true;
			} 
			
			// Async callers and the creator are notified directly. A sync caller that joins a
			// running download registers a private listener that only records the outcome, so its
			// own listener is called later on its own thread.
			if (isAsync || isNewRequest) {
				downloader.addListener(listener);
			}
			else {
				final long threadId = Thread.currentThread().getId();
				downloader.addListener(new ShutterbugManagerFileListener() {
					@Override
					public void onDownloadProgressUpdate(ShutterbugManager imageManager, String url, int bytesDownloaded, int totalBytes) {
						// Do nothing. We want it to be downloaded fully
					}
					
					@Override
					public void onDownloadFailure(ShutterbugManager imageManager, String url) {
						result.set(false);
						finished.set(true);
					}
					
					@Override
					public void onDownloadSuccess(ShutterbugManager imageManager, File downloadedFile, String url) {
						result.set(true);
						finished.set(true);
					}
				});
			}
		}
		
		if (isNewRequest) {
            if (isAsync) {
                downloader.startAsync();
            } else {
                // The whole download runs on this thread, and every listener registered so far is
                // called before this returns.
                downloader.startSync();
            }
		}
		else if (!isAsync) {
			// This polls every 100 ms until the owning download reports back. It has no timeout of
			// its own, and an interrupt is logged while the waiting continues.
			while (!finished.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(DEBUG_TAG, e.getMessage(), e);
				}
			}
			
			if (result.get()) {
				listener.onDownloadSuccess(this, downloader.getFilePayLoad(), downloader.getUrl());
			}
			else {
				listener.onDownloadFailure(this, downloader.getUrl());;
			}
		}
    }

    /**
     * This will download the image in the same thread of the caller.
     * @param url
     * @param listener - The listener will be notified when the image has 
     * been successfully retrieved or failed to be retrieved
     */
    public void syncDownload(String url, ShutterbugManagerImageListener listener, AtomicBoolean deathMonitor) {
        this.download(url, listener, false, deathMonitor);
    }
    
    /**
     * This will download the image in a separate thread from the caller.
     * @param url
     * @param listener - The listener will be notified when the image has 
     * been successfully retrieved or failed to be retrieved
     */
    public void asyncDownload(String url, ShutterbugManagerImageListener listener, AtomicBoolean deathMonitor) {
        this.download(url, listener, true, deathMonitor);
    }
    
    private void download(String url, final ShutterbugManagerImageListener listener, boolean isAsync, AtomicBoolean deathMonitor) {
    	
        // The rules are the same as for file listeners: a null listener gets no callback, and a
        // null or failed URL fails immediately.
        if(url == null || mFailedUrls.contains(url) || listener == null) {
        	if (listener != null) {
        		doImageFailure(listener, url);
        	}
            return;
        }
        
        if (deathMonitor != null && deathMonitor.get()) {
        	Log.d(DEBUG_TAG, "task cancelled. Signalling failure");
			listener.onImageFailure(this, url);
			return;
        }
        
		DownloadRequest downloadRequest = new DownloadRequest(url, listener);
		boolean isNewRequest = false;
		final AtomicBoolean finished = new AtomicBoolean(false);
		final AtomicBoolean result = new AtomicBoolean(false);
		
		ShutterbugDownloader downloader;
		
		synchronized (MAP_LOCK) {
			downloader = mDownloaderMap.get(url);
			if (downloader == null) {
				downloader = new ShutterbugDownloader(url, this, downloadRequest, deathMonitor);
				mDownloaderMap.put(url, downloader);
				isNewRequest = true;
			} 
			
			if (isAsync || isNewRequest) {
				downloader.addListener(listener);
			}
			else {
				final long threadId = Thread.currentThread().getId();
				// This is registered as a file listener even on the image path, so it receives the
				// file outcome. The bitmap is then decoded below from the downloader's cached
				// payload.
				downloader.addListener(new ShutterbugManagerFileListener() {
					@Override
					public void onDownloadProgressUpdate(ShutterbugManager imageManager, String url, int bytesDownloaded, int totalBytes) {
						// Do nothing. We want it to be downloaded fully
					}
					
					@Override
					public void onDownloadFailure(ShutterbugManager imageManager, String url) {
						result.set(false);
						finished.set(true);
					}

					@Override
					public void onDownloadSuccess(ShutterbugManager imageManager, File downloadedFile, String url) {
						result.set(true);
						finished.set(true);
					} 
				});
			}
		}
		
		if (isNewRequest) {
            if (isAsync) {
                downloader.startAsync();
            } else {
                downloader.startSync();
            }
		}
		else if (!isAsync) {
			while (!finished.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
			
			boolean success = false;
			if (result.get()) {
				// The second getImagePayLoad call returns the cached Bitmap rather than decoding
				// again. A null decode is reported as a failure.
				Bitmap bm = downloader.getImagePayLoad();
				if (bm != null) {
					listener.onImageSuccess(this, downloader.getImagePayLoad(), downloader.getUrl());
					success = true;
				}
			}
			if (!success) {
				listener.onImageFailure(this, downloader.getUrl());;
			}
		}
    }

	@Override
	public void onDownloadSuccess(ShutterbugDownloader downloader,
			DownloadRequest downloadRequest) {
		// The entry is removed before notifying, so a request that arrives during the callbacks
		// starts a new download instead of joining one whose listener list is being emptied.
		synchronized (MAP_LOCK) {
			mDownloaderMap.remove(downloadRequest.getUrl());
		}
		
		List<Object> downloadListeners = downloader.getListeners();
		if (downloadListeners.size() > 0) {
			Iterator<Object> itr = downloadListeners.iterator();
			while (itr.hasNext()) {
				Object listener = itr.next();
				doImageSuccess(downloader, listener, downloader.getUrl());
				// Each listener is removed after its callback, so the list ends up empty and a
				// listener is never notified twice.
				itr.remove();
			}
		}
		
		//If downloaded payload is null, we still pass it to client but add it to failedUrl
		if (downloader.getFilePayLoad() == null) {
			// mFailedUrls is never cleared here, so every later request for this URL fails
			// immediately for the life of this manager.
			mFailedUrls.add(downloadRequest.getUrl());
		}
	}

	@Override
	public void onDownloadFailure(ShutterbugDownloader downloader,
			DownloadRequest downloadRequest) {
		synchronized (MAP_LOCK) {
			mDownloaderMap.remove(downloadRequest.getUrl());
		}
		
		List<Object> downloadListeners = downloader.getListeners();
		
		// Every listener receives the failure and is then removed, whether it waits for an image
		// or a file.
		Iterator<Object> itr = downloadListeners.iterator();
		while (itr.hasNext()) {
			doImageFailure(itr.next(), downloadRequest.getUrl());
			itr.remove();
		}
	}

	@Override
	public void onDownloadProgressUpdate(ShutterbugDownloader downloader,
			DownloadRequest downloadRequest, int bytesDownloaded, int bytesTotal) {

		List<Object> downloadListeners = downloader.getListeners();
		for (Object object : downloadListeners) {
			// Only file listeners receive progress, and image listeners hear nothing until the
			// download completes.
			if (object instanceof ShutterbugManagerFileListener) {
				((ShutterbugManagerFileListener)object).onDownloadProgressUpdate(this, downloadRequest.getUrl(), bytesDownloaded, bytesTotal);
			}
		}
	}
	
	private void doImageFailure(Object obj, String url) {
		if (obj instanceof ShutterbugManagerImageListener) {
			((ShutterbugManagerImageListener)obj).onImageFailure(this, url);
		}
		else if (obj instanceof ShutterbugManagerFileListener) {
			((ShutterbugManagerFileListener)obj).onDownloadFailure(this, url);
		}
	}
	
	private void doImageSuccess(ShutterbugDownloader downloader, Object obj, String url) {
		// Image listeners need a decodable bitmap, and a file that decodes to null is reported to
		// them as a failure. File listeners receive the file either way. Objects of neither
		// listener type are skipped without a callback.
		if (obj instanceof ShutterbugManagerImageListener) {
			Bitmap bitmap = downloader.getImagePayLoad();
			if (bitmap != null) {
				((ShutterbugManagerImageListener)obj).onImageSuccess(this, bitmap, url);
			}
			else {
				((ShutterbugManagerImageListener)obj).onImageFailure(this, url);
			}
		}
		else if (obj instanceof ShutterbugManagerFileListener) {
			((ShutterbugManagerFileListener)obj).onDownloadSuccess(this, downloader.getFilePayLoad(), url);
		}
	}
	
	
	/**
	 * Interface for the listener that will be notified when an 
	 * image request has completed.
	 *
	 */
	public interface ShutterbugManagerImageListener {
		
		/**
    	 * This will be called when a particular image has been downloaded.
    	 */
    	public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url);
    	
    	/**
    	 * This will be called when a particular image has been fail to be downloaded.
    	 */
    	public void onImageFailure(ShutterbugManager imageManager, String url);
	}
	
	/**
	 * Interface for the listener that will be notified when an 
	 * file request has completed.
	 *
	 */
	public interface ShutterbugManagerFileListener {
		
		/**
		 * This will be called when the download has been completed
		 * on ShutterBugDownloader
		 * 
		 * @param downloadedFile
		 */
		public void onDownloadSuccess(ShutterbugManager imageManager, File downloadedFile, String url);
		
		/**
		 * This will be called when the download has failed
		 * @param url
		 */
		public void onDownloadFailure(ShutterbugManager imageManager, String url);
		
		/**
		 * This will be called as the download progresses.
		 * @param bytesDownloaded
		 * @param bytesTotal
		 */
		public void onDownloadProgressUpdate(ShutterbugManager imageManager, String url, int bytesDownloaded, int bytesTotal);
	}
	
	
}
