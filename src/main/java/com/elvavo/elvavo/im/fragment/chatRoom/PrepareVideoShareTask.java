/*
 * Builds upload info for a shared video given by URI on a background thread, with compression
 * always requested. onPreExecute notifies the listener, and doInBackground fetches the listener's
 * compression callback and calls ChatRoomUtil.prepareVideoInfo. onPostExecute reports the outcome
 * through the listener, using the upload info field that doInBackground filled.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.elvavo.Log;
import com.elvavo.elvavo.camera.VideoCompressionTask;
import com.elvavo.elvavo.utils.ChatRoomUtil;

public class PrepareVideoShareTask extends AsyncTask<Void, Void, Boolean> {

    private static String TAG = PrepareVideoShareTask.class.getSimpleName();

    private Context mContext;
    private Uri mMediaUri;
    private Intent mData;
    /**
     * Written on the worker thread and read by onPostExecute on the UI thread.
     */
    private ChatRoomUtil.UploadVideoInfo mUploadVideoInfo;

    private EventListener mEventListener;

    /**
     * Unlike the other callbacks, getVideoCompressionCallback is invoked on the worker thread, so
     * implementations run off the UI thread.
     */
    public interface EventListener {
        void onPrepareStart(Context context);

        void onPrepareComplete(Context context, ChatRoomUtil.UploadVideoInfo uploadVideoInfo);

        void onPrepareFailure(Context context);

        VideoCompressionTask.VideoCompressionCallback getVideoCompressionCallback();
    }

    public PrepareVideoShareTask(Context context, Uri mediaUri, EventListener listener) {
        mContext = context;
        mMediaUri = mediaUri;
        mEventListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mEventListener != null) {
            mEventListener.onPrepareStart(mContext);
        }
    }

    /**
     * result starts true and is cleared only when a context is present and no upload info could be
     * prepared.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = true;

        if (mContext != null) {
            VideoCompressionTask.VideoCompressionCallback videoCompressionCallback = null;
            if (mEventListener != null) {
                videoCompressionCallback = mEventListener.getVideoCompressionCallback();
            }

            if (mMediaUri != null) {
                // The compress flag is fixed to true here, unlike the camera task, which takes it
                // from its caller.
                mUploadVideoInfo = ChatRoomUtil.prepareVideoInfo(mContext, mMediaUri, true, videoCompressionCallback);
            }

            if (mUploadVideoInfo == null && mData != null) {
                mUploadVideoInfo = ChatRoomUtil.prepareVideoInfo(mContext, mData, true, videoCompressionCallback);
            }

            // A null URI also ends here, because nothing was prepared.
            if (mUploadVideoInfo == null) {
                result = false;
                Log.e("Cannot Load Stored Video");
            } else {
                Log.i(TAG, "Loaded Video Duration:" + mUploadVideoInfo.getDuration());
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mEventListener != null) {
            if (result) {
                mEventListener.onPrepareComplete(mContext, mUploadVideoInfo);
            } else {
                mEventListener.onPrepareFailure(mContext);
            }
        }
    }
}
