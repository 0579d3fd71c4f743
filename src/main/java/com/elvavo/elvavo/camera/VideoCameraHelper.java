/*
 * Decides whether a video is recorded by the app's own CameraActivity or the system camera,
 * launches it after a free-storage check, and turns the returned result into a CameraHelperResult.
 * The result must come back through processActivityResult with the same request code (112 or 114)
 * that launchVideoRecorder used. An instance picks, at construction, the camcorder profile whose
 * frame area is nearest 640x480. Its getBest* methods then answer each recording setting from the
 * device profile first and from that camcorder profile otherwise. The static halfMinDimension and
 * halfMaxDimension fields are shared by all callers and rewritten by getBestRecordingVideoSize,
 * and the static helpers at the end total the sizes and durations of RecordSample stacks.
 */
package com.elvavo.elvavo.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.videocompress.RecordSample;
import com.elvavo.elvavo.utils.DeviceInfoUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.type.DeviceProfile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public final class VideoCameraHelper {

    private static final String logTag = "VideoCameraHelper";

    /**
     * Stored by ordinal under the preference "VIDEO_BLACKLIST" (0 default, 1 ignore profile, 2
     * force native, 3 force app camera), so reordering these constants changes what stored values
     * mean.
     */
    public enum VideoMode {
        MODE_DEFAULT,
        MODE_IGNORE_PROFILE,
        MODE_FORCE_NATIVE,
        MODE_FORCE_ELVAVO
    }

    private boolean forceFlag;
    /**
     * Loaded once in the constructor and may be null; when it is null, every getProvisioned*
     * method returns -1 and the camcorder profile decides.
     */
    private DeviceProfile deviceProfile;
    /**
     * Set by the constructor and read by every getBest* fallback, so it must be in place before
     * any of them is called.
     */
    private CamcorderProfile camcorderProfile;
    /**
     * Passed to CamcorderProfile.get, so each instance's profile search covers this one camera
     * only.
     */
    public int cameraId;
    /**
     * Static and shared by all instances; starts at 200 and 300, and is only overwritten when
     * getBestRecordingVideoSize has to search sizes instead of using provisioned ones.
     */
    public static int halfMinDimension = 200;
    public static int halfMaxDimension = 300;

    /**
     * Sides of a video thumbnail sent in a chat, as the share path sizes them.
     */
    public static final int THUMBNAIL_SMALLER_DIM = 150;
    public static final int THUMBNAIL_LARGER_DIM = 200;

    public static final String[] videoCodecNames =
            {
                    "H264",
                    "H263"
            };

    public static final String[] audioCodecNames =
            {
                    "AAC",
                    "HE_AAC",
            };

    /**
     * The pattern has one-second resolution, so two calls within the same second give the same
     * name. Locale.US keeps the digits ASCII whatever the device language is.
     */
    private static String createVideoFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "VID_" + timeStamp + ".mp4";
    }

    /**
     * Builds only a File object in the video directory; nothing is created on disk here.
     */
    public static File getVideoFile() {
        File mediaStorageDir = FileUtil.getDirectory(FileUtil.FileType.Video);
        return new File(mediaStorageDir, createVideoFileName());
    }

    public static File getCacheVideoFile() {
        File mediaStorageDir = FileUtil.getDirectory(FileUtil.FileType.Cache);
        return new File(mediaStorageDir, createVideoFileName());
    }

    /**
     * Chooses the camera through shouldUseElvavoCamera and checks free storage against a threshold
     * for that camera. It returns after a short toast when space is too low, so no activity is
     * started in that case.
     */
    public static void launchVideoRecorder(Context context, Fragment fragment) {

        Intent intent;
        int resultCode;
        long freeStorageSize = DeviceInfoUtil.getFreeStorageSize();

        if (shouldUseElvavoCamera()) {
            // The app camera needs a much larger fixed reserve than the system camera does.
            if (freeStorageSize < 210763776L) {
                Log.debug(logTag, "Not Enough free memory!!");
                Toast.makeText(context, R.string.CAMERA_LOW_SPACE,
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Log.debug(logTag, "Launch Acme Camera Activity");
                intent = new Intent(context,
                        CameraActivity.class);
                intent.setAction(CameraActivity.CameraActivityMode.ACTION_VIDEO_RECORD.toString());
                resultCode = 112;
            }
        } else {
            if (freeStorageSize < 1 * 1024 * 1024) {
                Log.debug(logTag, "Not Enough free memory!!");
                Toast.makeText(context, R.string.CAMERA_LOW_SPACE,
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Log.debug(logTag, "Launch Native Camera Activity");
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Requests the high-quality setting of the system capture intent.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                int sizeLimit = 200 * 1024 * 1024;
                // Caps the recording at 200 MiB, or at free space minus 1 MiB when less is free.
                // For example, 150 MiB free gives a 149 MiB limit and 500 MiB free gives 200 MiB.
                // The int cast is only reached when free space is at most 200 MiB, so it fits.
                if (freeStorageSize <= sizeLimit) {
                    sizeLimit = (int) freeStorageSize - 1 * 1024 * 1024;
                }
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
                resultCode = 114;
            }
        }

        // The request code tells the fragment's result handler which camera produced the result,
        // so it must match 112 or 114 there. Without a fragment the activity receives it.
        if (fragment != null) {
            fragment.startActivityForResult(intent, resultCode);
        } else {
            ((Activity) context).startActivityForResult(intent, resultCode);
        }
    }

    /**
     * Reads the video returned for request 112 (the app camera, source 1) or 114 (the system
     * camera, source 0). Returns null when the result holds no video file.
     */
    public static CameraHelperResult processActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // A cancelled capture, or a result with no data or no URI, yields null before any request
        // code is checked.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        String path;
        int videoSource;
        float duration;
        if (requestCode == 112) {
            // The app camera returns a URI whose path is used directly as a file path.
            path = data.getData().getPath();
            videoSource = 1;
            // The extra holds milliseconds; 4500 becomes 4.5 seconds, and a missing extra gives 0.
            duration = data.getLongExtra("VIDEO_RESULT_DURATION", 0L) / 1000f;
        } else if (requestCode == 114) {
            // The system camera's content URI has to be resolved to a file path first, and the
            // duration is then read from the file itself.
            path = PictureCameraHelper.getRealPathFromUri(context, data.getData());
            videoSource = 0;
            duration = readDurationSeconds(path);
        } else {
            return null;
        }
        // A null or missing path ends in null, so callers never get a result without a file.
        if (path == null || !new File(path).exists()) {
            Log.error(logTag, "No video file for request " + requestCode);
            return null;
        }
        // ThumbnailUtils returns null when it cannot decode a frame, so the thumbnail in the
        // result may be null.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        return new CameraHelperResult(path, thumbnail, duration, videoSource);
    }

    /**
     * Returns the length in seconds, or 0 when the path is null, the file cannot be read, or the
     * duration metadata is missing or not numeric.
     */
    private static float readDurationSeconds(String path) {
        if (path == null) {
            return 0f;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a millisecond string, so "90500" becomes 90.5. A
            // non-numeric value throws NumberFormatException, which the catch turns into 0.
            return millis == null ? 0f : Long.parseLong(millis) / 1000f;
        } catch (RuntimeException e) {
            Log.error(logTag, "Cannot read video duration", e);
            return 0f;
        } finally {
            // Release runs in finally so that the retriever's native resources are freed on the
            // error path too.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.warn(logTag, "Cannot release the retriever", e);
            }
        }
    }

    /**
     * A recorded video: its file, a thumbnail, its length in seconds and which camera made it.
     */
    public static class CameraHelperResult {
        private final String videoPath;
        private final Bitmap videoThumbnail;
        private final float videoDuration;
        private final int videoSource;

        public CameraHelperResult(String videoPath, Bitmap videoThumbnail, float videoDuration, int videoSource) {
            this.videoPath = videoPath;
            this.videoThumbnail = videoThumbnail;
            this.videoDuration = videoDuration;
            this.videoSource = videoSource;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public Bitmap getVideoThumbnail() {
            return videoThumbnail;
        }

        public float getVideoDuration() {
            return videoDuration;
        }

        public int getVideoSource() {
            return videoSource;
        }
    }

    /**
     * Uses the same storage threshold as the app camera in launchVideoRecorder, but starts the
     * activity without a request code, so no result comes back through processActivityResult.
     */
    public static void launchElvavoMeCamera(Context context) {
        if (DeviceInfoUtil.getFreeStorageSize() < 210763776L) {
            Log.debug(logTag, "Not Enough free memory!!");
            Toast.makeText(context, R.string.CAMERA_LOW_SPACE,
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            Log.debug(logTag, "launch ElvavoMeCameraActivity");
            Intent intent = new Intent(context,
                    ElvavoMeCameraActivity.class);
            context.startActivity(intent);
        }
    }

    public static boolean hasCamera(Context context) {
        // Check if device has camera or not
        PackageManager packageManager = context.getPackageManager();
        // A device with only a front camera still counts as having a camera.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            Log.debug(logTag, "Device has a camera");
            return true;
        } else {
            Log.debug(logTag, "Device DOES NOT have a camera");
            return false;
        }
    }

    /**
     * Returns true for the app camera and false for the system camera. Only the default mode
     * consults the device profile; both forced modes and MODE_IGNORE_PROFILE skip it.
     */
    private static boolean shouldUseElvavoCamera() {
        boolean useElvavoCamera = true;

        // Any stored value other than 2 or 3 keeps the app camera. Ordinal 1 and unknown values
        // fall through to the else branch without changing the result.
        int videoMode = PrefStore.getInt("VIDEO_BLACKLIST", VideoMode.MODE_DEFAULT.ordinal());

        if (videoMode == VideoMode.MODE_FORCE_ELVAVO.ordinal()) {
            Log.debug(logTag, "Force Acme Mode");
        } else if (videoMode == VideoMode.MODE_FORCE_NATIVE.ordinal()) {
            Log.debug(logTag, "Force Native Mode");
            useElvavoCamera = false;
        } else {
            if (videoMode == VideoMode.MODE_DEFAULT.ordinal()) {
                Log.debug(logTag, "Default Mode");
                useElvavoCamera = true;
                DeviceProfile deviceProfile = ElvavoDatabase.System.getDeviceProfile();
                if (deviceProfile != null) {
                    Log.debug(logTag, "Device Profile Available");
                } else {
                    Log.debug(logTag, "Device Profile NOT Available");
                }
                // The profile flag is inverted: useNativeCamera=true gives false, so the system
                // camera is launched. Without the key, the app camera stays chosen.
                if (deviceProfile != null && deviceProfile.hasKey("com.elvavo.device.android.video.useNativeCamera")) {
                    useElvavoCamera = !deviceProfile.getBoolean("com.elvavo.device.android.video.useNativeCamera");
                }
            }
        }
        return useElvavoCamera;
    }


    /**
     * Stores the camera, loads the device profile, and then tries five quality levels in a fixed
     * order, keeping the profile nearest 640x480 by frame area.
     */
    public VideoCameraHelper(boolean forceFlag, int cameraId) {
        this.forceFlag = forceFlag;
        this.cameraId = cameraId;
        deviceProfile = ElvavoDatabase.System.getDeviceProfile();

        // Picks the camcorder profile whose frame area is closest to 640x480
        CamcorderProfile maxProfile = null;
        CamcorderProfile profile;
        int targetQuality = 0;
        int quality = -1;
        int attempt = 0;
        // attempt counts 0 through 4 for the five qualities; attempt 5 hits the default branch,
        // which sets quality to -1 and ends the loop.
        while (true) {
            switch (attempt) {
                case 0:
                    quality = CamcorderProfile.QUALITY_CIF;
                    Log.debug(logTag, "Trying Camcorder Profile QUALITY_CIF");
                    break;

                case 1:
                    quality = CamcorderProfile.QUALITY_QVGA;
                    Log.debug(logTag, "Trying Camcorder Profile QUALITY_QVGA");
                    break;

                case 2:
                    quality = CamcorderProfile.QUALITY_LOW;
                    Log.debug(logTag, "Trying Camcorder Profile QUALITY_LOW");
                    break;

                case 3:
                    quality = CamcorderProfile.QUALITY_480P;
                    Log.debug(logTag, "Trying Camcorder Profile QUALITY_480P");
                    break;

                case 4:
                    quality = CamcorderProfile.QUALITY_HIGH;
                    Log.debug(logTag, "Trying Camcorder Profile QUALITY_HIGH");
                    break;

                default:
                    quality = -1;
                    break;

            }
            if (quality == -1)
                break;

            // A quality that is unsupported for this camera throws or returns null, and either way
            // it is skipped.
            try {
                profile = CamcorderProfile.get(cameraId, quality);
            } catch (Exception e) {
                profile = null;
                Log.debug(logTag, "Can't use " + quality);
            }

            if (profile != null) {
                // The frame area is compared to 307200. QVGA 320x240 is 230400 away, CIF 352x288
                // is 205824 away, and 480P 720x480 is 38400 away, so 480P wins when it is
                // available. The strict less-than keeps the earlier quality when two are tied.
                if (maxProfile == null ||
                        Math.abs(profile.videoFrameWidth * profile.videoFrameHeight - (640 * 480)) <
                                Math.abs(maxProfile.videoFrameWidth * maxProfile.videoFrameHeight - (640 * 480)))
                {
                    maxProfile = profile;
                    targetQuality = quality;
                }
            }

            attempt++;
        }
        Log.debug(logTag, "best profile " + targetQuality + " " + maxProfile.videoFrameWidth + "X" + maxProfile.videoFrameHeight);
        this.camcorderProfile = maxProfile;
    }

    /**
     * @return Output frame rate, for example, 30. May return -1 if not provisioned
     */
    private int getProvisionedFrameRate() {
        // -1 means no frame rate was provisioned, either because there is no device profile or
        // because the profile returned -1; getBestRecordingFrameRate then falls back to the
        // camcorder profile.
        int profileFrameRate = -1;

        if (deviceProfile != null) {
            profileFrameRate = deviceProfile.getInt("com.elvavo.device.android.video.framerate");
        }

        if (profileFrameRate == -1) {
            Log.debug(logTag, "Provisional Output frame rate not supplied");
        } else {
            Log.debug(logTag, "Provisioned Frame Rate: " + profileFrameRate);
        }
        return profileFrameRate;
    }

    /**
     * @return Recommended camera hardware orientation for this device
     */
    public int getProvisionedOrientation() {
        Log.debug(logTag, "getProvisionedOrientationSupported");
        // Returns the device profile's value unchanged, or -1 when there is no profile; unlike the
        // other provisioned getters it has no fallback.
        int profileOrientation = -1;

        if (deviceProfile != null) {
            profileOrientation = deviceProfile.getInt("com.elvavo.device.android.camera.orientation");
        }

        return profileOrientation;
    }

    /**
     * @return Provisioned camera hint support, 0 on Samsung devices when not provisioned
     */
    public int getProvisionedCameraHint() {
        Log.debug(logTag, "getProvisionedCameraHintSupported");
        int profileCameraHint = -1;

        if (deviceProfile != null) {
            profileCameraHint = deviceProfile.getInt("com.elvavo.device.android.video.supports_hint");
        }

        if (profileCameraHint == -1) {
            // The manufacturer comparison is case-sensitive and only applies when the profile left
            // -1; on other makers, -1 is returned.
            if ("samsung".equals(Build.MANUFACTURER)) {
                profileCameraHint = 0;
            }
        }

        return profileCameraHint;
    }

    /**
     * @return Recommended Output format from Provision like MPEG_4, could be -1
     */
    private int getProvisionedOutputFormat() {
        String format = null;
        int outputFormat = -1;

        if (deviceProfile != null) {
            // Upper-casing turns a provisioned name such as "mpeg_4" into the field name "MPEG_4"
            // before the reflection lookup below.
            format = deviceProfile.getString("com.elvavo.device.android.video.outputformat").toUpperCase(Locale.US);
        }

        if (format == null) {
            Log.debug(logTag, "Provisional Output format not supplied");
            return outputFormat;
        } else {
            Log.debug(logTag, "Provisioned Output Format: " + format);
        }

        // The name is looked up as a public static int constant of MediaRecorder.OutputFormat. An
        // unknown name throws, is logged, and leaves -1, so the caller falls back to the camcorder
        // profile.
        Class clazz = MediaRecorder.OutputFormat.class;
        try {
            Field field = clazz.getField(format);
            outputFormat = field.getInt(null);
        } catch (Exception e) {
            Log.error(logTag, "Invalid Output Format From Provision");
        }

        return outputFormat;
    }

    /**
     * @return Recommended Video Width from Provision, could be -1
     */
    private int getProvisionedVideoWidth() {
        int videoWidth = -1;

        if (deviceProfile != null) {
            videoWidth = deviceProfile.getInt("com.elvavo.device.android.video.width");
        }

        if (videoWidth == -1) {
            Log.debug(logTag, "Provisional video size width not supplied");
        } else {
            Log.debug(logTag, "Provisioned Video Width: " + videoWidth);
        }

        return videoWidth;
    }

    /**
     * @return Recommended Video Height from Provision, could be -1
     */
    private int getProvisionedVideoHeight() {
        int videoHeight = -1;

        if (deviceProfile != null) {
            videoHeight = deviceProfile.getInt("com.elvavo.device.android.video.height");
        }

        if (videoHeight == -1) {
            Log.debug(logTag, "Provisional video size height not supplied");
        } else {
            Log.debug(logTag, "Provisioned Video Height: " + videoHeight);
        }

        return videoHeight;
    }

    /**
     * @return Recommended Video Encoding Bit Rate from Provision, could be -1
     */
    private int getProvisionedVideoBitRate() {
        int videoBitrate = -1;

        if (deviceProfile != null) {
            videoBitrate = deviceProfile.getInt("com.elvavo.device.android.video.encoding.bitrate");
        }

        if (videoBitrate == -1) {
            Log.debug(logTag, "Provisional video encoding bit rate not supplied");
        } else {
            Log.debug(logTag, "Provisioned video encoding bit rate: " + videoBitrate);
        }

        return videoBitrate;
    }

    /**
     * @return Recommended Audio Encoding Bit Rate from Provision, could be -1
     */
    private int getProvisionedAudioBitRate() {
        int audioEncodingBitRate = -1;

        if (deviceProfile != null) {
            audioEncodingBitRate = deviceProfile.getInt("com.elvavo.device.android.video.audio.bitrate");
        }

        if (audioEncodingBitRate == -1) {
            Log.debug(logTag, "Provisional audio encoding bit rate not supplied");
        } else {
            Log.debug(logTag, "Provisioned audio encoding bit rate: " + audioEncodingBitRate);
        }

        return audioEncodingBitRate;
    }

    /**
     * @return Recommended Audio Sample Rate from Provision, could be -1
     */
    private int getProvisionedAudioSampleRate() {
        int audioSampleRate = -1;

        if (deviceProfile != null) {
            audioSampleRate = deviceProfile.getInt("com.elvavo.device.android.video.audio.samplerate");
        }

        if (audioSampleRate == -1) {
            Log.debug(logTag, "Provisional audio sample rate not supplied");
        } else {
            Log.debug(logTag, "Provisioned AudioSamplingRate: " + audioSampleRate);
        }
        return audioSampleRate;
    }

    /**
     * @return Recommended Video Encoder from Provision, could be -1
     */
    private int getProvisionedVideoEncoder() {
        int bestSupportedVideoEncoder = -1;
        String videoEncoder = null;
        if (deviceProfile != null) {
            videoEncoder = deviceProfile.getString("com.elvavo.device.android.video.encoder").toUpperCase(Locale.US);
        }

        // Unlike the audio encoder, an empty string counts as not provisioned here and returns -1
        // before any reflection.
        if (Strings.isNullOrEmpty(videoEncoder)) {
            Log.debug(logTag, "Provisional video encoder not supplied");
            return bestSupportedVideoEncoder;
        } else {
            Log.debug(logTag, "Provisioned Video Encoder: " + videoEncoder);
        }
        // try convert this string to integer value by reflection
        Class clazz = MediaRecorder.VideoEncoder.class;
        try {
            Field field = clazz.getField(videoEncoder);
            bestSupportedVideoEncoder = field.getInt(null);
        } catch (Exception e) {
            Log.error(logTag, "Invalid Video Encoder From Provision");
        }
        return bestSupportedVideoEncoder;
    }

    /**
     * @return Recommended Audio encoder from Provision, could be -1
     */
    private int getProvisionedAudioEncoder() {
        int bestSupportedAudioEncoder = -1;
        String audioEncoder = null;
        if (deviceProfile != null) {
            audioEncoder = deviceProfile.getString("com.elvavo.device.android.video.audio.encoder").toUpperCase(Locale.US);
        }

        // Only null is rejected here; an empty name reaches getField, fails, and still ends as -1
        // through the catch.
        if (audioEncoder == null) {
            Log.debug(logTag, "Provisional audio encoder not supplied");
            return bestSupportedAudioEncoder;
        } else {
            Log.debug(logTag, "Provisioned Audio Encoder: " + audioEncoder);
        }

        // try convert this string to integer value by reflection
        Class clazz = MediaRecorder.AudioEncoder.class;
        try {
            Field field = clazz.getField(audioEncoder);
            bestSupportedAudioEncoder = field.getInt(null);
        } catch (Exception e) {
            Log.debug(logTag, "Invalid audio Encoder From Provision");
        }
        return bestSupportedAudioEncoder;
    }

    /**
     * @return Audio Encoding Bit Rate, provisioned or from the camcorder profile
     */
    public int getBestAudioBitRate() {
        Log.debug(logTag, "getBestAudioEncodingBitRate");

        // Every getBest* method follows the same rule: a provisioned value other than -1 wins,
        // otherwise the matching field of the camcorder profile chosen in the constructor is used.
        int audioBitRate = getProvisionedAudioBitRate();

        // Try to get the best encoding bit rate from camcorder profile
        if (audioBitRate == -1) {
            audioBitRate = camcorderProfile.audioBitRate;
        }

        Log.debug(logTag, "getBestAudioEncodingBitRate " + audioBitRate);
        return audioBitRate;
    }

    /**
     * @return Video Encoder, provisioned or from the camcorder profile
     */
    public int getBestVideoEncoder() {
        Log.debug(logTag, "getBestSupportedVideoEncoder");

        int videoEncoder = getProvisionedVideoEncoder();
        if (videoEncoder != -1) {
            // return provisioned video encoder
            return videoEncoder;
        } else {
            // try to get best supported video encoder
            return camcorderProfile.videoCodec;
        }
    }

    /**
     * @return Audio Encoder, provisioned or from the camcorder profile
     */
    public int getBestAudioEncoder() {
        Log.debug(logTag, "getBestSupportedAudioEncoder");

        int audioEncoder = getProvisionedAudioEncoder();
        if (audioEncoder != -1)
            return audioEncoder;
        else
            return camcorderProfile.audioCodec;
    }

    /**
     * @return Audio Sampling Rate, provisioned or from the camcorder profile
     */
    public int getBestAudioSamplingRate() {
        Log.debug(logTag, "getBestAudioSamplingRate");

        int audioSampleRate = getProvisionedAudioSampleRate();
        if (audioSampleRate != -1)
            return audioSampleRate;

        return camcorderProfile.audioSampleRate;
    }

    /**
     * @return Custom recording size, must not be -1
     */
    public Size getBestRecordingVideoSize(Camera.Parameters parameters) {
        // Provisioned width and height are used only when both are set. Otherwise the supported
        // sizes are searched for 640x480, and this search path is the only one that rewrites the
        // static half dimensions.
        Log.debug(logTag, String.format(Locale.US, "getBestRecordingVideoSize for Camera Instance %d Goal %dX%d",
                cameraId, 640, 480));

        int videoWidth = getProvisionedVideoWidth();
        int videoHeight = getProvisionedVideoHeight();

        if (videoWidth == -1 || videoHeight == -1) {
            List<Camera.Size> localSizes;

            // Resets both to -1, because one of them may have been provisioned while the other was
            // not, and the search compares against -1.
            videoWidth = videoHeight = -1;

            Camera.Size localBestSmallerResolution;
            // Some devices report no separate video sizes, so preview sizes are used in their
            // place.
            localSizes = parameters.getSupportedVideoSizes();
            if (localSizes == null) {
                localSizes = parameters.getSupportedPreviewSizes();
            }
            localBestSmallerResolution = null;
            for (Camera.Size localSize : localSizes) {
                if (640 == localSize.width
                        && 480 == localSize.height) {
                    localBestSmallerResolution = localSize;
                    videoWidth = localSize.width;
                    videoHeight = localSize.height;
                    break;
                } else if ((float)localSize.width/localSize.height == 1.0f * 4/3 && (Math.abs(640 - localSize.width)
                        < Math.abs(640 - videoWidth)) &&
                        (Math.abs(480 - localSize.height)
                                < Math.abs(480 - videoHeight) ))
                {
                    localBestSmallerResolution = localSize;
                    videoWidth = localSize.width;
                    videoHeight = localSize.height;
                }
            }
            // When no 4:3 size was found, the camcorder profile's frame size is used instead.
            if (localBestSmallerResolution == null || videoWidth == -1 || videoHeight == -1) {
                videoWidth = camcorderProfile.videoFrameWidth;
                videoHeight = camcorderProfile.videoFrameHeight;
            }

            // Stores half of the longer and of the shorter side; 800x600 gives 400 and 300, and
            // 480x640 gives the same values.
            halfMaxDimension = (videoWidth > videoHeight ? videoWidth : videoHeight) / 2;
            halfMinDimension = (videoWidth > videoHeight ? videoHeight : videoWidth) / 2;
        }
        Log.debug(logTag, String.format(Locale.US, "<getRecordingVideoSize> Best Size %dX%d"
                , videoWidth, videoHeight));

        return new Size(videoWidth, videoHeight);
    }

    /**
     * @return Custom recording frame rate, must not be -1
     */
    public int getBestRecordingFrameRate(Camera.Parameters parameters) {
        Log.debug(logTag, "getBestRecordingFrameRate");

        int frameRate = getProvisionedFrameRate();
        if (frameRate != -1) {
            // return provisioned frame rate
            return frameRate;
        } else {
            return camcorderProfile.videoFrameRate;
        }
    }

    /**
     * @return Custom Video Output Format, must not be -1
     */
    public int getBestOutputFormat() {
        Log.debug(logTag, "getBestOutputFormat");

        int outputFormat = getProvisionedOutputFormat();
        if (outputFormat != -1) {
            //return provisioned output format
            return outputFormat;
        } else {
            return camcorderProfile.fileFormat;
        }
    }

    /**
     * @return Custom Video Encoding Bit Rate, must not be -1
     */
    public long getBestVideoBitRate() {
        Log.debug(logTag, "getBestVideoEncodingBitRate");

        long videoBitRate = getProvisionedVideoBitRate();
        if (videoBitRate != -1) {
            // return provisioned video bit rate
            return videoBitRate;
        } else {
            return camcorderProfile.videoBitRate;
        }
    }

    /**
     * @return Largest preview size below the given maximum, -1 values if none fits
     */
    public Size getBestPreviewVideoSize(Camera.Parameters parameters, Size maxPreviewSize) {
        // Searches preview sizes strictly smaller than the maximum (640x480 when null) in both
        // dimensions. The first pass only accepts the recording size's exact aspect ratio and
        // keeps the largest area.
        Log.debug(logTag, String.format(Locale.US, "getBestPreviewVideoSize for Camera Instance %d Goal %dX%d",
                cameraId, 640, 480));
        int videoPreviewWidth = -1;
        int videoPreviewHeight = -1;
        List<Camera.Size> localSizes;
        float localBestAspectRatio = 1.0f;
        float localSizeAspectRatio;

        Camera.Size localBestSmallerResolutionWithGivenRatio;
        localSizes = parameters.getSupportedPreviewSizes();
        Log.debug(logTag, "<getBestPreviewVideoSize> Getting best Preview Size");
        if(maxPreviewSize == null) {
            maxPreviewSize = new Size(640, 480);
        }

        // Calling this also runs the recording-size search, so the static half dimensions may be
        // rewritten as a side effect.
        Size sizeRec = getBestRecordingVideoSize(parameters);

        final float wantAspectRatio = (float) sizeRec.width / sizeRec.height;

        localBestSmallerResolutionWithGivenRatio = null;

        for (Camera.Size localSize : localSizes) {

            localSizeAspectRatio = (float) localSize.width / localSize.height;

            if ((localSizeAspectRatio == wantAspectRatio)
                    && ((localSize.width < maxPreviewSize.width) && (localSize.height < maxPreviewSize.height)) &&
                    (videoPreviewWidth == -1 || videoPreviewHeight == -1 || localSize.width * localSize.height > videoPreviewWidth * videoPreviewHeight))
            {
                localBestSmallerResolutionWithGivenRatio = localSize;
                localBestAspectRatio = localSizeAspectRatio;
                videoPreviewWidth = localSize.width;
                videoPreviewHeight = localSize.height;
            }
        }
        // Second pass, used only when no size had the exact ratio. The first fitting size is
        // always taken, and later ones must be at least as close in ratio and larger in area. For
        // a 4:3 target under 640x480, 480x320 (1.5) is taken first, and 352x288 (1.22) is closer
        // in ratio but smaller, so 480x320 stays. The result depends on list order and is -1x-1
        // when nothing fits.
        if (localBestSmallerResolutionWithGivenRatio == null || videoPreviewWidth == -1 || videoPreviewHeight == -1) {

            for (Camera.Size localSize : localSizes) {

                localSizeAspectRatio = (float) localSize.width / localSize.height;
                if ((localSize.width < maxPreviewSize.width)
                        && (localSize.height < maxPreviewSize.height)
                        && (videoPreviewWidth == -1 || videoPreviewHeight == -1 ||
                        (Math.abs(localSizeAspectRatio - wantAspectRatio) <=  Math.abs(localBestAspectRatio - wantAspectRatio) &&
                                (localSize.width * localSize.height) > (videoPreviewWidth * videoPreviewHeight))))
                {
                    localBestAspectRatio = (float) localSize.width / localSize.height;
                    videoPreviewWidth = localSize.width;
                    videoPreviewHeight = localSize.height;
                }
            }
        }

        Log.debug(logTag, String.format(Locale.US, "<getBestPreviewVideoSize> %dX%d"
                , videoPreviewWidth, videoPreviewHeight));
        return  new Size(videoPreviewWidth, videoPreviewHeight);
    }

    public int getBestAudioChannels() {
        Log.debug(logTag, "getBestNumberOfAudioChannels");
        // There is no provisioned channel count; this always comes from the camcorder profile.
        return camcorderProfile.audioChannels;
    }

    public CamcorderProfile getCamcorderProfile() {
        return camcorderProfile;
    }

    /**
     * A mutable width and height pair; -1 in either side marks that no size was found.
     */
    static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Size(Camera.Size size) {
            this.width = size.width;
            this.height = size.height;
        }
    }

    /**
     * Sums the on-disk length of each sample's file; an empty stack gives 0.
     */
    public static long getTotalDataSize(Stack<RecordSample> videoSamples) {
        int datasize = 0;
        for (RecordSample sample : videoSamples) {
            datasize += sample.getFile().length();
        }

        return datasize;
    }

    /**
     * A sample whose end time is -1 is treated as still recording and contributes the time elapsed
     * since recordStartTime; any other sample contributes its end time value. The millisecond sum
     * is returned as an int.
     */
    public static int getVideoDuration(Stack<RecordSample> videoSamples, long recordStartTime) {
        int duration = 0;

        for (RecordSample sample : videoSamples) {
            if (sample.getEndTime() == -1) {
                duration += (System.currentTimeMillis() - recordStartTime);
            } else {
                duration += (sample.getEndTime());
            }
        }
        return duration;
    }

    /**
     * Works like getVideoDuration, but here the start time is the field checked: -1 adds the time
     * elapsed since recordStartTime, and any other value adds the start time itself.
     */
    public static int getAudioDuration(Stack<RecordSample> audioSamples, long recordStartTime) {
        int duration = 0;

        for (RecordSample sample : audioSamples) {
            if (sample.getStartTime() == -1) {
                duration += (System.currentTimeMillis() - recordStartTime);
            } else {
                duration += (sample.getStartTime());
            }
        }
        return duration;
    }
}
