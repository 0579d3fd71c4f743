/*
 * Starts image capture and crop activities and turns their results into file paths, wrapped in
 * CameraHelperResult. The caller launches with launchCamera or launchCrop, then passes the
 * activity result to processCameraResult, processGalleryResult or resolveImagePath. Content URIs
 * in those results go through getRealPathFromUri, which may copy the content into an app-owned
 * file when no file path can be found. launchCrop and processCameraResult share request code 235,
 * and launchCamera reads the image-mode preference to choose between the in-app CameraActivity and
 * any system camera app. Helpers for temp files, MediaStore video URIs and camera display
 * orientation sit alongside.
 */
package com.elvavo.elvavo.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.utils.ElvavoUriUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PictureCameraHelper {

    private static final String LOG_TAG = "PictureCameraHelper";

    /**
     * Values are stored in preferences by ordinal, so reordering these constants changes what an
     * already-saved preference means.
     */
    public static enum ImageMode {
        MODE_DEFAULT,
        MODE_FORCE_NATIVE,
        MODE_FORCE_ELVAVO,
    }

    /**
     * The private constructor keeps the class static-only, so it is never instantiated.
     */
    private PictureCameraHelper() {
    }

    /**
     * Returns true only for MODE_FORCE_ELVAVO; forced native and default both lead launchCamera to
     * the system camera intent.
     */
    private static boolean isForceElvavoMode() {
        boolean mode = false;

        // The default of 0 is MODE_DEFAULT's ordinal, so a missing preference counts as default
        // mode.
        int imageMode = PrefStore.getInt("com.elvavo.elvavo.camera.PREFS_IMAGE_MODE", 0);
        if (imageMode == ImageMode.MODE_FORCE_ELVAVO.ordinal()) {
            Log.debug(LOG_TAG, "Force Elvavo Mode");
            mode = true;
        } else if (imageMode == ImageMode.MODE_FORCE_NATIVE.ordinal()) {
            Log.debug(LOG_TAG, "Force Native Mode");
        } else {
            Log.debug(LOG_TAG, "using default Mode");
        }

        return mode;
    }

    public static void launchCamera(Activity activity, Fragment fragment, File imgFile, int requestCode, IElvavoConnect connect) {
        // Keep-alive is set before leaving the app so the connection is held while the camera
        // activity is in front.
        if (connect != null) {
            connect.setKeepAlive(true);
        }

        // This branch calls fragment without a null check, so a fragment is required in forced
        // Elvavo mode.
        if (isForceElvavoMode()) {
            Log.debug(LOG_TAG, "Launching Elvavo Camera Activity");
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.setAction(CameraActivity.CameraActivityMode.ACTION_IMAGE_CAPTURE.toString());
            // CameraActivity runs in this app, so a plain file URI is passed; the external branch
            // below needs a FileProvider URI instead.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
            fragment.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // FileProvider.getUriForFile throws IllegalArgumentException when imgFile lies outside
            // the provider's configured roots.
            Uri photoUri = FileProvider.getUriForFile(activity,
                                          "com.elvavo.elvavo.fileprovider",
                                          imgFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("orientation", 0);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Each app that can handle the capture intent is granted read and write access to
            // photoUri, so the camera app can write the picture into imgFile.
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                                                 .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName,
                                          photoUri,
                                          Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            try {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.CAMERA_NONE_AVAILABLE, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void launchCrop(Activity activity,
                                  Fragment fragment,
                                  File src,
                                  File tmp,
                                  File dest,
                                  int width,
                                  int height,
                                  IElvavoConnect connect) {

        if (connect != null) {
            connect.setKeepAlive(true);
        }

        // Copy the source to the app location first; on failure crop from the original location.
        try {
            // On success src is rebound to tmp, so the crop reads the copy; if the copy fails the
            // crop reads the original file.
            FileUtil.copyFile(src, tmp, true);
            src = tmp;
        } catch (IOException e) {
            Log.warn(LOG_TAG, "Use original location to do the crop.", e);
        }

        Intent intent = new Intent("com.android.camera.action.CROP");

        int grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both src and dest must lie under the FileProvider roots, or getUriForFile throws.
        Uri srcUri = FileProvider.getUriForFile(activity,
                                    "com.elvavo.elvavo.fileprovider",
                                    src);
        intent.setDataAndType(srcUri, "image/*");

        Uri tmpUri = FileProvider.getUriForFile(activity,
                                    "com.elvavo.elvavo.fileprovider",
                                    dest);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
        // Requests a square 1:1 crop scaled to width by height, written to dest through tmpUri.
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.addFlags(grantFlags);

        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Every handler of the crop intent gets read and write access to both the source and
        // output URIs, since the chooser may pick any of them.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, srcUri, grantFlags);
            activity.grantUriPermission(packageName, tmpUri, grantFlags);
        }

        // 235 is the request code of the crop result
        try {
            if (fragment != null) {
                fragment.startActivityForResult(Intent.createChooser(intent, activity
                        .getString(R.string.crop_chooser_title)), 235);
            } else {
                activity.startActivityForResult(Intent.createChooser(intent, activity
                        .getString(R.string.crop_chooser_title)), 235);
            }
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.cannot_find_crop_app_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers assignedPath when a file exists there; otherwise uses the URI in data. Returns null
     * when data or its URI is null, but returns a result with a null path when the URI scheme is
     * neither file nor content.
     */
    public static CameraHelperResult resolveImagePath(Context context, Intent data, String assignedPath) {
        File imgFile = null;
        if (assignedPath != null) {
            imgFile = new File(assignedPath);
        }

        String path = null;
        if (imgFile != null && imgFile.exists()) {
            Log.debug(LOG_TAG, "File WAS saved in assigned path " + assignedPath);
            path = imgFile.getAbsolutePath();
        } else {
            Log.debug(LOG_TAG, "File NOT saved in assigned path " + assignedPath);

            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }

            if (uri != null) {
                if (uri.getScheme().equalsIgnoreCase("file")) {
                    path = uri.getPath();
                } else if (uri.getScheme().equalsIgnoreCase("content")) {
                    // A content URI may resolve to a copied file under app storage rather than the
                    // original location.
                    path = getRealPathFromUri(context, data.getData());
                }
            } else {
                return null;
            }
        }

        return new CameraHelperResult(path);
    }

    public static CameraHelperResult processCameraResult(Context context, int requestCode, int resultCode, Intent data, String assignedPath) {
        // Any result code other than RESULT_OK, including a cancel, gives null.
        if (resultCode == Activity.RESULT_OK) {
            String path;
            File imgFile = null;

            // crop result
            if (requestCode == 235) {
                // Crop results return the URI from data as a string, not a file path, so callers
                // of request code 235 get something like a content: URI in getPath.
                return new CameraHelperResult(data.getData().toString());
            } else {
                // assignedPath is the fallback: a URI in data replaces it, but a URI with a scheme
                // other than file or content leaves the assigned file in place.
                if (assignedPath != null) {
                    imgFile = new File(assignedPath);
                }

                if (data != null && data.getData() != null) {
                    Log.debug(LOG_TAG, "image retrieved from URI");
                    Uri uri = data.getData();

                    if ("file".equalsIgnoreCase(data.getData().getScheme())) {
                        path = uri.getPath();
                        if (path == null) {
                            imgFile = null;
                        } else {
                            imgFile = new File(path);
                        }
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                        path = getRealPathFromUri(context, data.getData());
                        if (path == null) {
                            imgFile = null;
                        } else {
                            imgFile = new File(path);
                        }
                    }

                }

                // Whichever file was picked must exist on disk, or the result is null.
                if (imgFile != null && imgFile.exists()) {
                    Log.debug(LOG_TAG, "Retrieving from my Specified Cache Dir");
                } else {
                    Log.error(LOG_TAG, "Error retrieving image from camera activity PictureCameraHelper.processCameraResult");
                    return null;
                }


                // The image is decoded at reduced size and written back as JPEG at quality 100
                // over the same path, so the file is replaced by the smaller version. A failed
                // decode gives null; a failed save is only logged and the path is still returned.
                Bitmap bitmap = ImageUtils.decodeSmallBitmap(imgFile.getAbsolutePath());
                if (bitmap == null) {
                    return null;
                } else {
                    try {
                        FileUtil.saveBitmapAsJpeg(imgFile.getAbsolutePath(), bitmap, 100);
                    } catch (IOException e) {
                        Log.error(LOG_TAG, e.getLocalizedMessage());
                    }
                }

                return new CameraHelperResult(imgFile.getAbsolutePath());
            }
        }

        return null;
    }

    public static CameraHelperResult processGalleryResult(Context context, int resultCode, Intent data, String assignedPath) {
        if (resultCode == Activity.RESULT_OK) {
            File imgFile = null;
            if (assignedPath != null) {
                imgFile = new File(assignedPath);
            }

            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                Log.debug(LOG_TAG, "Gallery result uri=" + uri);

                // fileName starts as assignedPath, so an unrecognised scheme still points at the
                // assigned file.
                String fileName = assignedPath;
                String scheme = uri.getScheme();
                if (scheme.equalsIgnoreCase("file")) {
                    fileName = uri.getPath();
                } else if (scheme.equalsIgnoreCase("content")) {
                    fileName = getRealPathFromUri(context, data.getData());
                }

                Log.debug(LOG_TAG, "Gallery result image file name is " + fileName);
                // When resolution gives null, imgFile keeps the File built from assignedPath, if
                // any.
                if (fileName != null) {
                    imgFile = new File(fileName);
                } else {
                    Log.error(LOG_TAG, "Unable to load file with null!");
                }
            }

            // Only a file that exists yields a result; otherwise an error is logged, a short toast
            // is shown and null is returned.
            if (imgFile != null && imgFile.exists()) {
                return new CameraHelperResult(imgFile.getAbsolutePath());
            }
            else
                Log.error(LOG_TAG, "Error retrieving image from gallery activity PictureCameraHelper.processGalleryResult");
                Toast.makeText(context, context.getString(R.string.file_not_exist_msg), Toast.LENGTH_SHORT).show();

        }

        return null;
    }

    /**
     * First asks ElvavoUriUtil for a filesystem path. If that gives null, copies the URI's content
     * into a fixed-name file from FileUtil and returns its path, or null if the copy fails.
     */
    public static String getRealPathFromUri(final Context context, final Uri uri) {
        String imgPath = ElvavoUriUtil.getPath(context, uri);
        Log.debug(LOG_TAG, "Gallery result real path from uri is " + imgPath);

        // The document id prefix of a document URI gives its type, used to pick the temp file name.
        String documentType = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // For a document id such as "video:42" the prefix "video" is taken; an id without
                // a colon gives the whole id. A failure here is only logged and leaves the type
                // null.
                String[] documentType_url = docId.split(":");
                documentType = documentType_url[0];
            }
        } catch (Exception e) {
            Log.warn(LOG_TAG, "Error on getting content URI type.", e);
        }
        // This is the fallback when ElvavoUriUtil cannot map the URI to a file: the content is
        // copied into an app-owned file, and that file's path is returned.
        if (imgPath == null) {
            Log.debug(LOG_TAG, "Still cannot get URI real path. Copy the URI file to temp location.");
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // Names are fixed per type, so each fallback copy replaces the previous copy of
                // the same type: "video" gives selected.mp4, "audio" gives selected.m4a, anything
                // else selected.jpg.
                String filename = "selected.jpg";
                if (documentType != null) {
                    switch (documentType) {
                        case "video":
                            filename = "selected.mp4";
                            break;
                        case "audio":
                            filename = "selected.m4a";
                            break;
                    }
                }
                File sel = FileUtil.getFile(FileUtil.FileType.ProfileImage, filename);
                // An existing regular file is deleted first; if that delete fails, nothing is
                // written and imgPath stays null.
                if (sel != null && (!sel.isFile() || sel.delete())) {
                    if (FileUtil.writeStreamToFile(sel.getAbsolutePath(), inputStream)) {
                        imgPath = sel.getAbsolutePath();
                    }
                }
            } catch(Exception e) {
                Log.warn(LOG_TAG, "Output picture error", e);
            } finally {
                // The stream is closed in finally, so it is released whether the copy succeeded or
                // threw.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.warn(LOG_TAG, "getRealPathFromURI error!", e);
                    }
                }
            }
        }

        return imgPath;
    }

    /**
     * Returns a content URI for the video at file. It reuses an existing MediaStore row matched on
     * the DATA column, or inserts a new row when the file exists, and returns null for a missing
     * file.
     */
    public static Uri getVideoUriFromFile(final Context context, final File file) {
        String path = file.getAbsolutePath();
        // Look up an existing MediaStore entry first; otherwise insert a new one.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{path},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int id = cursor.getInt(index);

            Uri baseUri = Uri.parse("content://media/external/video/media");
            Uri result = Uri.withAppendedPath(baseUri, "" + id);
            cursor.close();
            return result;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, path);
                // The inserted row holds only the DATA path; the returned Uri comes straight from
                // ContentResolver.insert.
                return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * @param fileName The filename to be created under temp folder.
     * @return Created temp file.
     */
    public static File createTempFile(FileUtil.FileType fileType, String fileName)
    {
        // The temp folder is the "tmp" entry of fileType. A regular file with that name is deleted
        // and replaced by a directory; if either step fails, null is returned.
        File folder = FileUtil.getFile(fileType, "tmp");
        if (folder == null) {
            Log.error(LOG_TAG, "Error on getting temp path!");
            return null;
        }
        if (folder.isFile()) {
            if (!folder.delete()) {
                Log.error(LOG_TAG, "Error on temp file deletion!");
                return null;
            } else if (!folder.mkdirs()) {
                Log.error(LOG_TAG, "Error on temp mkdirs!");
                return null;
            }
        }
        boolean succ = true;
        // Every entry already in the folder is deleted first, so only one temp file is kept at a
        // time. succ records whether all deletions worked and only affects the warning below.
        if (folder.listFiles() != null) {
            for (File f : folder.listFiles()) {
                succ &= f.delete();
            }
        }

        // The extension is taken from the last dot: "clip.mp4" gives ".mp4", while "photo" or null
        // fall back to ".jpg". A trailing dot, as in "name.", keeps "." as the extension.
        int ind = fileName == null ? -1 : fileName.lastIndexOf('.');
        String ext = ind < 0 ? null : fileName.substring(ind);
        if (Strings.isNullOrEmpty(ext))
            ext = ".jpg";

        // The caller's base name is dropped and replaced by the current time in milliseconds, for
        // example 1234567890123.mp4. The returned File is not created here; only its path is
        // chosen.
        fileName = System.currentTimeMillis() + ext;
        File sel = new File(folder, fileName);
        if (!(succ &= !sel.exists() || sel.delete()))
            Log.warn(LOG_TAG, "Some tmp files are not deleted!");
        return sel;
    }

    /**
     * path may be a filesystem path, a URI string for crop results, or null when resolveImagePath
     * meets an unrecognised URI scheme.
     */
    public static class CameraHelperResult {
        private String path;

        public CameraHelperResult(String result) {
            this.path = result;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Combines the sensor orientation with the display rotation in degrees. Front cameras subtract
     * the rotation, and back cameras add it.
     */
    public static int getDisplayOrientation(Camera.CameraInfo info, int degrees) {
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Java's % keeps the sign, so a front camera with orientation 90 and degrees 180 gives
            // -90 here, which becomes 270 below.
            result = (info.orientation - degrees) % 360;
        } else {
            // Adding 360 keeps the sum non-negative: a back camera with orientation 90 and degrees
            // 270 gives (90+270+360)%360 = 0.
            result = (info.orientation + degrees + 360) % 360;
        }

        if (result < 0) {
            result += 360;
        }


        // Only right angles are returned. A value such as 135, from orientation 90 plus degrees
        // 45, falls back to 0.
        return (result % 90 == 0) ? result : 0;
    }
}
