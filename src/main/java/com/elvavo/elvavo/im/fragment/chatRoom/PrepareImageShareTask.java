/*
 * Prepares an image chosen from a file or a media URI for sharing on a background thread and
 * reports the result to a listener on the UI thread. It loads a bitmap and makes a thumbnail, then
 * encodes the thumbnail as a JPEG string and frees its bitmap. A cache file is written unless the
 * share is ephemeral. onPrepareComplete receives the cache file and the encoded thumbnail string.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.elvavo.Log;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.filetransfer.TransferImageUtils;
import com.elvavo.elvavo.utils.ChatRoomUtil;

import java.io.File;

/**
 * This task is used for process an image from a file or media uri and output the file for sharing.
 */
public class PrepareImageShareTask extends AsyncTask<Void, Void, Boolean> {

    private static String TAG = PrepareImageShareTask.class.getSimpleName();
    private Context mContext;
    private EventListener mEventListener;

    private boolean isEphemeral;
    private Intent mData;
    private Uri mMediaUri;
    private File mFile;

    private Bitmap loadedBitmap = null;
    private Bitmap loadedBitmapThumbnail = null;
    private File cacheFile = null;
    private String mEncodedThumbnail;

    /**
     * Each constructor sets one source and leaves the other null.
     */
    public PrepareImageShareTask(Context context, Uri mediaUri, boolean ephemeral, EventListener listener) {
        mContext = context;
        mMediaUri = mediaUri;
        isEphemeral = ephemeral;
        mEventListener = listener;
    }

    public PrepareImageShareTask(Context context, File file, boolean ephemeral, EventListener listener) {
        mContext = context;
        mFile = file;
        isEphemeral = ephemeral;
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
        if (mContext != null) {
            if (mFile != null) {
                loadedBitmap = ChatRoomUtil.prepareBitmap(mFile);
            }

            // The URI, when present, is read after the file, and its result replaces the file's.
            if (mMediaUri != null) {
                loadedBitmap = ChatRoomUtil.prepareBitmap(mContext, mMediaUri);
            }

            if (loadedBitmap == null && mData != null) {
                loadedBitmap = ChatRoomUtil.prepareBitmap(mContext, mData);
            }

            if (loadedBitmap == null) {
                Log.e("Cannot Load Stored Image");
                successful = false;
            } else {
                Log.i(TAG, "loadedBitmap size=" + loadedBitmap.getWidth() + "*" + loadedBitmap.getHeight());
            }

            if (successful) {
                loadedBitmapThumbnail = ChatRoomUtil.prepareImageThumbnail(loadedBitmap, isEphemeral);
                if (loadedBitmapThumbnail == null) {
                    Log.e("Error on Create Thumbnail");
                    successful = false;
                } else {
                    Log.i(TAG, "loadedBitmapThumbnail size=" + loadedBitmapThumbnail.getWidth() + "*" + loadedBitmapThumbnail.getHeight());
                    // Encoded at JPEG quality 100 before the thumbnail bitmap is recycled; this
                    // string is what the listener gets as the thumbnail.
                    mEncodedThumbnail = TransferImageUtils.encodeBitmapToBytes(loadedBitmapThumbnail, Bitmap.CompressFormat.JPEG, 100);
                    loadedBitmapThumbnail.recycle();
                    // Nulled after recycling, so the bitmap argument passed to onPrepareComplete
                    // is null.
                    loadedBitmapThumbnail = null;
                }
            }

            // Only non-ephemeral shares need a cache file, and for them a null file counts as a
            // failure just as an exception does.
            if (successful && !isEphemeral) {
                try {
                    cacheFile = ElvavoConnectImpl.getInstance().getFileManager().saveCacheImage(loadedBitmap, 450);
                } catch (Exception e) {
                    Log.e(TAG, "Error on Create cache file", e);
                    successful = false;
                }

                if (cacheFile == null) {
                    Log.e(TAG, "Null cache file!");
                    successful = false;
                }
            }

            // The full bitmap is no longer needed once the thumbnail has been encoded and the
            // cache file written.
            if (loadedBitmap != null) {
                try {
                    loadedBitmap.recycle();
                    loadedBitmap = null;
                } catch (Exception e) {
                    Log.e(TAG, "", e);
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
                mEventListener.onPrepareComplete(mContext, cacheFile, loadedBitmapThumbnail, isEphemeral, mEncodedThumbnail);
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

        void onPrepareComplete(Context context, File cacheFile, Bitmap thumbnail, boolean ephemeral, String encodedThumbnail);

        void onPrepareFailure(Context context);
    }
}
