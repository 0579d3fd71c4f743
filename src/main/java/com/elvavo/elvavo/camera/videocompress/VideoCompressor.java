/*
 * Shrinks large video files by reading their frame size and rotation, scaling the frame to a
 * configured maximum side, picking a bit rate from a saved preference and handing the work to
 * VideoTranscoder. One shared instance keeps the latest transcoder, so cancel() and listeners
 * added later reach the job in progress, and the concurrent listener map keyed by id is handed to
 * each new transcoder. compress() waits for the transcoder's boolean result and returns a copy of
 * the output, or the original file when transcoding reports failure or the copy fails, deleting
 * the cache temp file in each of those branches.
 */
package com.elvavo.elvavo.camera.videocompress;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoCompressor {

    private static final String TAG = "VideoCompressor";

    private static VideoCompressor instance = null;
    private VideoTranscoder transcoder;
    private Map<String, VideoCompressListener> listeners = null;

    public VideoCompressor() {
        listeners = new ConcurrentHashMap<>();
    }

    public static VideoCompressor getInstance() {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    public boolean shouldCompress(File file, String mimeType) {
        // Only video MIME types of at least 5 MiB (5,242,880 bytes) qualify; a 4 MB clip or any
        // image returns false.
        return (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/") && file.length() >= 5 * 1024 * 1024);
    }

    public void addListener(String id, VideoCompressListener listener) {
        // The id replaces any earlier listener with the same id, and the map is pushed to an
        // existing transcoder so it starts receiving events.
        listeners.put(id, listener);

        if (transcoder != null)
            transcoder.setListeners(listeners);
    }

    public void removeListener(String id) {
        listeners.remove(id);
    }

    public void cancel() {
        if (transcoder != null)
            transcoder.cancel();
    }

    public File compress(String rid, File videoFile) {
        String originalPath = videoFile.getAbsolutePath();

        // The retriever is released in finally so its resources are freed even when reading a key
        // fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int originalWidth;
        int originalHeight;
        int rotation;
        try {
            retriever.setDataSource(originalPath);
            originalWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            originalHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.warn(TAG, "Cannot release the retriever", e);
            }
        }

        Log.debug(TAG, "Original File:" + videoFile.getAbsolutePath());
        Log.debug(TAG, "Original Size:" + videoFile.length());
        Log.debug(TAG, "Original Resolution:" + originalWidth + " x " + originalHeight);
        Log.debug(TAG, "Original Rotation:" + rotation);

        int compressedWidth = originalWidth;
        int compressedHeight = originalHeight;
        int bitRate = BitRate.getDefault();

        ChatRoomUtil.UploadConfig config = ChatRoomUtil.getUploadConfig();

        // scale down so that the longer side fits the configured maximum
        if (config.getVideoLargeDim() > 0 && (compressedWidth > config.getVideoLargeDim() || compressedHeight > config.getVideoLargeDim())) {
            // The longer side becomes the maximum and the other keeps the aspect ratio: 1920x1080
            // with a maximum of 1280 gives 1280x720, and 1080x1920 gives 720x1280. Width and
            // height are the stored frame size; rotation is passed on separately.
            if (compressedWidth > compressedHeight) {
                int maxResolution = config.getVideoLargeDim();
                compressedHeight = Math.round((float) maxResolution / compressedWidth * compressedHeight);
                compressedWidth = maxResolution;
            } else {
                int maxResolution = config.getVideoLargeDim();
                compressedWidth = Math.round((float) maxResolution / compressedHeight * compressedWidth);
                compressedHeight = maxResolution;
            }
        }

        // get user persisted bitrate settings
        try {
            // A missing or unknown preference falls back to MEDIUM through parse, and any other
            // failure leaves the default rate in place.
            String bitRateSettings = PrefStore.getString("pref_store_video_compression_rate", BitRate.MEDIUM.toString());
            bitRate = BitRate.getBitRate(BitRate.parse(bitRateSettings));
            Log.debug(TAG, "persisted bitrate: " + bitRate);
        } catch (Exception e) {
            Log.error(TAG, "Error getting bitrate: " + e);
        }

        File compressedTempFile = VideoCameraHelper.getCacheVideoFile();

        Log.debug(TAG, "Compress using MediaCodec");
        transcoder = new VideoTranscoder(rid, compressedWidth, compressedHeight, rotation, bitRate, videoFile.getAbsolutePath(), compressedTempFile.getAbsolutePath());
        transcoder.setListeners(listeners);
        boolean isCompressSuccess = transcoder.compress();

        Log.debug(TAG, "isCompressSuccess: " + isCompressSuccess);

        if (isCompressSuccess) {

            Log.debug(TAG, "Compressed File:" + compressedTempFile.getPath());
            Log.debug(TAG, "Compressed Size:" + compressedTempFile.length());
            Log.debug(TAG, "Compressed Resolution:" + compressedWidth + " x " + compressedHeight);

            File compressedFile = VideoCameraHelper.getVideoFile();

            // The output is copied from the cache file to a separate video file; if copying fails
            // the temp file is removed and the caller gets the uncompressed original.
            try {
                FileUtil.copyFile(compressedTempFile, compressedFile, true);
            } catch (IOException e) {
                Log.error(TAG, "Error copy file: " + e);
                if (!compressedTempFile.delete())
                    Log.error(TAG, "failed to delete compressedTempFile");
                return videoFile;
            }

            if (!compressedTempFile.delete())
                Log.error(TAG, "failed to delete compressedTempFile");

            return compressedFile;
        } else {
            if (!compressedTempFile.delete())
                Log.error(TAG, "failed to delete compressedTempFile");

            return videoFile;
        }
    }

    public interface VideoCompressListener {
        void onCompressStarted(String id);
        void onCompressProgress(String id, int progress);
        void onCompressError(String id, String msg);
        void onCompressFinished(String id);
    }
}
