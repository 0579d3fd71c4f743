package com.elvavo.elvavo.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.cache.MediaCache;
import com.elvavo.elvavo.utils.cache.ShutterbugManager;
import com.elvavo.type.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Utility to cache and fetch ElvavoMe
 * 
 */
public class ElvavoMediaUtil {

    private final static String DEBUG_TAG = ElvavoMediaUtil.class.getSimpleName();
    private static ElvavoMediaUtil _sharedImageUtil;

    public enum ElvavoMeState {
        SYNCED_NO, PENDING_NO, SYNCED_YES, PENDING_YES
    }

    public interface MediaUtilCallback {
        public void onMediaFetchComplete(Uri uri, boolean failedToGetUsersElvavoMe);

        public void onMediaFetchFailure(boolean failedToGetUsersElvavo);
    }

    public interface MediaUtilGetEmbeddedDataCallback {
        public void onMediaFetchComplete(Uri uri, String messageId, Object originalObject);

        public void onMediaFetchFailure(String messageId, Object originalObject);

        public void onMediaFetchProgressUpdate(String messageId, Object originalObject, int bytesDownloaded,
                int totalBytes);
    }

    private String mDefaultElvavoMeUrl;

    /**
     * Holds the callback and death monitor of a pending download.
     */
    public static class VideoDownloadInfo {
        public MediaUtilGetEmbeddedDataCallback callback;
        public AtomicBoolean deathMonitor;

        public VideoDownloadInfo(MediaUtilGetEmbeddedDataCallback callBack, AtomicBoolean deathMonitor) {
            this.callback = callBack;
            this.deathMonitor = deathMonitor;
        }
    }

    /** Pending downloads, keyed by url. */
    private static final Map<String, VideoDownloadInfo> VIDEO_DOWNLOAD_MAP = new ConcurrentHashMap<String, VideoDownloadInfo>();

    private ElvavoMediaUtil() {}

    public static ElvavoMediaUtil getSharedUtilInstance() {

        if (_sharedImageUtil == null) {
            _sharedImageUtil = new ElvavoMediaUtil();
        }
        return _sharedImageUtil;
    }

    /**
     * Determine if the User with the passed in userJid Has a ElvavoMe Yes, No, or probably (PENDING)
     * 
     * @param userJid
     *            - Jid to painfully look for...
     * @return the ElvavoMe state of the user
     */
    public ElvavoMeState userHasElvavoMe(String userJid) {

        ElvavoMeState returnValue = ElvavoMeState.SYNCED_NO;

        Log.d(DEBUG_TAG, "UserHasElvavoMe? " + userJid);

        // With no signed-in user, no lookup is attempted and the answer is always SYNCED_NO.
        if (ElvavoDatabase.User.getCurrentUser() == null) {
            Log.w(DEBUG_TAG, "NO current user!! returning default " + ElvavoMeState.SYNCED_NO);
            return ElvavoMeState.SYNCED_NO;
        }

        // For the current user, a pending state kept in preferences wins over the profile url, so
        // a just-recorded ElvavoMe shows before the server syncs. Other masked values fall through
        // to the url check. userJid must not be null here.
        if (userJid.equals(ElvavoDatabase.User.getCurrentUser())) {
            final int tempUserValuesCached = PrefStore.getInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached",
                    0);
            final int mval = (ElvavoImageUtil.RequestType.ElvavoMeThumbnail.getMask() & tempUserValuesCached)
                    >> ElvavoImageUtil.RequestType.ElvavoMeThumbnail.getShift();

            // The ElvavoMeState here are not in the bit mask format of the RequestType.
            // RequestType > enum values of each bit position of the Preferences
            // ElvavoMeState > enum using the Preferences values combined in ORs.
            switch (mval) {

            case 2: // PENDING NO
                Log.d(DEBUG_TAG, "UserHasElvavoMe == " + ElvavoMeState.PENDING_NO);
                return ElvavoMeState.PENDING_NO;

            case 3: // PENDING YES
                Log.d(DEBUG_TAG, "UserHasElvavoMe == " + ElvavoMeState.PENDING_YES);
                return ElvavoMeState.PENDING_YES;

            default:
                break;
            }
        }

        final String imageUrl = ManagedObjectFactory.UserProfile.getProfileImageUrl(userJid,
                UserProfile.ProfileImageType.maaiime_video);
        if (Strings.isNullOrEmpty(imageUrl)) {
            returnValue = ElvavoMeState.SYNCED_NO;
            Log.d(DEBUG_TAG, "UserHasElvavoMe == " + returnValue);
        } else {
            returnValue = ElvavoMeState.SYNCED_YES;
            Log.d(DEBUG_TAG, "UserHasElvavoMe == " + returnValue);
        }

        return returnValue;
    }

    /**
     * Using the jid may return a cached or duplicate ElvavoMe.
     * 
     * @param jid
     *            - jid of user in question. Passing null will cause default ElvavoMe to be used.
     * @param mediaUtilCallBack
     *            - callback interface implementation.
     * @param isTutorialElvavoMe
     *            - true will use the tutorial video url, or the packaged default as fallback.
     * @param failOverToDefault
     *            - true will revert from using the user's ElvavoMe, to using the default ElvavoMe. Use this false if you
     *            wish for instance to use the default to update the user.
     */
    public void getElvavoMeVideo(final String jid, final MediaUtilCallback mediaUtilCallBack,
            final boolean isTutorialElvavoMe, boolean failOverToDefault) {

        Log.d(DEBUG_TAG, "getElvavoMe for " + jid + " failOverToDefault = " + failOverToDefault);
        String targetUrl = null;
        boolean isDefault = (jid == null);

        if (jid != null) {
            final ElvavoMeState elvavoState = userHasElvavoMe(jid);
            isDefault = (elvavoState == ElvavoMeState.SYNCED_NO || elvavoState == ElvavoMeState.PENDING_NO);

            if (elvavoState == ElvavoMeState.PENDING_YES) {
                // Use XX extension
                Log.d(DEBUG_TAG, ":) :) :) :)");
                targetUrl = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(jid,
                        UserProfile.ProfileImageType.maaiime_video) + "_XX_";

            } else if (elvavoState == ElvavoMeState.PENDING_NO && failOverToDefault
                    && jid.equals(ElvavoDatabase.User.getCurrentUser())) {
                // treat as default
                targetUrl = null;

            } else {
                targetUrl = ManagedObjectFactory.UserProfile.getProfileImageUrl(jid,
                        UserProfile.ProfileImageType.maaiime_video);
            }
        }

        if (targetUrl == null) {

            if (isTutorialElvavoMe) {
                targetUrl = ElvavoDatabase.System.elvavoMeTutorialVideoUrl.getString();
            } else {
                targetUrl = ElvavoDatabase.System.elvavoMeVideoUrl.getString();
                // Remembered only for the non-tutorial default. It keeps that video out of the
                // gallery and lets removeElvavoMeFromCache(null) find it. It stays null until this
                // branch has run.
                mDefaultElvavoMeUrl = targetUrl;
            }

            if (targetUrl == null) {
                Log.d(DEBUG_TAG, "no provisioned default maaiime");
            }
        }

        if (targetUrl == null) {
            if (failOverToDefault) {
                Uri returnUri = null;
                if (isTutorialElvavoMe) {
                    returnUri = getAppPackagedDefaultElvavoMe("default_maaiime_tutorial.mp4");
                } else {
                    returnUri = getAppPackagedDefaultElvavoMe("default_maaiime.mp4");
                }

                // A packaged asset always reports true for the default flag, and the uri is null
                // if the asset could not be copied into the cache.
                mediaUtilCallBack.onMediaFetchComplete(returnUri, true);

            } else {
                Log.d(DEBUG_TAG, "getElvavoMeVideoFail. targetUrl == null");
                mediaUtilCallBack.onMediaFetchFailure(false);
            }

        } else {

            // The user has no ElvavoMe and the caller asked not to fall back, so no download
            // starts.
            if (isDefault && !failOverToDefault && jid != null) {
                Log.d(DEBUG_TAG, "getElvavoMeVideoFail");
                mediaUtilCallBack.onMediaFetchFailure(false);
            } else {

                final boolean isDefaultF = isDefault;

                Log.d(DEBUG_TAG, "targetUrl ->" + targetUrl);
                // ElvavoMe keys carry a ".mp4" suffix, while message media keys are the bare url
                // hash. removeElvavoMeFromCache must build keys in the same form to hit these
                // entries.
                String cacheKey = String.valueOf(targetUrl.hashCode()) + ".mp4";
                File cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKey);

                if (cacheFile != null) {
                    Log.d(DEBUG_TAG, "File is cached locally");

                    FileProvider.grantAccessPermission(cacheFile);
                    Uri uri = FileProvider.getContentUriForFile(Uri.fromFile(cacheFile),
                            FileProvider.MediaType.video);
                    mediaUtilCallBack.onMediaFetchComplete(uri, isDefault);

                } else {
                    Log.d(DEBUG_TAG, "File is NOT cached locally. Attempting asyncDownload");
                    final String cacheKeyF = cacheKey;
                    ShutterbugManager.getSharedMediaManager().asyncDownload(targetUrl,
                            new ShutterbugManager.ShutterbugManagerFileListener() {
                                @Override
                                public void onDownloadSuccess(ShutterbugManager imageManager, File complete, String url) {
                                    Log.d(DEBUG_TAG, "onDownloadSuccess " + url);

                                    MediaCache.getSharedMediaCache().storeToDisk(complete, cacheKeyF);

                                    File cacheFile;
                                    cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKeyF);
                                    if (cacheFile != null) {

                                        // The default ElvavoMe is not saved to the gallery.
                                        if (!url.equals(mDefaultElvavoMeUrl)) {
                                            saveToMediaGallery(url.hashCode() + ".mp4", cacheFile,
                                                    FileUtil.FileType.Video);
                                        }

                                        FileProvider.grantAccessPermission(cacheFile);

                                        Uri uri = FileProvider.getContentUriForFile(Uri.fromFile(cacheFile),
                                                FileProvider.MediaType.video);
                                        mediaUtilCallBack.onMediaFetchComplete(uri, isDefaultF);

                                    } else {
                                        onDownloadFailure(null, url);
                                    }
                                }

                                @Override
                                public void onDownloadProgressUpdate(ShutterbugManager imageManager, String url,
                                        int bytesRetrieved, int bytesTotal) {
                                }

                                @Override
                                public void onDownloadFailure(ShutterbugManager imageManager, String url) {
                                    Log.d(DEBUG_TAG, "<onDownloadFailure> FailOverToDefault == " + failOverToDefault
                                            + " WasFetchingDefault == " + isDefaultF);
                                    if (failOverToDefault) {
                                        Log.d(DEBUG_TAG,
                                                "<onDownloadFailure> Attempting to fetch default maaiime");
                                        // The retry passes a null jid and failOverToDefault false,
                                        // so it fetches the provisioned default url at most once
                                        // and cannot recurse again.
                                        getElvavoMeVideo(null, mediaUtilCallBack, isTutorialElvavoMe, false);

                                    } else {
                                        Uri uri = null;

                                        // The packaged asset is only used when the failed url was
                                        // itself a default. A failed download of a user's own
                                        // ElvavoMe reports failure with the flag set to true.
                                        if (isDefaultF) {
                                            Log.d(DEBUG_TAG,
                                                    "<onDownloadFailure> Attempting to use APK packaged maaiime");
                                            if (isTutorialElvavoMe) {
                                                uri = getAppPackagedDefaultElvavoMe("default_maaiime_tutorial.mp4");
                                            } else {
                                                uri = getAppPackagedDefaultElvavoMe("default_maaiime.mp4");
                                            }
                                        }

                                        if (uri != null) {
                                            mediaUtilCallBack.onMediaFetchComplete(uri, true);

                                        } else {
                                            mediaUtilCallBack.onMediaFetchFailure(true);
                                        }
                                    }
                                }
                            }, null);
                }
            }
        }
    }

    /**
     * @param chatMessage
     *            - The message whose embedded data is checked
     * @return true or false indicating if the embedded data has already been downloaded and stored locally.
     */
    public boolean doesEmbeddedDataExist(final ElvavoMessage chatMessage) {
        boolean returnValue = false;
        File cacheFile = null;
        String path = chatMessage.getLocalPathForMedia();

        // if saved Path is missing, look in the cache.
        if (path != null) {

            cacheFile = new File(path);
            if (!cacheFile.exists()) {
                String url = chatMessage.getEmbeddedFile() == null ? null : chatMessage.getEmbeddedFile().getUrl();
                if (url == null) {
                    Log.e("The message contains no URL for embedded file!");
                    return false;
                }

                // Same bare-hash key as getMessageEmbeddedData, so both find the same cached file.
                String cacheKey = String.valueOf(url.hashCode());
                cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKey);
            }
        }

        if (cacheFile != null) {
            // The content uri itself is discarded. The call and the grant prepare access for a
            // later player.
            FileProvider.getContentUriForFile(Uri.fromFile(cacheFile), FileProvider.MediaType.video);
            FileProvider.grantAccessPermission(cacheFile);
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * @param chatMessage
     *            - The message whose embedded data is fetched
     */
    public void getMessageEmbeddedData(final ElvavoMessage chatMessage,
            final MediaUtilGetEmbeddedDataCallback mediaUtilCallback, final Object originalObject,
            final AtomicBoolean deathMonitor) {

        Log.d(DEBUG_TAG, "getMessageEmbeddedData: " + chatMessage.getMessageId());

        File cacheFile = null;
        String path = chatMessage.getLocalPathForMedia();
        String url = chatMessage.getEmbeddedFile() == null ? null : chatMessage.getEmbeddedFile().getUrl();
        if (url == null) {
            Log.e("The message contains no URL for embedded file!");
            mediaUtilCallback.onMediaFetchFailure(chatMessage.getMessageId(), originalObject);
            return;
        }

        // Determine if it's an image or a video
        FileProvider.MediaType mediaType = null;
        FileUtil.FileType fileType = null;
        // Only image and video are handled. For any other type, both stay null and are passed on
        // unchanged.
        switch (chatMessage.getContentType()) {
        case image:
            mediaType = FileProvider.MediaType.image;
            fileType = FileUtil.FileType.Image;
            break;
        case video:
            mediaType = FileProvider.MediaType.video;
            fileType = FileUtil.FileType.Video;
            break;
        default:
            Log.wtf("Impossible to get other type of message in media gallery!!!");
        }

        // No ".mp4" suffix here, unlike the ElvavoMe keys, because doesEmbeddedDataExist looks
        // files up with the same bare hash.
        String cacheKey = String.valueOf(url.hashCode());
        // if saved Path is missing, look in the cache.
        if (path != null) {

            cacheFile = new File(path);
            if (!cacheFile.exists()) {
                cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKey);
            }
        }

        if (cacheFile != null) {
            Uri uri = FileProvider.getContentUriForFile(Uri.fromFile(cacheFile), mediaType);
            FileProvider.grantAccessPermission(cacheFile);

            mediaUtilCallback.onMediaFetchComplete(uri, chatMessage.getMessageId(), originalObject);

        } else {

            // need to download. Keep track of it:
            final WeakReference<Object> objectRef = new WeakReference<Object>(originalObject);
            // Keyed by url. A second request for the same url replaces the stored entry, while
            // each listener keeps and reports to the entry of its own request.
            final VideoDownloadInfo downloadInfo = new VideoDownloadInfo(mediaUtilCallback, deathMonitor);
            VIDEO_DOWNLOAD_MAP.put(url, downloadInfo);
            final FileUtil.FileType type = fileType;
            final FileProvider.MediaType type1 = mediaType;

            ShutterbugManager.getSharedMediaManager().asyncDownload(url, new ShutterbugManager.ShutterbugManagerFileListener() {
                @Override
                public void onDownloadSuccess(ShutterbugManager imageManager, File complete, String url) {

                    MediaCache.getSharedMediaCache().storeToDisk(complete, cacheKey);

                    File cacheFile;
                    cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKey);

                    String chatMessageID = chatMessage.getMessageId();
                    if (cacheFile != null) {
                        String fileName = chatMessage.getEmbeddedFile().getName();
                        // Recording the path lets later calls find the file directly without a
                        // cache lookup.
                        chatMessage.setLocalPathForMedia(cacheFile.getAbsolutePath());
                        saveToMediaGallery(fileName, cacheFile, type);

                        Uri uri = FileProvider.getContentUriForFile(Uri.fromFile(cacheFile), type1);
                        FileProvider.grantAccessPermission(cacheFile);

                        downloadInfo.callback.onMediaFetchComplete(uri, chatMessageID,
                                objectRef.get());
                        // Removed after the completion callback, so getVideoDownloadInfo returns
                        // null once a download has finished or failed.
                        if (VIDEO_DOWNLOAD_MAP.get(url) == downloadInfo) {
                            VIDEO_DOWNLOAD_MAP.remove(url);
                        }

                    } else {
                        onDownloadFailure(null, url);
                    }
                }

                @Override
                public void onDownloadProgressUpdate(ShutterbugManager imageManager, String url, int bytesRetrieved,
                        int bytesTotal) {

                    final String messageId;
                    synchronized (this) {
                        messageId = chatMessage.getMessageId();
                    }

                    downloadInfo.callback.onMediaFetchProgressUpdate(messageId, objectRef.get(),
                            bytesRetrieved, bytesTotal);
                }

                @Override
                public void onDownloadFailure(ShutterbugManager imageManager, String url) {

                    final String messageId;
                    synchronized (this) {
                        messageId = chatMessage.getMessageId();
                    }

                    downloadInfo.callback.onMediaFetchFailure(messageId, objectRef.get());
                    if (VIDEO_DOWNLOAD_MAP.get(url) == downloadInfo) {
                        VIDEO_DOWNLOAD_MAP.remove(url);
                    }
                }
            }, deathMonitor);
        }
    }

    /**
     * Add asset file to be displayed in the media player.
     * 
     * @param defaultElvavoMeAssetName
     */
    private Uri getAppPackagedDefaultElvavoMe(String defaultElvavoMeAssetName) {

        Log.d(DEBUG_TAG, "getAppPackagedDefaultElvavoMe");

        // append version to the key
        String cacheKey = String.valueOf((defaultElvavoMeAssetName + "2.4.0").hashCode()) + ".mp4";

        File cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKey);

        if (cacheFile == null) {
            Context ctx = ApplicationClass.getInstance().getApplicationContext();

            InputStream is = null;
            try {
                is = ctx.getAssets().open(defaultElvavoMeAssetName);
                MediaCache.getSharedMediaCache().storeToDisk(is, cacheKey);
                // Flushed before the lookup below so the file just written can be found under its
                // key.
                MediaCache.getSharedMediaCache().flushDiskCache();

            } catch (IOException e) {
                Log.e(DEBUG_TAG, e);

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            cacheFile = MediaCache.getSharedMediaCache().queryDiskCacheForFile(cacheKey);
        }

        Uri uri = null;

        // Returns null when the asset could not be opened or stored.
        if (cacheFile != null && cacheFile.exists()) {
            FileProvider.grantAccessPermission(cacheFile);
            uri = FileProvider.getContentUriForFile(Uri.fromFile(cacheFile), FileProvider.MediaType.video);
        }

        return uri;
    }

    public static File saveToMediaGallery(final String name, final File file, FileUtil.FileType fileType) {

        Log.d(DEBUG_TAG, "saveToMediaGallery. FileName -> " + name);

        File dir = FileUtil.getDirectory(fileType);
        File rslt = null;
        if (dir != null) {
            rslt = new File(dir, name);

            // The name can come from a message's embedded file, so the resolved target must stay
            // inside the type directory; otherwise null is returned and nothing is copied.
            if (!isInsideDirectory(dir, rslt)) {
                Log.e(DEBUG_TAG, "Failed to save Media");
                return null;
            }

            // An existing file of the same name is never overwritten. The existing or newly copied
            // file is returned, even when the copy threw.
            if (!rslt.exists()) {
                try {
                    // The scan only gets the copy indexed for gallery apps; its completion only
                    // logs, and the copy does not depend on it.
                    FileUtil.copyFile(file, rslt, true);

                    // This will make sure this file is indexed with the least
                    // delay and will appear in applications such us Gallery

                    MediaScannerConnection.scanFile(ApplicationClass.getInstance(), new String[] { rslt.getAbsolutePath() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    com.elvavo.Log.i(DEBUG_TAG, "Scanned " + path + ":");
                                }
                            });

                } catch (IOException e) {
                    Log.e(DEBUG_TAG, e);
                }
            }
        } else {
            Log.e(DEBUG_TAG, "Failed to save Media");
        }

        return rslt;
    }

    /**
     * Compares canonical paths so that ".." segments or links in the file name cannot lead outside
     * dir. The separator is appended before the prefix test so that "/media/Video" does not accept
     * "/media/VideoX/a.mp4". An IOException counts as outside, so nothing is written.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(DEBUG_TAG, e);
            return false;
        }
    }

    public void tempCacheUserElvavoMe(File complete) {
        Log.d(DEBUG_TAG, "cacheUserElvavoMe ->" + complete);
        int tmpcached = PrefStore.getInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", 0);
        if (complete != null) {

            InputStream is = null;

            try {
                is = new FileInputStream(complete);

            } catch (FileNotFoundException e) {
                Log.e(DEBUG_TAG, "FAIL", e);
                return;
            }

            String userJid = ElvavoDatabase.User.getCurrentUser();
            String url = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(userJid,
                    UserProfile.ProfileImageType.maaiime_video) + "_XX_";

            // Built the same way as the PENDING_YES url in getElvavoMeVideo, base plus "_XX_",
            // hashed, plus ".mp4", so that lookup finds this file before the upload is synced.
            String cacheKey = String.valueOf(url.hashCode()) + ".mp4";
            MediaCache.getSharedMediaCache().storeToDisk(is, cacheKey);

            try {
                is.close();
            } catch (IOException e) {
                Log.e(DEBUG_TAG, e);
            }

            // Bits are ORed in here; a null file also clears the low bit a stored file set. A
            // null file marks the pending-no state and a stored file marks the pending-yes state
            // that userHasElvavoMe reads back through the ElvavoMeThumbnail mask and shift.
            tmpcached |= 3;

        } else {

            tmpcached = (tmpcached & ~1) | 2;
        }

        Log.d(DEBUG_TAG, "<tempCacheUserElvavoMe> setting PrefStore ElvavoImageUtil.TEMP_USER_MEDIA_CACHED = "
                + tmpcached);
        PrefStore.putInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", tmpcached);
    }

    /**
     * Removes the passed userJid from the maaiime cache.
     * 
     * @param userJid
     *            This can be null if the default maaiime is to be removed.
     */
    public void removeElvavoMeFromCache(String userJid) {

        String url = null;
        String key = null;
        Log.d(DEBUG_TAG, "removeElvavoMeFromCache -> " + userJid);

        if (userJid == null) {
            // Null until getElvavoMeVideo has looked up the non-tutorial default, in which case
            // nothing is removed.
            url = mDefaultElvavoMeUrl;
        } else {
            url = ManagedObjectFactory.UserProfile.getProfileMediaUrlNotNull(userJid,
                    UserProfile.ProfileImageType.maaiime_video);
        }

        if (url != null) {
            Log.d(DEBUG_TAG, "remove mapped entry " + url);
            key = String.valueOf(url.hashCode()) + ".mp4";
            MediaCache.getSharedMediaCache().removeFromDiskCache(key);

            // A user also has a cached thumbnail, keyed by the bare hash without ".mp4". The
            // default ElvavoMe (null jid) has none.
            if (userJid != null) {
                url = ManagedObjectFactory.UserProfile.getProfileMediaUrlNotNull(userJid,
                        UserProfile.ProfileImageType.maaiime_thumbnail);
                Log.d(DEBUG_TAG, "remove mapped entry " + url);
                key = String.valueOf(url.hashCode());
                MediaCache.getSharedMediaCache().removeFromDiskCache(key);
            }
        }
    }

    /**
     * Returns null when no download for the url is pending.
     */
    public VideoDownloadInfo getVideoDownloadInfo(final String url) {
        return VIDEO_DOWNLOAD_MAP.get(url);
    }
}
