/*
 * Handles uncaught exceptions app-wide as a single shared instance: it drops a repeat of the same
 * thread-and-exception pair, releases the cameras and closes the disk media cache, and in
 * debuggable builds writes an hprof heap dump when an OutOfMemoryError lies in the cause chain.
 * Older dumps are pruned before writing, and each exception that is not dropped is finally passed
 * to the handler that was set on the constructing thread.
 */
package com.elvavo.elvavo.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;

import com.elvavo.Log;
import com.elvavo.elvavo.camera.CameraActivity;
import com.elvavo.elvavo.camera.ElvavoMeCameraActivity;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.cache.MediaCache;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

public class ElvavoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String DEBUG_TAG = "ElvavoUncaughtExceptionHandler";
	private Thread.UncaughtExceptionHandler defaultAndroidUncaughtExceptionHandler;
	private WeakReference<Context> mContextRef;
	private boolean isDebuggable = false;
	/**
	 * XOR of thread and exception hash codes from the last handled call; zero until the first
	 * exception.
	 */
	int prevUnCaughtHash = 0;
	
	private static ElvavoUncaughtExceptionHandler mElvavoUncaughtExceptionHandler = null;
	
	private ElvavoUncaughtExceptionHandler(Context context, boolean isDebuggable) {
		// Captured once, so the handler in place when the singleton is first built receives every
		// delegated exception at the end of uncaughtException.
		defaultAndroidUncaughtExceptionHandler = Thread
				.currentThread().getUncaughtExceptionHandler();
		mContextRef = new WeakReference<Context>(context);
		this.isDebuggable = isDebuggable;
	}

	/**
	 * On later calls only the context is replaced; the isDebuggable argument is ignored once an
	 * instance exists.
	 */
	public static ElvavoUncaughtExceptionHandler getElvavoUncaughtExceptionHandler(Context context, boolean isDebuggable) {
		ElvavoUncaughtExceptionHandler exHandler;
		if (mElvavoUncaughtExceptionHandler != null ){
			mElvavoUncaughtExceptionHandler.mContextRef = new WeakReference<Context>(context);
			exHandler = mElvavoUncaughtExceptionHandler;
		} else {
			exHandler = mElvavoUncaughtExceptionHandler = new ElvavoUncaughtExceptionHandler(context, isDebuggable);
		}
		return exHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		int currentunCaughtHash = thread.hashCode() ^ exception.hashCode();
		
		// A call whose hash matches the previous one returns here without logging, cleanup or
		// delegation.
		if (currentunCaughtHash != prevUnCaughtHash){
		   prevUnCaughtHash = currentunCaughtHash;
		} else {
		   return;
		}

		Log.e(DEBUG_TAG, "Got an uncaught exception: ", exception);	
		
		ElvavoMeCameraActivity.emergencyCameraRelease();
		CameraActivity.emergencyCameraRelease();
		
		MediaCache.getSharedMediaCache().closeDiskCache();
		
		Throwable ex = getOutOfMemoryThrowable(exception);
		
		Context mContext = mContextRef.get();
		
		// The dump needs a live context, a debuggable instance and an exact OutOfMemoryError class
		// at the top or somewhere in the cause chain.
		if (mContext != null && isDebuggable && ex != null && ex.getClass().equals(OutOfMemoryError.class)) {
			File mCacheDir;
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
				mCacheDir = new File(mContext.getExternalCacheDir(), "UncaughtExceptionHandler");
			else
				mCacheDir = new File(mContext.getCacheDir(), "UncaughtExceptionHandler");
			if (!mCacheDir.exists())
				mCacheDir.mkdirs();
			try {
				File[] currentCacheFiles = mCacheDir.listFiles();
				File oldestEntry = null;
				if (null != currentCacheFiles) {
					int noOfCurrentLogFiles = 0;
					// Counts .hprof files while tracking the oldest by lastModified; when the
					// count reaches three, the oldest tracked file is deleted, so three existing
					// dumps leave two before the new one is written.
					for (int i = 0; i < currentCacheFiles.length; i++) {
						File f = currentCacheFiles[i];
						int x = f.getPath().lastIndexOf(".hprof");
						if (x >= 0) {
							noOfCurrentLogFiles = noOfCurrentLogFiles + 1;
							if (oldestEntry == null) {
								oldestEntry = f;
							} else if (oldestEntry.lastModified() >= f.lastModified()) {
								oldestEntry = f;
							}
	
							if (noOfCurrentLogFiles >= 3) {
								FileUtil.deleteFile(oldestEntry);
								oldestEntry = null;
							}
						}
					}
				}
				// The name holds only hour and minute, so 14:05 gives dump1405.hprof and a second
				// dump in that minute reuses the name.
				String fileName = String.format("dump%1$tH%1$tM.hprof",
						new Date());
				File saveLocation = new File(mCacheDir, fileName);
				Log.e(DEBUG_TAG, "hprof dumped to: " + saveLocation.getPath());
				Log.e(DEBUG_TAG, "Runtime Max Memory: " + String.valueOf(Runtime.getRuntime().maxMemory()));
				Log.e(DEBUG_TAG, "Runtime Available Memory: " + String.valueOf(Runtime.getRuntime().totalMemory()));
				Log.e(DEBUG_TAG, "Runtime Free Memory: " + String.valueOf(Runtime.getRuntime().freeMemory()));
				Log.e(DEBUG_TAG, "Native Heap Allocated: " + String.valueOf(Debug.getNativeHeapAllocatedSize()));
				Log.e(DEBUG_TAG, "Native Heap Free: " + String.valueOf(Debug.getNativeHeapFreeSize()));
				Log.e(DEBUG_TAG, "Native Heap Size: " + String.valueOf(Debug.getNativeHeapSize()));
				Log.e(DEBUG_TAG, "Device Memory Class: " + String.valueOf(((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()));
				// Anything thrown while dumping is caught here, so the delegation below still
				// runs.
				Debug.dumpHprofData(saveLocation.getAbsolutePath());
			} catch (Throwable t) {
				Log.e(DEBUG_TAG, "Heap dump failed: ", t);
			}
		}
		defaultAndroidUncaughtExceptionHandler.uncaughtException(thread, exception);
	}

	/**
	 * Returns the throwable itself when its class is exactly OutOfMemoryError, else the first
	 * cause in the chain with exactly that class, else null; subclasses never match because equals
	 * is used.
	 */
	private Throwable getOutOfMemoryThrowable(Throwable exception) {
		assert(exception != null);
		Log.i(DEBUG_TAG,"Finding Root Cause ...");
		if (!exception.getClass().equals(OutOfMemoryError.class)) {
			// Find any actual out-of-memory exception
			while (exception != null) {
				if (exception.getCause() != null) {
					exception = exception.getCause();
					if (exception.getClass().equals(OutOfMemoryError.class)) {
						Log.i(DEBUG_TAG,"Root Cause is OutOfMemoryError");
						return exception;
					}
				} else
					return null;
			}
		}
		
		return exception;
	}
}
