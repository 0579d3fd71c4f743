/*
 * Turns an activity result into upload info for a chat-room video on a background thread, and
 * reports start, completion or failure to an optional listener. onPreExecute signals the start.
 * doInBackground passes the result to VideoCameraHelper.processActivityResult and hands the path,
 * thumbnail and duration it returns to ChatRoomUtil.prepareVideoInfo. It stores the upload info
 * and video source in fields, and onPostExecute reads them to choose the callback.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.elvavo.Log;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.camera.VideoCompressionTask;
import com.elvavo.elvavo.utils.ChatRoomUtil;

public class PrepareVideoCameraHelperShareTask extends AsyncTask<Void, Void, Boolean> {

    private static String TAG = PrepareVideoCameraHelperShareTask.class.getSimpleName();

    private Activity mActivity;
    private int mRequestCode;
    private int mResultCode;
    private Intent mData;
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute on the UI thread; it
     * stays null whenever preparation fails.
     */
    private ChatRoomUtil.UploadVideoInfo mUploadVideoInfo;
    /**
     * Stays 0 unless the helper returns a result; only onPrepareComplete receives it.
     */
    private int videoSource = 0;
    /**
     * Passed straight to prepareVideoInfo to choose whether the video is compressed.
     */
    private boolean mCompress;

    private EventListener mEventListener;

    /**
     * onPrepareStart, onPrepareComplete and onPrepareFailure run on the UI thread, but
     * getVideoCompressionCallback is called from doInBackground on the worker thread.
     */
    public interface EventListener {
        void onPrepareStart(Context context);

        void onPrepareComplete(Context context, ChatRoomUtil.UploadVideoInfo uploadVideoInfo, int videoSource);

        void onPrepareFailure(Context context);

        VideoCompressionTask.VideoCompressionCallback getVideoCompressionCallback();
    }

    /**
     * The activity serves both as the context for processActivityResult and as the context handed
     * to every callback.
     */
    public PrepareVideoCameraHelperShareTask(Activity activity, int requestCode, int resultCode, Intent data, boolean compress, EventListener listener) {
        mActivity = activity;
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mData = data;
        mEventListener = listener;
        mCompress = compress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mEventListener != null) {
            mEventListener.onPrepareStart(mActivity);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = true;

        // A null helper result skips preparation, so mUploadVideoInfo stays null and the task
        // reports failure.
        VideoCameraHelper.CameraHelperResult resultData = VideoCameraHelper.processActivityResult(mActivity, mRequestCode, mResultCode, mData);
        if (resultData != null) {
            VideoCompressionTask.VideoCompressionCallback videoCompressionCallback = null;
            if (mEventListener != null) {
                // With no listener, a null compression callback is passed on to prepareVideoInfo.
                videoCompressionCallback = mEventListener.getVideoCompressionCallback();
            }
            videoSource = resultData.getVideoSource();
            mUploadVideoInfo = ChatRoomUtil.prepareVideoInfo(mActivity, resultData.getVideoPath(), resultData.getVideoThumbnail(), resultData.getVideoDuration(), mCompress, videoCompressionCallback);
        }

        // This one check covers both a null helper result and a null return from prepareVideoInfo.
        if (mUploadVideoInfo == null) {
            result = false;
            Log.e("Cannot Load Stored Video");
        } else {
            Log.i(TAG, "Loaded Video Duration:" + mUploadVideoInfo.getDuration());
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mEventListener != null) {
            // result is true only when mUploadVideoInfo is non-null, so onPrepareComplete is not
            // handed null upload info.
            if (result) {
                mEventListener.onPrepareComplete(mActivity, mUploadVideoInfo, videoSource);
            } else {
                mEventListener.onPrepareFailure(mActivity);
            }
        }
    }
}
