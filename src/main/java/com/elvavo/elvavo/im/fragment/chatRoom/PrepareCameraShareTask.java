/*
 * Turns a photo taken with the camera into a shareable image on a background thread and reports
 * the outcome to a listener on the UI thread. The full bitmap comes from the expected output file,
 * or from the returned intent when the file yields nothing. A thumbnail is then made, a local copy
 * saved and, unless the share is ephemeral, a cache file written. The full bitmap is recycled
 * before returning, while the thumbnail and cache file stay in fields for onPrepareComplete; a
 * failed step leads to onPrepareFailure instead.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.elvavo.Log;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.elvavo.utils.ChatRoomUtil;

import java.io.File;

/**
 * This task is used for process the image from camera and output the file for sharing.
 */
public class PrepareCameraShareTask extends AsyncTask<Void, Void, Boolean> {
    private static String TAG = PrepareCameraShareTask.class.getSimpleName();
    private Context mContext;
    private EventListener mEventListener;

    private boolean mEphemeral;
    private Intent mData;
    private File mExpectedFileLocation = null;

    //result
    private File storedImage = null;
    private Bitmap loadedBitmap = null;
    private Bitmap loadedBitmapThumbnail = null;
    private File cacheFile = null;

    /**
     * The intent may be null; it is used only when the expected file gives no bitmap.
     */
    public PrepareCameraShareTask(Context context, File expectedFileLocation, @Nullable Intent data, boolean ephemeral, EventListener listener) {
        mContext = context;
        mExpectedFileLocation = expectedFileLocation;
        mData = data;
        mEphemeral = ephemeral;
        mEventListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mEventListener != null) {
            mEventListener.onPrepareStart(mContext);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean successful = true;

        // With a null context nothing is loaded and the task still returns true, so the listener
        // gets null results.
        if (mContext != null) {
            /**
             * Handle the result of taking photo by camera
             * Save the photo
             * Rescale the photo for sending
             */
            if (mExpectedFileLocation != null) {
                loadedBitmap = ChatRoomUtil.prepareBitmap(mExpectedFileLocation);
            }

            // The camera intent data is tried only when the file gave no bitmap.
            if (loadedBitmap == null && mData != null) {
                loadedBitmap = ChatRoomUtil.prepareBitmap(mContext, mData);
            }

            if (loadedBitmap == null) {
                Log.e("Cannot Load Stored Image");
                successful = false;
            } else {
                Log.i(TAG, "loadedBitmap:" + loadedBitmap.getWidth() + " " + loadedBitmap.getHeight());
            }

            if (successful) {
                // The thumbnail is made from the full bitmap before that bitmap is recycled below,
                // and the ephemeral flag is passed on to the helper.
                loadedBitmapThumbnail = ChatRoomUtil.prepareImageThumbnail(loadedBitmap, mEphemeral);
                if (loadedBitmapThumbnail == null) {
                    Log.e("Error on Create Thumbnail");
                    successful = false;
                } else {
                    Log.i(TAG, "loadedBitmapThumbnail:" + loadedBitmapThumbnail.getWidth() + " " + loadedBitmapThumbnail.getHeight());
                }
            }

            if (successful && mContext != null) {
                ChatRoomUtil.saveLocalCopy(mContext, loadedBitmap);
            }

            // Ephemeral shares skip the cache file, so cacheFile stays null for them.
            if (successful && !mEphemeral) {
                try {
                    // An exception here marks the task as failed; the local copy saved above
                    // remains.
                    cacheFile = ElvavoConnectImpl.getInstance().getFileManager().saveCacheImage(loadedBitmap, 450);
                } catch (Exception e) {
                    Log.e("Error on Create cache file", e);
                    successful = false;
                }
            }

            // Recycled here because only the thumbnail and the cache file are needed after this
            // point; errors from recycle are ignored.
            if (loadedBitmap != null) {
                try {
                    loadedBitmap.recycle();
                    loadedBitmap = null;
                } catch (Exception e) {
                    //ignore
                }
            }

            if (storedImage != null && storedImage.exists() && storedImage.isFile()) {
                Log.e(TAG, "Delete the unused image - " + storedImage.getPath());
                if (!storedImage.delete()) {
                    Log.e("storedImage cannot be deleted!");
                }

                if (mContext != null) {
                    //Scan files coz this is an auto-saved photo
                    //Prevent the file/media does not exist crash.
                    try {
                        mContext.getContentResolver().delete(Uri.fromFile(storedImage), null, null);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "No delete in content provider becasue can't find the path");
                    }
                    MediaScannerConnection.scanFile(mContext, new String[]{storedImage.getAbsolutePath()}, null, null);
                }
            }
        }

        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        super.onPostExecute(successful);

        if (null != mEventListener) {
            if (successful) {
                mEventListener.onPrepareComplete(mContext, cacheFile, loadedBitmapThumbnail, mEphemeral);
            } else {
                mEventListener.onPrepareFailure(mContext);
            }
        }
    }

    /**
     * onPrepareStart is called before loading, then one of onPrepareComplete or onPrepareFailure,
     * all on the UI thread.
     */
    public interface EventListener {
        void onPrepareStart(Context context);

        void onPrepareComplete(Context context, File cacheFile, Bitmap thumbnail, boolean ephemeral);

        void onPrepareFailure(Context context);
    }
}
