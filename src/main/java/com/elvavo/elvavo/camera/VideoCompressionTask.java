package com.elvavo.elvavo.camera;

import android.os.AsyncTask;

import com.elvavo.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Stack;

import proguard.annotation.Keep;

/**
 * Runs the native conversion of the recorded samples into one mpeg4 file off the UI thread.
 */
public class VideoCompressionTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Whether a conversion is currently running
	 */
	private static volatile boolean isConverting = false;
	/**
	 * Debug tag variable
	 */
	private static final String DEBUG_TAG = VideoCompressionTask.class.getSimpleName();
	/**
	 * It will store recorded video data
	 */
	private Stack<RecordSample> mRecordCollection;
	/**
	 * Which file should be used to save compression result?
	 */
	private File mOutputFile;
	/**
	 * Video width that we should convert of
	 */
	private int mRequestedWidth;
	/**
	 * Video height that we should convert of
	 */
	private int mRequestedHeight;
	/**
	 * What is the clip length?
	 */
	private int mEstimatedRecordLength;
	
	/**
	 * The callback that will be triggered on certain events
	 */
	private static WeakReference<VideoCompressionCallback> callbackWeakRef;
	
	private int rotation;
	
	private boolean removeAudio;
	
	public static interface VideoCompressionCallback {
		/**
		 * It will be called on various compression process updates
		 * 
		 * @param completionPercentage - completion percentage
		 */
		void onCompressionProgressUpdate(final int completionPercentage);

		/**
		 * It will be called in case of error encountered
		 * 
		 * @param errorMessage - error message received from the compression
		 *            library
		 */
		void onCompressionError(final String errorMessage);

		/**
		 * It will be called on compression finished
		 */
		void onCompressionFinished();
	}	

	@Override
	protected Void doInBackground(Void... params) {
		// This flag is static, so it reflects a conversion in any instance. It is cleared after
		// the catch, so a thrown Exception also resets it.
		isConverting = true;
		try {
			NativeWrapper.convertVideo(mEstimatedRecordLength, mRecordCollection,
					mOutputFile.getAbsolutePath(), "mpeg4", new NativeWrapper.ConversionProgressListener() {
				@Override
				@Keep
				void progressUpdate(int completionPercentage) {
					VideoCompressionCallback callback = callbackWeakRef != null ? callbackWeakRef.get() : null;
					if(callback != null) {
						// This runs on the background thread, not the UI thread. Callbacks must
						// switch threads themselves before touching views.
						callback.onCompressionProgressUpdate(completionPercentage);
					}
					Log.d(DEBUG_TAG, "<FFMPEG> Current progress: " + completionPercentage);
				}
			}
			, mRequestedWidth, mRequestedHeight, false, rotation, removeAudio);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "", e);
			// After an error is reported, onPostExecute still calls onCompressionFinished.
			VideoCompressionCallback callback = callbackWeakRef != null ? callbackWeakRef.get() : null;
			if (callback != null) callback.onCompressionError(e.toString());
		}
		
		isConverting = false;
		
		return null;
	}
	@Override
	protected void onPostExecute(Void v) {
		// Runs on the UI thread after success or error, but not after cancel(), because AsyncTask
		// calls onCancelled instead.
		VideoCompressionCallback callback = callbackWeakRef != null ? callbackWeakRef.get() : null;
		if (callback != null) callback.onCompressionFinished();
	}
}
