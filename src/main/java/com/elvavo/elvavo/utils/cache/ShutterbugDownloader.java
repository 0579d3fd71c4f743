/*
 * Downloads one URL into a numbered temporary file in a shared cache directory and reports the
 * outcome to a single ShutterbugDownloaderListener. The task runs on the caller's thread through
 * startSync or is handed to ElvavoRunnable.submitAsync through startAsync. It checks the shared
 * cancellation flag and opens an HttpURLConnection. It then copies the body to disk in
 * processPayload, raising progress callbacks along the way, and finishes with exactly one success
 * or failure callback. The registered listener list is only stored here, for the listener to fan
 * results out. getImagePayLoad decodes the saved file on first use and keeps the Bitmap.
 */
package com.elvavo.elvavo.utils.cache;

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

import org.apache.http.client.methods.HttpGet;

/**
* Provides functionality for downloading and caching remote images
* such that multiple requests for the same image do not duplicate work.
*/
public class ShutterbugDownloader {
	
	/**
	 * Lazily resolved by getsCacheDirectory and shared by every instance; temporary files from all
	 * downloads land here.
	 */
	private static File sCacheDirectory;
	
	/**
	 * Shared by all instances, so it is only incremented under the class lock in processPayload,
	 * giving names 0.tmp, 1.tmp and so on.
	 */
	private static int count = 0; // counter used to name the temporary file holding the downloaded payload.
	
	private volatile boolean isDiscardedTask = false;
	
	protected String DEBUG_TAG = "ShutterBugDownloader";
	
	/**
	 * The bitmap payload
	 */
	private Bitmap mBitmapPayload;
	
	/**
	 * Assigned as soon as processPayload starts, so it is non-null even after a failed or
	 * cancelled copy and may then hold a partial file.
	 */
	private File mDownloadedFile;
	
	private String mUrl;
	private ShutterbugDownloaderListener mListener;
	
	private DownloadRequest mDownloadRequest;
	/**
	 * Cancellation flag owned by the caller and may be null; true means stop, checked before
	 * connecting and after every read.
	 */
	private final AtomicBoolean mDeathMonitor;

	/**
	 * Accepts any listener type and drops duplicates by equals. The downloader never calls these
	 * itself; the listener reads them via getListeners.
	 */
	private List<Object> mRegisteredListeners = new ArrayList<Object>();
	
	public static File getsCacheDirectory() {
		// Re-resolves when the cached directory was deleted, for example by the static initializer
		// below, and creates it on demand.
		if(sCacheDirectory == null || sCacheDirectory.isDirectory() == false) {
			File directory = FileUtil.getDirectory(FileUtil.FileType.Cache);
        	File cacheDirectory = new File(directory,"ShutterbugDownloader");
        	if(!cacheDirectory.isDirectory()){
        		cacheDirectory.mkdirs();
        	}
        	sCacheDirectory = cacheDirectory;
		}
		return sCacheDirectory;
	}
	
	static {
		//At first launch we must clear old shutterbug cache directory
		File cacheDir = ShutterbugDownloader.getsCacheDirectory();
		// Runs at class load, before any download writes here, so files left by an earlier run are
		// cleared.
		if(cacheDir != null){
			FileUtil.deleteRecursively2(cacheDir);
		}
	}

	
	/**
	 * Downloads the bitmap from the specified url and caches it for 
	 * anyone else interested in the bitmap.
	 * @param url
	 * @param listener
	 */
	public ShutterbugDownloader(String url, ShutterbugDownloaderListener listener, DownloadRequest downloadRequest, AtomicBoolean deathMonitor) {
		mUrl = url;
		mListener = listener;
		mDownloadRequest = downloadRequest;
		mDeathMonitor = deathMonitor;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public List<Object> getListeners() {
		return mRegisteredListeners;
	}
	
	public void addListener(Object listener) {
		if (!mRegisteredListeners.contains(listener)) {
			mRegisteredListeners.add(listener);
		}
		
	}

    public void startSync() {
        mTask.run();
    }

    public void startAsync() {
        mTask.submitAsync();
    }
	
	private ElvavoRunnable mTask = new ElvavoRunnable() {
		/**
		 * Upon successful download, this task will callback on
		 * {@link ShutterbugDownloader.ShutterbugDownloaderListener#onDownloadSuccess(ShutterbugDownloader, DownloadRequest)}.
		 * Upon failure, this task will callback on
		 * {@link ShutterbugDownloader.ShutterbugDownloaderListener#onDownloadFailure(ShutterbugDownloader, DownloadRequest)}.  
		 */
		@Override
		public void run() {
			// Cancelled before any network work: report failure and skip the connection entirely.
			if (mDeathMonitor != null && mDeathMonitor.get()) {
				mListener.onDownloadFailure(ShutterbugDownloader.this, mDownloadRequest);
				return;
			}
			
			HttpGet httpGet = new HttpGet(mUrl);
			httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			// Despite its name, this flag ends up true when failure must be reported. It is
			// negated from processPayload's result, and it stays true when no input stream was
			// obtained.
			boolean success = true;
			URL url = null;
			int contentLength = -1;
			try {
				url = new URL(mUrl);
			} catch (MalformedURLException e1) {
				Log.e(DEBUG_TAG, "", e1);
				mListener.onDownloadFailure(ShutterbugDownloader.this, mDownloadRequest);
				return;
			}
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setInstanceFollowRedirects(true);
				// getContentLength gives -1 when the length is unknown, which turns off progress
				// callbacks in processPayload.
				contentLength = urlConnection.getContentLength();
				inputStream = urlConnection.getInputStream();
			} catch (IOException e) {
				// Only logged; inputStream stays null, so the finally block reports failure.
				Log.w(DEBUG_TAG, e.toString());
			} finally {
				if (inputStream != null) {
					success = !processPayload(inputStream, contentLength, mListener);
				}
				else {
					Log.e(DEBUG_TAG, "processPayload with inputStream NULL!!!");
				}
				
				if (success) {
					mListener.onDownloadFailure(ShutterbugDownloader.this, mDownloadRequest);
				} else {
					mListener.onDownloadSuccess(ShutterbugDownloader.this, mDownloadRequest);
				}
				
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {}
				}
			}
			
			
		}
	};
	
	/**
	 * Interface for the listener that will be notified when 
	 * this downloader has completed it's task
	 *
	 */
	public interface ShutterbugDownloaderListener {
		
		public void onDownloadProgressUpdate(ShutterbugDownloader downloader, DownloadRequest downloadRequest, int bytesDownloaded, int bytesTotal);
		
		public void onDownloadSuccess(ShutterbugDownloader downloader, DownloadRequest downloadRequest);
		
		public void onDownloadFailure(ShutterbugDownloader downloader, DownloadRequest downloadRequest);
		
	}
	
	private boolean processPayload(InputStream inputStream, int contentLength, ShutterbugDownloaderListener progressListener) {

		int fileIndex;
		// Locks on the class because the counter is static, so two downloaders never get the same
		// file name.
		synchronized (ShutterbugDownloader.class) { fileIndex = count++; }
		mDownloadedFile = new File (ShutterbugDownloader.getsCacheDirectory(), fileIndex + ".tmp");
		// Temporary files are removed when the process exits, not when the download finishes.
		mDownloadedFile.deleteOnExit();

		boolean success = true;
		
		OutputStream output = null;
		
		try {
			output = new BufferedOutputStream(new FileOutputStream(mDownloadedFile));
			// Copy the stream content into the temporary file.
			final byte[] bytes = new byte[1024];
			int len = 0;
			int totalReadLen = 0;
			// Progress fires on every 21st read once the countdown reaches zero. With full
			// 1024-byte chunks, the first update comes at 21504 bytes.
			int publishProgressCountDown = 20;
			while ((len = inputStream.read(bytes)) != -1) { 
				// Checked after each read and before writing, so a cancelled download never writes
				// the chunk it just read and returns false.
				if (mDeathMonitor != null && mDeathMonitor.get()) {
					Log.d(DEBUG_TAG, "task cancelled. Signalling failure");
					success = false;
					break;
				}
				
				if (contentLength > 0 && progressListener != null) {
					totalReadLen += len;
					if (publishProgressCountDown <= 0) {
						progressListener.onDownloadProgressUpdate(this, mDownloadRequest, totalReadLen, contentLength);
						publishProgressCountDown = 20;
					}
					else {
						publishProgressCountDown--;
					}
				}
				output.write(bytes, 0, len);	
			}
		} catch (IOException e) {
			success = false;
			Log.e(DEBUG_TAG, e);
			
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// A failed close may mean buffered bytes never reached the file, so the
					// download counts as failed.
					success = false;
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	public synchronized Bitmap getImagePayLoad() {
		if(isDiscardedTask) {
			throw new RuntimeException("downloader is discarded");
		}
		
		if (mDownloadedFile == null) {
			return null;
		}
		// The decoded Bitmap is reused for every caller. If decoding returned null, the next call
		// decodes again.
		if (mBitmapPayload != null) {
			return mBitmapPayload;
		} else {
			Bitmap tempBitmapPayload = ImageUtils.loadBitmap(mDownloadedFile.getAbsolutePath());
			mBitmapPayload = tempBitmapPayload;
			return mBitmapPayload;
		}
	}
	
	public synchronized File getFilePayLoad() {
		if(isDiscardedTask) {
			throw new RuntimeException("downloader is discarded");
		}
		return mDownloadedFile;
	}

}
