/*
 * Serves device files to other apps as read-only content URIs under the authority "<package>.cp".
 * getContentUriForFile turns a path into a content URI whose path holds a marker segment for
 * image, video or asset, followed by the file path. openFile and query reverse that through
 * getInternalType and getInternalFile, and they refuse any file whose absolute path is not in an
 * allow-list. That allow-list is shared static state: it is loaded once from PrefStore, extended
 * by grantAccessPermission and written back after each new grant, so a file must be granted before
 * it can be opened or queried.
 */
package com.elvavo.elvavo.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FileProvider extends ContentProvider {

    private static final String DEBUG_TAG = FileProvider.class.getSimpleName();

    /**
     * The authority and the three base content URIs are built from the package name on first use
     * and cached as strings. Each getter parses a new Uri from its cached string.
     */
    private static String sAuthority = null;
    private static String sVideoContentUri = null;
    private static String sImageContentUri = null;
    private static String sAssetContentUri = null;
    /**
     * Chooses the marker segment that getContentUriForFile inserts. The reading side sees these
     * markers as internal types 1 (image), 2 (video) and 3 (asset).
     */
    public static enum MediaType {video, image, asset};

    /**
     * Columns reported when a query passes no projection. Image and asset reuse this same array.
     */
    private static final String[] VIDEO_COLUMNS = {
            OpenableColumns.SIZE,
            OpenableColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
    };

    private static final String[] IMAGE_COLUMNS = VIDEO_COLUMNS;

    private static final String[] ASSET_COLUMNS = VIDEO_COLUMNS;

    /**
     * PrefStore key under which the allow-list of absolute paths is persisted.
     */
    private static final String ACCESS_PERMISSION_ALLOWED_URI = "com.elvavo.elvavo.utils.FileProvider.AllowedUris";
    private static volatile Set<String> sAccessibleFiles;

    /**
     * grantAccessPermission clears the list only when it already holds more than 40 paths. The
     * list can therefore grow to 41 before it is reset to a single entry.
     */
    private final static int ACCESS_PERMISSION_ALLOWED_URI_COUNT = 40;

    /**
     * For example, package "a.b" gives the authority "a.b.cp".
     */
    private static String getAuthority() {
        if (sAuthority == null) {
            sAuthority = ApplicationClass.getInstance().getPackageName() + ".cp";
        }
        return sAuthority;
    }

    private static Uri getVideoContentUri() {
        if (sVideoContentUri == null) {
            sVideoContentUri =  "content://" + getAuthority() + "/_vid_";
        }
        return Uri.parse(sVideoContentUri);
    }

    private static Uri getImageContentUri() {
        if (sImageContentUri == null) {
            sImageContentUri =  "content://" + getAuthority() + "/_img_";
        }
        return Uri.parse(sImageContentUri);
    }

    private static Uri getAssetContentUri() {
        if (sAssetContentUri == null) {
            sAssetContentUri =  "content://" + getAuthority() + "/_ass_";
        }
        return Uri.parse(sAssetContentUri);
    }

    /*
     * MUST BE THREAD-SAFE
     */
    private static int getInternalType(Uri uri) {
        // Classifies by the first marker found anywhere in the path, tested in the order image,
        // video, asset. For example, "/_vid_/x/_img_/y" counts as image. The value -1 means no
        // marker and is treated as unsupported.
        int result = -1;

        String path = uri.getPath();

        if (path.indexOf("_img_/") != -1) {
            // image
            result = 1;
        } else if (path.indexOf("_vid_/") != -1) {
            // video
            result = 2;
        } else if (path.indexOf("_ass_/") != -1) {
            // asset
            result = 3;
        }
        return result;
    }

    /*
     * MUST BE THREAD-SAFE
     */
    private static File getInternalFile(Uri uri) {
        final String authority = uri.getAuthority();
        Log.d(DEBUG_TAG, "<openFile> Authoriry: " + authority);

        String filePathWithAppendedType = uri.getPath();
        Log.d(DEBUG_TAG, "<openFile> filePathWithAppendedType: " + filePathWithAppendedType);


        File result;
        // File-scheme URIs map straight to their path and need no marker.
        if ("file".equals(uri.getScheme())) {
            result = new File(uri.getPath());
        } else {
            final String filePath;
            switch (getInternalType(uri)) {
                case 1:
                    // Removes only the first marker and leaves the path that followed it. For
                    // example, "/_img_/data/a.jpg" becomes "/data/a.jpg".
                    filePath = filePathWithAppendedType.replaceFirst("_img_/", "");
                    break;
                case 2:
                    filePath = filePathWithAppendedType.replaceFirst("_vid_/", "");
                    break;
                case 3:
                    filePath = filePathWithAppendedType.replaceFirst("_ass_/", "");
                    break;
                default:
                    // A content URI without a marker maps to no file.
                    return null;
            }
            Log.d(DEBUG_TAG, "<openFile> filePath " + filePath);

            result = new File(filePath);

        }

        return result;
    }

    /**
     * Loads the list once. The stored values are copied into a LinkedHashSet that this class owns
     * and changes, which keeps insertion order, and the set is then wrapped as a synchronized set.
     * The method is synchronized so that two first calls cannot build two separate sets.
     */
    private static synchronized Set<String> getAccessibleFiles() {
        if (sAccessibleFiles == null) {
            sAccessibleFiles = PrefStore.getStringSet(ACCESS_PERMISSION_ALLOWED_URI, null);

            if (sAccessibleFiles != null) {
                sAccessibleFiles = new LinkedHashSet<>(sAccessibleFiles);
            } else {
                sAccessibleFiles = new LinkedHashSet<>();
            }
            sAccessibleFiles = Collections.synchronizedSet(sAccessibleFiles);
        }

        return sAccessibleFiles;
    }

    /*
     * MUST BE THREAD-SAFE
     */
    private boolean isAccessPermissionAllowed(File file) {
        final String absolutePath = file.getAbsolutePath();
        String appPath = getContext().getApplicationInfo().dataDir;
        boolean permissionAllowed = false;
        Set<String> accessibleFiles = getAccessibleFiles();
        // A synchronized set must be iterated while holding its own lock. Otherwise a concurrent
        // add or clear from grantAccessPermission could break the loop.
        synchronized (accessibleFiles) {
            for (String allowed : accessibleFiles) {
                // The match is exact string equality on the absolute path. For example,
                // "/data/x/../a.jpg" does not match "/data/a.jpg".
                if (allowed.equals(absolutePath)) {
                    permissionAllowed = true;
                }
            }
        }
        Log.d(DEBUG_TAG, permissionAllowed + " AccessPermissionAllowed for file ->" + absolutePath);
        return permissionAllowed;
    }

    public static void grantAccessPermission(Uri attachmentURI) {
        // The URI is resolved to its file first. A content URI without a marker yields null, which
        // the File overload only logs.
        File internalFile = getInternalFile(attachmentURI);
        grantAccessPermission(internalFile);
    }

    public static void grantAccessPermission(File file) {
        Log.d(DEBUG_TAG, "grantAccessPermission " + file);
        if (file == null) {
            Log.e(DEBUG_TAG,"file is null");
        } else {
            Set<String> urisAllowed = getAccessibleFiles();
            // A path that is already present is neither added again nor persisted again.
            if (urisAllowed.contains(file.getAbsolutePath())) {
                Log.d(DEBUG_TAG, "permission already granted " + file.getAbsolutePath());
            } else {
                Log.d(DEBUG_TAG, "grantAccessPermission " + file.getAbsolutePath());
                // For example, with 41 stored paths, the next new grant clears the list and
                // persists only itself. Earlier grants are then refused by openFile and query.
                if (urisAllowed.size() > ACCESS_PERMISSION_ALLOWED_URI_COUNT) {
                    urisAllowed.clear();
                }
                urisAllowed.add(file.getAbsolutePath());
                // The whole set is written back after each new grant, so grants survive process
                // restarts.
                PrefStore.putStringSet(ACCESS_PERMISSION_ALLOWED_URI, urisAllowed);
            }
        }
    }


    /**
     * Returns the content URI for a plain path or a file URI, or returns a content URI unchanged
     * when its authority is this one or absent. Any other scheme, a foreign authority or a
     * nonexistent file gives null. It grants nothing, so grantAccessPermission is still needed
     * before the URI can be opened.
     */
    public static Uri getContentUriForFile(Uri mediaURI, MediaType mediaType) {
        Log.d(DEBUG_TAG, "getContentUriForFile " + mediaURI + " : " + mediaType);

        if (mediaURI == null || mediaType == null) {
            Log.e(DEBUG_TAG, "mediaURI or mediaType is null!");
            return null;
        }

        final String scheme = mediaURI.getScheme();

        if (scheme == null || scheme.equals("file")) {
            String filePath = null;

            if (scheme == null) {
                // A URI without a scheme is taken as a raw path string, such as "/sdcard/a.jpg".
                filePath = mediaURI.toString();
            } else {
                filePath = mediaURI.getPath();
            }

            if (filePath == null) {
                Log.wtf(DEBUG_TAG, "getContentUriForFile. filePath is null!!!");
                return null;
            }

            final File file = new File(filePath);

            if (!file.exists()) {
                return null;
            }

            Uri result = null;

            switch (mediaType) {
                case image:
                    // The file path is appended after the marker segment, in the form that
                    // getInternalFile later strips back off.
                    result = Uri.withAppendedPath(getImageContentUri(), filePath);
                    break;
                case video:
                    result = Uri.withAppendedPath(getVideoContentUri(), filePath);
                    break;
                case asset:
                    result = Uri.withAppendedPath(getAssetContentUri(), filePath);
                    break;
            }
            Log.d(DEBUG_TAG, "getUriForFile returned " + result);
            return result;
        } else if(scheme.equals("content")) {
            final String authority = mediaURI.getAuthority();
            if(authority == null || authority.equals(getAuthority())) {
                Log.d(DEBUG_TAG, "getUriForFile returned " + mediaURI);
                return mediaURI;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        Log.d(DEBUG_TAG, "onCreate");
        // Nothing needs setting up here; the allow-list is loaded only when first needed.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d(DEBUG_TAG, "openFile " + uri + " Mode: " + mode);

        ParcelFileDescriptor parcelFileDescriptor = null;
        final String authority = uri.getAuthority();
        Log.d(DEBUG_TAG, "<openFile> Authority: " + authority);

        String filePathWithAppendedType = uri.getPath();
        Log.d(DEBUG_TAG, "<openFile> filePathWithAppendedType: " + filePathWithAppendedType);

        // Types 1 to 3 share one branch. Any other type falls out of the switch to the
        // FileNotFoundException below.
        switch (getInternalType(uri)) {
            case 1: // Image
            case 2: // Video
            case 3: // Asset
                File file = getInternalFile(uri);

                // A path that is not allowed is logged, and null is returned instead of throwing.
                if (!isAccessPermissionAllowed(file)) {
                    Log.e(DEBUG_TAG, "<openFile> Access Permission Restricted!");
                } else {
                    Log.d(DEBUG_TAG, "<openFile> opening parcelFileDescriptor");
                    // A missing file breaks out of the switch, skips the return and reaches the
                    // throw.
                    if (file == null || !file.exists()) {
                        Log.d(DEBUG_TAG, "<openFile> opening parcelFileDescriptor complete");
                        // missing file: fall through to the not-found error below
                        break;
                    }
                    // The file is always opened read-only; the mode the caller asked for is
                    // ignored.
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }

                return parcelFileDescriptor;
        }

        // Default function call
        Log.e(DEBUG_TAG, "<openFile> FILE NOT FOUND");
        throw new FileNotFoundException(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(DEBUG_TAG, "<query> " + uri);

        MatrixCursor result = null;

        File internalFile = getInternalFile(uri);

        if (!isAccessPermissionAllowed(internalFile)) {
            Log.e(DEBUG_TAG, "<openFile> Access Permission Restricted!");
        } else {
            StringBuilder buf = new StringBuilder();
            if (projection != null) {
                for (String proj : projection) {
                    buf.append(proj);
                }
            }
            Log.d(DEBUG_TAG, "<query> projection " + buf.toString());
            buf = new StringBuilder();
            if (selectionArgs != null) {
                for (String proj : selectionArgs) {
                    buf.append(proj);
                }
            }
            Log.d(DEBUG_TAG, "<query> selectionArgs " + buf.toString());

            // With no projection, the default columns are chosen by type. A URI without a marker
            // falls to the asset set.
            if (projection == null) {
                switch (getInternalType(uri)) {
                    case 1:
                        projection = IMAGE_COLUMNS;
                        break;
                    case 2:
                        projection = VIDEO_COLUMNS;
                        break;
                    default:
                        projection = ASSET_COLUMNS;
                        break;
                }
            }

            String[] columnNames = new String[projection.length];
            Object[] columnValues = new Object[projection.length];
            int i = 0;
            // i counts only recognised columns, because unknown names undo their increment. For
            // example, {"_size", "foo", "_display_name"} fills slots 0 and 1 and ends with i = 2.
            for (String col : projection) {
                switch (col) {
                    case BaseColumns._ID:
                        columnNames[i] = BaseColumns._ID;
                        columnValues[i] = 0;
                        break;
                    case OpenableColumns.DISPLAY_NAME:
                        columnNames[i] = OpenableColumns.DISPLAY_NAME;
                        switch (getInternalType(uri)) {
                            case 1:
                                // Everything from the first dot onward is replaced and a prefix is
                                // added. For example, "photo.1.png" as an image becomes
                                // "Imagephoto.jpeg".
                                columnValues[i] = "Image".concat(internalFile.getName().replaceFirst("\\..*", ".jpeg"));
                                break;
                            case 2:
                                columnValues[i] = "Video".concat(internalFile.getName().replaceFirst("\\..*", ".mp4"));
                                break;
                            default:
                                columnValues[i] = internalFile.getName();
                                break;
                        }
                        break;
                    case OpenableColumns.SIZE:
                        columnNames[i] = OpenableColumns.SIZE;
                        long size = internalFile.length();
                        // File.length gives 0 when the file is missing or unreadable. The size
                        // then comes from the descriptor's stat size through openFile, which is
                        // itself 0 when opening fails.
                        if (size <= 0) {
                            size = getInternalSize(uri);
                        }
                        columnValues[i] = size;
                        break;
                    case MediaStore.MediaColumns.MIME_TYPE:
                        columnNames[i] = MediaStore.MediaColumns.MIME_TYPE;
                        columnValues[i] = getType(uri);
                        break;
                    case MediaStore.MediaColumns.DATA:
                        columnNames[i] = MediaStore.MediaColumns.DATA;
                        columnValues[i] = internalFile.getAbsolutePath();
                        break;
                    case "duration":
                        columnNames[i] = "duration";
                        columnValues[i] = getInternalDuration(uri);
                        break;
                    case "latitude":
                        columnNames[i] = "latitude";
                        // Latitude and longitude are always reported as -1; no location is read.
                        columnValues[i] = -1;
                        break;
                    case "longitude":
                        columnNames[i] = "longitude";
                        columnValues[i] = -1;
                        break;
                    case "orientation":
                        columnNames[i] = "orientation";
                        columnValues[i] = getInternalOrientation(uri, internalFile);
                        break;
                    default:
                        // Remove the counter so that it can reuse
                        i = i - 1;
                        break;
                }
                i++;
            }

            // Drops the unused trailing slots. MatrixCursor.addRow rejects a row whose length
            // differs from the column count.
            columnNames = copyOf(columnNames, i);
            columnValues = copyOf(columnValues, i);

            result = new MatrixCursor(columnNames, 1);
            result.addRow(columnValues);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        Log.d(DEBUG_TAG, "getType " + uri);
        String result = "application/octet-stream";
        switch (getInternalType(uri)) {
            case 2:
                MediaMetadataRetriever mdr = new MediaMetadataRetriever();
                ParcelFileDescriptor pfd = null;
                try {
                    // openFile applies the same allow-list check. A refused or missing file ends
                    // in an exception, which is caught below so the default type is kept.
                    pfd = openFile(uri, "r");
                    mdr.setDataSource(pfd.getFileDescriptor());
                    result = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, e);
                } finally {
                    // The retriever and the descriptor are released whatever the outcome.
                    try {
                        mdr.release();
                    } catch (IOException e) {
                        Log.e(DEBUG_TAG, e);
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException e) {
                            Log.e(DEBUG_TAG, e);
                        }
                    }
                }
        }
        Log.d(DEBUG_TAG, "getType returned " + result);
        return result;
    }

    /**
     * Returns the video length in milliseconds as metadata reports it. It is -1 for non-video
     * URIs, for missing metadata and for any failure, including a value that does not parse as an
     * int.
     */
    private int getInternalDuration(Uri uri) {
        Log.d(DEBUG_TAG, "getInternalDuration " + uri);
        int result = -1;

        switch (getInternalType(uri)) {
            case 2:
                MediaMetadataRetriever mdr = new MediaMetadataRetriever();
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = openFile(uri, "r");
                    mdr.setDataSource(pfd.getFileDescriptor());
                    String tmp = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (!Strings.isNullOrEmpty(tmp)) {
                        result = Integer.parseInt(tmp);
                    }
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, e);
                } finally {
                    try {
                        mdr.release();
                    } catch (IOException e) {
                        Log.e(DEBUG_TAG, e);
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException e) {
                            Log.e(DEBUG_TAG, e);
                        }
                    }
                }
        }
        Log.d(DEBUG_TAG, "getDuration returned " + result);
        return result;
    }

    /**
     * Maps the EXIF orientation of an image to 90, 180 or 270 degrees. Normal, absent or mirrored
     * values, read errors and non-image URIs all give 0.
     */
    private int getInternalOrientation(Uri uri, File internalFile) {
        Log.d(DEBUG_TAG, "getInternalOrientation " + uri);
        int result = 0;

        switch (getInternalType(uri)) {
            case 1:
                ExifInterface exif;
                try {
                    exif = new ExifInterface(internalFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            result = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            result = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            result = 270;
                            break;
                    }
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, e);
                }
        }
        Log.d(DEBUG_TAG, "getOrientation returned " + result);
        return result;
    }

    private long getInternalSize(Uri uri) {
        // Returns 0 when openFile throws FileNotFoundException.
        long result = 0;
        ParcelFileDescriptor pfd = null;

        try {
            pfd = openFile(uri, "r");
            result = pfd.getStatSize();
        } catch (FileNotFoundException e) {
            Log.e(DEBUG_TAG, ">??>?");
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e("Error!", e);
                }
            }
        }
        return result;
    }

    private static String[] copyOf(String[] original, int newLength) {
        // Keeps the first newLength entries; newLength must not exceed the length of the original
        // array.
        String[] copy = new String[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] copy = new Object[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }


    /*
     * Insert, Update, Delete are not supported.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Log.e(DEBUG_TAG,"insert Operation not supported");
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.e(DEBUG_TAG,"update Operation not supported");
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.e(DEBUG_TAG,"delete Operation not supported");
        throw new RuntimeException("Operation not supported");
    }
}
