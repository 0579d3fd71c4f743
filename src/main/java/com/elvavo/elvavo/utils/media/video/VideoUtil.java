package com.elvavo.elvavo.utils.media.video;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.database.ElvavoSettingStore;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.media.MediaCache;
import com.elvavo.elvavo.utils.media.downloader.ShutterbugManager;

import java.io.File;
import java.io.IOException;

/**
 * Singleton that resolves the ElvavoMe video from the media cache, a download or the bundled
 * assets, and keeps the local ElvavoMe state in PrefStore.
 */
public class VideoUtil {

    private static final String LOG_TAG = VideoUtil.class.getSimpleName();

    public enum ElvavoMeState {
        SYNCED_NO,
        PENDING_NO,
        SYNCED_YES,
        PENDING_YES
    }

    public interface MediaUtilCallback {
        void onFileReady(File file, boolean isDefaultElvavoMeUrl);
        void onFailed(boolean isDefaultElvavoMeUrl);
    }

    private static VideoUtil instance = null;

    private String defaultElvavoMeUrl;

    private VideoUtil() {}

    /**
     * Creates the single instance lazily on the first call.
     */
    public static VideoUtil getInstance() {
        if (instance == null) {
            instance = new VideoUtil();
        }
        return instance;
    }

    /**
     * Returns true if a ElvavoMe url is given or the stored ElvavoMe state says a video is available.
     * @param elvavoMeUrl Passed in if it is available.
     *                   If supply a null or empty ElvavoME Parameter, then the locally stored state is used.
     */
    public boolean isVideoAvailable(String elvavoMeUrl) {
        // Any non-empty url returns true at once, without reading the stored state.
        boolean isVideoAvailable = true;

        if (TextUtils.isEmpty(elvavoMeUrl)) {

            ElvavoMeState state = getElvavoMeState();
            switch(state) {
                case PENDING_YES:
                case SYNCED_YES:
                    isVideoAvailable = true;
                    break;
                case PENDING_NO:
                case SYNCED_NO:
                default:
                    isVideoAvailable = false;
                    break;
            }
        }
        return isVideoAvailable;
    }

    public ElvavoMeState getElvavoMeState() {
        // Falls back to SYNCED_NO when nothing is stored. The stored string must be an exact
        // ElvavoMeState name, because valueOf throws IllegalArgumentException for anything else.
        return ElvavoMeState.valueOf(PrefStore.getString("xcom.elvavo.elvavo.tmpusermediacached", ElvavoMeState.SYNCED_NO.name()));
    }

    /**
     * Retrieves the ElvavoMe video from the cache, the server or the packaged assets.
     */
    public void loadElvavoMeVideo(String url, final MediaUtilCallback callback, boolean useElvavoMeApi, boolean usePackagedFallback) {

        String elvavoMeUrl = url;
        boolean isDefaultElvavoMeUrl = false;

        // Only a null url switches to the provisioned default. An empty string is used as given.
        if (elvavoMeUrl == null) {
            if (useElvavoMeApi) {
                elvavoMeUrl = new ElvavoSettingStore("com.elvavo.maaiime.acc.default.video.url").getString();
            } else {
                elvavoMeUrl = new ElvavoSettingStore("com.elvavo.maaiime.default.video.url").getString();
                // Only the non-API default is remembered here. It later decides whether a download
                // is copied to the gallery, and which entry removeCachedElvavoMeVideo(null) clears.
                this.defaultElvavoMeUrl = elvavoMeUrl;
            }
            isDefaultElvavoMeUrl = true;
        }

        // Still null means no default is provisioned for this mode.
        if (elvavoMeUrl == null) {
            Log.debug(LOG_TAG, "no provisioned default maaiime");
            // no provisioned default maaiime url
            if (usePackagedFallback) {
                // use default bundled mp4
                File packagedVideoFile;
                if (useElvavoMeApi) {
                    packagedVideoFile = getPackagedDefaultVideo("default_maaiime_tutorial.mp4");
                } else {
                    packagedVideoFile = getPackagedDefaultVideo("default_maaiime.mp4");
                }
                // getPackagedDefaultVideo returns null when the asset file is absent, so that case
                // is reported as a failure.
                if (packagedVideoFile != null) {
                    callback.onFileReady(packagedVideoFile, true);
                } else {
                    callback.onFailed(true);
                }
            } else {
                Log.debug(LOG_TAG, "getElvavoMeVideoFail. elvavoMeUrl == null");
                callback.onFailed(false);
            }
            return;
        }

        Log.debug(LOG_TAG, "elvavoMeUrl ->" + elvavoMeUrl);

        File file = null;
        // The cache key is the url's String.hashCode plus "_mp4", so the same url always maps to
        // the same entry.
        String fileCacheKey = String.valueOf(elvavoMeUrl.hashCode())+"_mp4";
        file = MediaCache.getInstance().getFile(fileCacheKey);
        if (file != null) {
            // File is cached locally.
            Log.debug(LOG_TAG, "File is cached locally");
            callback.onFileReady(file, isDefaultElvavoMeUrl);
        } else {
            // File is NOT cached locally.
            // Pull down the File
            Log.debug(LOG_TAG, "File is NOT cached locally. Attempting asyncDownload");
            downloadElvavoMeVideo(elvavoMeUrl, useElvavoMeApi, isDefaultElvavoMeUrl, fileCacheKey, callback);
        }
    }

    /**
     * Downloads asynchronously and reports through the callback later. On success the file is
     * cached under fileCacheKey before the callback runs.
     */
    private void downloadElvavoMeVideo(final String elvavoMeUrl, final boolean isDefaultElvavoMeApi, final boolean isDefaultElvavoMeUrl, final String fileCacheKey, final MediaUtilCallback callback) {
        // File is NOT cached locally.
        // Pull down the File
        Log.debug(LOG_TAG, "File is NOT cached locally. Attempting asyncDownload");
        ShutterbugManager.getInstance().downloadFile(elvavoMeUrl, new ShutterbugManager.ShutterbugManagerFileListener() {

            @Override
            public void onFileProgress(ShutterbugManager manager, String url, int current, int total) {
            }

            @Override
            public void onFileDownloaded(ShutterbugManager sm, File file, String id) {
                Log.debug(LOG_TAG, "onDownloadSuccess "+id);

                if (file != null) {
                    MediaCache.getInstance().putFile(fileCacheKey, file);

                    // When defaultElvavoMeUrl is still null, equals returns false, so every
                    // successful download is also copied to the gallery.
                    if (!id.equals(defaultElvavoMeUrl)) {
                        // Downloaded video different from provisioned default, so save locally to phone gallery.
                        saveToMediaGallery(id.hashCode() + ".mp4", file, FileUtil.FileType.Video);
                    }

                    callback.onFileReady(file, isDefaultElvavoMeUrl);
                } else {
                    // A null file is handled as a failed download and takes the fallback path
                    // below.
                    onFileFailed(null, id);
                }
            }

            @Override
            public void onFileFailed(ShutterbugManager manager, String id) {
                Log.debug(LOG_TAG, "onDownloadFailure isDefaultElvavoMeUrl == "+isDefaultElvavoMeUrl);
                // A failed custom url retries once with the provisioned default and the packaged
                // fallback enabled. A failed default goes straight to the bundled asset, so the
                // retry chain ends after one extra level.
                if (!isDefaultElvavoMeUrl) {
                    loadElvavoMeVideo(null, callback, isDefaultElvavoMeApi, true);
                } else {
                    File packagedVideoFile;
                    if (isDefaultElvavoMeApi) {
                        packagedVideoFile = getPackagedDefaultVideo("default_maaiime_tutorial.mp4");
                    } else {
                        packagedVideoFile = getPackagedDefaultVideo("default_maaiime.mp4");
                    }

                    if (packagedVideoFile != null) {
                        callback.onFileReady(packagedVideoFile, true);
                    } else {
                        // onFailed(true) is reached only when the bundled asset is missing as
                        // well.
                        callback.onFailed(true);
                    }
                }
            }
        }, null);
    }

    /**
     * Caches the video under the key (username + "_XX_").hashCode() + "_mp4"
     * and sets the pref to PENDING_YES, or to PENDING_NO if the file is missing.
     */
    public void cacheUserElvavoMeVideo(File file, String username) {
        // Uses the same key scheme as downloads, but hashes username + "_XX_" instead of a url, so
        // this entry is never found by url.
        if (file != null && file.exists()) {
            // Sets local maaiime as preferred.
            String fileName = username + "_XX_";
            String fileCacheKey = String.valueOf(fileName.hashCode())+"_mp4";
            MediaCache.getInstance().putFile(fileCacheKey, file);
            // PENDING_YES makes isVideoAvailable(null) return true, and PENDING_NO makes it return
            // false.
            PrefStore.putString("xcom.elvavo.elvavo.tmpusermediacached", ElvavoMeState.PENDING_YES.name());
        } else {
            PrefStore.putString("xcom.elvavo.elvavo.tmpusermediacached", ElvavoMeState.PENDING_NO.name());
        }
    }

    /**
     * A null url removes the entry for the last remembered non-API default. If no default was
     * remembered, nothing is removed.
     */
    public void removeCachedElvavoMeVideo(String url) {
        if (url == null) {
            if (defaultElvavoMeUrl != null) {
                String fileCacheKey = String.valueOf(defaultElvavoMeUrl.hashCode()) + "_mp4";
                MediaCache.getInstance().remove(fileCacheKey);
            }
        } else {
            String fileCacheKey = String.valueOf(url.hashCode())+"_mp4";
            MediaCache.getInstance().remove(fileCacheKey);
        }
    }
    /**
     * Returns the bare-bones bundled inbuilt Default ElvavoMe
     * If not already in cache, caches.
     */
    private File getPackagedDefaultVideo(String defaultFileName) {
        Log.debug(LOG_TAG, "getAppPackagedDefaultElvavoMe");
        // Changing the suffix produces new cache keys, so a newer bundled asset is not hidden by
        // an older cached copy.
        String fileKey = defaultFileName+"2.4.0"; // Version suffix in the cache key.
        String fileCacheKey = String.valueOf(fileKey.hashCode()) + "_mp4";
        File file = MediaCache.getInstance().getFile(fileCacheKey);
        if (file == null) {
            file = FileUtil.getFile(FileUtil.FileType.Asset, defaultFileName);
            MediaCache.getInstance().putFile(fileCacheKey, file);
        }

        // The existence check runs on every call, so a cached entry whose file has been deleted
        // still yields null.
        if (file == null || !file.exists()) file = null;
        return file;
    }

    /**
     * Copies into the media directory only when no file with that name exists, so downloading the
     * same id again leaves the gallery copy alone. Returns null when no directory is available.
     */
    private File saveToMediaGallery(String outputFileName, File videoFile, FileUtil.FileType fileType) {
        // Save video into gallery.
        String saveName = outputFileName;
        Log.debug(LOG_TAG, "saveToMediaGallery. FileName -> "+saveName);
        File directory = FileUtil.getDirectory(fileType);

        if (directory == null) {
            Log.error(LOG_TAG, "Failed to save Media");
            return null;
        }


        File output = new File(directory, saveName);

        if (!output.exists()) {
            // Copy to media store
            try {
                FileUtil.copyFile(videoFile, output, true);
                // Scanning makes the copied video visible in the gallery. The listener only logs.
                MediaScannerConnection.scanFile(ApplicationClass.getInstance(),
                        new String[]{output.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.info(LOG_TAG, "Scanned " + path + ":");
                            }
                        });
            } catch (IOException e) {
                // A failed copy is only logged, and the output File is still returned even though
                // it may not exist.
                Log.error(LOG_TAG, e);
            }
        }

        return output;
    }
}
