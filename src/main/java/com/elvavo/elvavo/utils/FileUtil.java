package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.json.ElvavoJsonMessageHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.type.DeviceProfile;
import com.elvavo.utils.ElvavoFileUtil;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jivesoftware.smack.util.Base64;

public class FileUtil extends ElvavoFileUtil {

    private static final String TAG = "FileUtil";
    /**
     * elvavo root directory
     */
    private static final String rootDirectory = ApplicationClass.getInstance().getString(R.string.directory_root);
    /**
     * audio storage folder
     */
    private static final String audioStorageFolder = ApplicationClass.getInstance().getString(R.string.directory_audio_storage_folder);
    /**
     * video storage folder
     */
    private static final String videoStorageFolder = ApplicationClass.getInstance().getString(R.string.directory_video_storage_folder);
    /**
     * picture storage folder
     */
    private static final String pictureStorageFolder = ApplicationClass.getInstance().getString(R.string.directory_picture_storage_folder);
    /**
     * file storage folder
     */
    private static final String fileStorageFolder = ApplicationClass.getInstance().getString(R.string.directory_file_storage_folder);
    /**
     * cached files
     */
    private static final String cacheFolder = rootDirectory + "/cache/";

    /**
     * asset files
     */
    private static final String assetsFolder = rootDirectory + "/assets/";

    /**
     * error report files
     */
    private static final String errorReportFolder = rootDirectory + "/errorReport/";

    /**
     * Max chunk size to transfer each time.
     */
    private static final int MAX_CHUNK_SIZE = 30 * 1024 * 1024;

    private static final Pattern mediaFilePattern = Pattern.compile(".+(\\.jpg|\\.jpeg|\\.png)$|.+(\\.mp4|\\.3gp|\\.mov)$", Pattern.CASE_INSENSITIVE);

    private static final HashMap<FileType, File> directoryCache = new HashMap<FileType, File>();

    public interface ZipCallback {
        boolean shouldInclude(File file);
    }

    // Fallback storage roots. storageIndex -2 means the default location,
    // -1 the device profile folder, and 0 or more an index into sdcardRoots.
    private static final String[] sdcardRoots = new String[] { "/data/sdcard/", "/mnt/sdcard-ext/" };
    private static int storageIndex = -2;

    public static String getFileName(Context context, Uri uri) {
        // A null uri returns null instead of throwing.
        if (uri == null) {
            Log.e(TAG, "the uri used for get file name is null");
            return null;
        }
        DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
        String fileName = documentFile.getName();
        Log.d(TAG, "DocumentFile name: " + fileName);
        if (TextUtils.isEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }
        // An extension is appended only when the name has none of its own and the MIME type maps
        // to one. An empty or null name is returned unchanged.
        if (!TextUtils.isEmpty(fileName)) {
            MimeTypeRetriver mimeTypeRetriver = new MimeTypeRetriver();
            String extension = mimeTypeRetriver.getExtensionFromUrl(fileName);
            if (TextUtils.isEmpty(extension)) {
                String mimeType = documentFile.getType();
                Log.d(TAG, "DocumentFile mimeType: " + mimeType);
                extension = mimeTypeRetriver.getExtensionFromMimeType(mimeType);
                if (!TextUtils.isEmpty(extension)) {
                    Log.d(TAG, "file extension: " + extension);
                    fileName += ("." + extension);
                }
            }
        }
        return fileName;
    }

    public static Bitmap loadBitmap(String fileName, int width, int height) {
        return ImageUtils.loadScaledBitmap(fileName, width, height);
    }

    public static String formatFileSize(long bytes) {
        String str;
        if (bytes < 1024) {
            str = bytes + " B";
        } else {
            // exp is the power of 1024 that fits, and it indexes the unit letters starting at K.
            // For 1536: exp 1, "1.5 KB". For 5,000,000: exp 2, 5000000 / 1048576 ≈ 4.77, "4.8 MB".
            // Values under 1024, including negatives, are printed as plain bytes.
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            char units = "KMGTPE".charAt(exp - 1);
            double count = (double) bytes / Math.pow(1024, exp);
            // Locale.US keeps the decimal separator a dot regardless of device locale.
            str = String.format(Locale.US, "%.1f %sB", count, units);
        }

        return str;
    }

    public static long getAvailableSpace(File dir) {
        StatFs stat = new StatFs(dir.getAbsolutePath());
        // Example: 1000 available blocks of 4096 bytes give 4,096,000 bytes.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }


    /**
     * Compress a bitmap and save into disk.
     * @param filePathName The file path name for saving the bitmap
     * @param bitmap The bitmap going to be saved
     * @param quality the JPEG compression quality from 0 to 100, as passed to {@link Bitmap#compress}.
     * @throws IOException
     */
    public static void saveBitmapAsJpeg(String filePathName, Bitmap bitmap, int quality) throws IOException {
        // A null bitmap writes nothing and does not throw.
        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] rawCompressedBitmapBytes = stream.toByteArray();
        stream.close();

        // The quality value fills the approximateSize slot, which writeBytes ignores.
        writeBytes(new File(filePathName), rawCompressedBitmapBytes, quality);
    }

    /**
     * Write raw bytes into a file.
     * @param file
     * @param bytes
     * @param approximateSize not used
     * @throws IOException
     */
    public static void writeBytes(File file, byte[] bytes, int approximateSize) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(bytes);
        } finally {
            outputStream.close();
        }
    }

    /** save bitmap into a disk folder
     * @param fileType file type
     * @param fileName file name
     * @param bitmap bitmap
     * @param format format
     * @param quality quality
     * @throws IOException
     */
    public static void saveBitmap(FileType fileType, String fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        File directory = getDirectory(fileType);
        // Returns without writing when the bitmap is null or no writable directory exists; an
        // existing file of the same name is overwritten.
        if ((bitmap == null) || (directory == null) || (!directory.isDirectory() && !directory.mkdirs())) {
            Log.e("Cannot save the image to path : " + directory);
            return;
        }

        File file = new File(directory, fileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, stream);
            byte[] imageRawBytes = stream.toByteArray();
            fos.write(imageRawBytes);
        } finally {
            fos.close();
        }
    }
    /**
     * Copies a file to a new location.
     * <p>
     * This method copies the contents of the specified source file to the specified destination file. The directory holding
     * the destination file is created if it does not exist. If the destination file exists, then this method will overwrite
     * it.
     * <p>
     * <strong>Note:</strong> When requested, this method tries to preserve the file's last modified date/times using {@link
     * File#setLastModified(long)}, however it is not guaranteed that the operation will succeed. If the modification
     * operation fails, no indication is provided.
     *
     * @param srcFile the validated source file, must not be {@code null}
     * @param destFile the validated destination file, must not be {@code null}
     * @param preserveFileDate true if the file date of the copy should be the same as the original
     * @throws FileNotFoundException if the source file does not exist
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     */
    public static void copyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        // Canonical paths catch the same file reached through different spellings or links.
        // Opening the destination for writing would otherwise truncate the source before it is
        // read.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath()))
        {
            throw new IOException("Source '" + srcFile + "' and destination '" +
                    destFile + "' are the same");
        }
        File parentFile = destFile.getParentFile();
        if (parentFile != null) {
            // mkdirs returns false when the directory already exists, so only a parent that is
            // still not a directory afterwards is an error.
            if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
        }
        if (destFile.exists() && !destFile.canWrite()) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }
        doCopyFile(srcFile, destFile, preserveFileDate);
    }

    /***
     * Copy asset to cache folder, return whether the copying success.
     *
     * @param assetName
     * @param cacheFile
     */
    public static boolean copyAsset(String assetName, File cacheFile) {
        AssetManager assetManager = ApplicationClass.getInstance().getAssets();
        InputStream assetInputStream;
        try {
            assetInputStream = assetManager.open(assetName);

            // copyStreamToFile takes ownership of assetInputStream and closes it. A missing asset
            // throws from open and ends in false.
            if (copyStreamToFile(assetInputStream, cacheFile))
                return true;
        } catch (Exception e) {
            Log.e("Copy asset to cache with error!", e);
        }

        return false;
    }

    /***
     * Copy a input stream to a destinate file, return whether the copying success.
     * The input stream is closed by this method.
     * 
     * @param inputStream
     * @param outputFile
     */
    public static boolean copyStreamToFile(InputStream inputStream, File outputFile) {
        boolean copied = false;
        boolean written = false;

        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[10240];
            int length;
            outputStream = new FileOutputStream(outputFile);

            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            written = true;
        } catch (Exception e) {
            Log.e("Copy asset to cache with error!", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    // only a fully written and cleanly closed file counts as copied
                    copied = written;
                }
            } catch (Exception e) {
                Log.e("Close asset outputStream with error!", e);
            }
            try {
                // The input stream is always closed here, including on failure. Callers such as
                // copyAsset must not reuse or close it again.
                inputStream.close();
            } catch (Exception e) {
                Log.e("Close AssetManager inputStream with error!", e);
            }
        }

        return copied;
    }

    /**
     * Internal copy file method.
     *
     * @param srcFile the validated source file, must not be {@code null}
     * @param destFile the validated destination file, must not be {@code null}
     * @param preserveFileDate whether to preserve the file date
     * @throws IOException if an error occurs
     */
    private static void doCopyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            input  = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                count = size - pos > MAX_CHUNK_SIZE ? MAX_CHUNK_SIZE : size - pos;
                // transferFrom may move fewer bytes than requested, so pos advances by the actual
                // count and the loop repeats until the whole size is covered. Each call asks for
                // at most MAX_CHUNK_SIZE (30 MiB); a 70 MiB file needs at least three calls.
                pos += output.transferFrom(input, pos, count);
            }
        } finally {
            closeQuietly(output);
            closeQuietly(fos);
            closeQuietly(input);
            closeQuietly(fis);
        }

        // Lengths are compared only after all channels and streams are closed. A short copy
        // surfaces as an IOException rather than a silently truncated file.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
        }
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }


    public static void exportDatabase(String databaseName) throws IOException {
        File input = ApplicationClass.getInstance().getDatabasePath(databaseName);
        FileInputStream fis = new FileInputStream(input);
		OutputStream output = null;
		try {
		// The export name is the database name up to its first dot, plus ".sqlite"; for example
		// "chat.db" becomes "chat.sqlite" in the external storage root.
		final String outFileName = Environment.getExternalStorageDirectory() + "/"
				+ databaseName.split("\\.")[0] + ".sqlite";
		// Open the output file as the output stream
		output = new FileOutputStream(outFileName);

		// Transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		while ((length = fis.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		// Close the streams
		output.flush();
		output.close();
		fis.close();
		} finally {
			closeQuietly(output);
			closeQuietly(fis);
		}
	}
	
    private static void closeQuietly(Closeable closeable) {
        try {
            // Accepts null so finally blocks can close whatever was opened before a failure.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Find based on file extension. If unsure, it will be Unsupport.
     */
    public static FileType getFileType(File file) {
        Log.d("file path: " + file.getAbsolutePath());
        // Group 1 matches image extensions and group 2 video extensions, case-insensitively. The
        // leading ".+" requires at least one character before the extension, so a bare ".jpg" is
        // Unsupport.
        Matcher mediaFilePatternMatcher = mediaFilePattern.matcher(file.getAbsolutePath());
        if (mediaFilePatternMatcher.find()) {
            if (mediaFilePatternMatcher.group(1) != null) {
                return FileType.Image;
            }

            if (mediaFilePatternMatcher.group(2) != null) {
                return FileType.Video;
            }
        }
        return FileType.Unsupport;
    }

    /**
     * @param fileType must not be null
     * @param filename the file name; null gives a null result
     * @return the file in the directory of the given type, or null if unavailable
     */
    public static File getFile(FileType fileType, String filename) {
        File directory = getDirectory(fileType);
        // The directory is checked before the file name, so a null fileType-directory is reported
        // even when filename is also null.
        if ( directory == null ) {
            Log.e(TAG, "directory is null" + Log.getStackTraceString(new Exception()));
            return null;
        }
        if (filename == null ) {
            Log.e(TAG, "filename is null" + Log.getStackTraceString(new Exception()));
            return null;
        }
        return new File(directory, filename) ;

    }

    public static File getDirectory(FileType fileType) {
        // A cached directory is rechecked on every call, because storage can be unmounted or
        // filled after it was cached. A stale entry is dropped and the full fallback search runs
        // again.
        File dir = directoryCache.get(fileType);
        if ( dir != null ) {
            if ( isWritableDirectory( dir ) ) {
                // The directory is usable. Return it
                return dir;
            } else {
                // The cached directory is not usable now.
                // Remove the cache and let the system check again
                directoryCache.remove( fileType );
                dir = null;
            }
        }
        // storageIndex is shared static state that the per-type helpers read. Each lookup restarts
        // at -2 (default location), then tries -1 (device profile folder), then each entry of
        // sdcardRoots, and stops at the first writable candidate.
        storageIndex = -2;
        while (storageIndex < sdcardRoots.length) {
            switch( fileType ) {
                case Image: {
                    dir = getPicturesDirectory();
                    break;
                }

                case Audio: {
                    dir = getAudioDirectory();
                    break;
                }

                case Video: {
                    dir = getMoviesDirectory();
                    break;
                }

                case ProfileImage: {
                    dir = getPortraitDirectory();
                    break;
                }
                case FileBox: {
                    dir = getFileBoxDirectory();
                    break;
                }
                case Cache: {
                    dir = getCacheDirectory();
                    break;
                }
                case Asset:{
                    dir = getAssetDirectory();
                    break;
                }
                case ExternalStorage: {
                    dir = getExternalRootDirectory();
                    break;
                }
                case ErrorReport: {
                    dir = getErrorReportDirectory(errorReportFolder);
                    break;
                }
                case ErrorReportAtRoot: {
                    dir = getErrorReportDirectory(rootDirectory);
                    break;
                }
            }
            // Types without a case here, such as Unsupport, leave dir null at every index. They
            // run through all indexes and end with null.
            if ( dir != null &&  isWritableDirectory( dir ) ) {
                // Cache result
                directoryCache.put( fileType, dir );

                // return the directory
                return dir;
            }
            storageIndex ++;
        }
        return null;
    }

    /**
     * The folder does not depend on storageIndex, so every fallback round tests the same path.
     */
    private static File getFileBoxDirectory() {
        String subFolder = fileStorageFolder;
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS +
                subFolder);
    }

    private static File getAssetDirectory() {
        File res;
        String subFolder = FileUtil.assetsFolder;
        if (storageIndex == -2) {
            res = new File(ApplicationClass.getInstance().getApplicationContext().getFilesDir(), subFolder);
        } else if (storageIndex < 0) {
            res = getProfileStorageDirectory( subFolder );
        } else {
            res = new File(sdcardRoots[storageIndex], subFolder);
        }
        return res;
    }

    private static File getErrorReportDirectory(String subFolder) {
        File res;
        if (storageIndex == -2) {
            res = new File(Environment.getExternalStorageDirectory(), subFolder);
        } else if (storageIndex < 0) {
            res = getProfileStorageDirectory( subFolder );
        } else {
            res = new File(sdcardRoots[storageIndex], subFolder);
        }
        return res;
    }

    private static File getCacheDirectory() {
        File cacheDir;
        String cacheFolder = FileUtil.cacheFolder;
        // At the default index the app-internal cache is preferred, and the external cache dir is
        // used only when the internal one is not writable.
        if (storageIndex == -2) {
            cacheDir = ApplicationClass.getInstance().getCacheDir();
            if (!isWritableDirectory(cacheDir)) {
                cacheDir = ApplicationClass.getInstance().getExternalCacheDir();
            }
        } else if (storageIndex < 0) {
        	cacheDir = getProfileStorageDirectory(cacheFolder);
        } else {
        	cacheDir = new File(sdcardRoots[storageIndex], cacheFolder);
        }
        return cacheDir;
    }

    /**
     * Return the root folder on external storage
     */
    private static File getExternalRootDirectory() {
        File cacheDir;
        String folder = "";
        if (storageIndex == -2) {
            cacheDir = Environment.getExternalStoragePublicDirectory(folder);
        } else if (storageIndex < 0) {
            cacheDir = getProfileStorageDirectory( folder );
        } else {
            cacheDir = new File(sdcardRoots[storageIndex], folder);
        }
        return cacheDir;
    }

    private static File getAudioDirectory() {
        File res;
        String subFolder = audioStorageFolder;
        if (storageIndex == -2) {
            res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + subFolder);
        } else if ( storageIndex < 0 ) {
            res = getProfileStorageDirectory("Pictures/" + subFolder );
        } else {
            res = new File(sdcardRoots[storageIndex] + "Pictures/", subFolder);
        }

        // Audio is kept under the Pictures tree, so a ".nomedia" marker is placed beside it to
        // keep media scanners from listing the files. Anything already occupying that name as a
        // directory is deleted first, so the marker can be a plain file.
        File nomediaFile = new File(res, ".nomedia");
        if (!nomediaFile.isFile() && isWritableDirectory(res)) {
            if (nomediaFile.isDirectory()) {
                nomediaFile.delete();
            }
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                // A failure here is only logged; the audio directory is still returned.
                Log.e("Cannot create \".nomedia\" file in audio directory!");
            }
        }

        return res;
    }

    private static File getMoviesDirectory() {
        File res;
        String pathExt = videoStorageFolder;
        if (storageIndex == -2) {
            res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + pathExt);
        } else if ( storageIndex < 0 ) {
            res = getProfileStorageDirectory("Movies/" + pathExt );
        } else {
            res = new File(sdcardRoots[storageIndex] + "Movies/", pathExt);
        }
        return res;
    }

    private static File getPicturesDirectory() {
        File res;
        String pathExt = pictureStorageFolder;
        if (storageIndex == -2) {
            res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + pathExt);
        } else if ( storageIndex < 0 ) {
            res = getProfileStorageDirectory("Pictures/" + pathExt );
        } else {
            res = new File(sdcardRoots[storageIndex] + "Pictures/", pathExt);
        }
        return res;
    }

    private static File getPortraitDirectory() {
        File res;
        // File collapses the doubled separator, so this resolves to <picture folder>/Portrait.
        String pathExt = pictureStorageFolder + "//Portrait/";
        if (storageIndex == -2) {
            res = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pathExt);
            if (!isWritableDirectory(res)) {
                res = new File(Environment.getExternalStorageDirectory(), pathExt);
            }

            if (!isWritableDirectory(res)) {
                // getCacheDir re-enters getDirectory, which resets storageIndex and advances it
                // itself, so the outer index is saved and restored around the nested lookup.
                int outerIndex = storageIndex;
                res = getCacheDir();
                storageIndex = outerIndex;
            }
        } else if ( storageIndex < 0 ) {
            res = getProfileStorageDirectory( pathExt );
        } else {
            res = new File(sdcardRoots[storageIndex], pathExt);
        }
        return res;
    }

    private static boolean isWritableDirectory(File path) {
        // This has a side effect: a missing directory is created here. A directory only counts if
        // it exists or can be made, is writable, and reports more than 0 usable bytes.
        return (path != null && (path.isDirectory() || path.mkdirs()) && path.canWrite()) && (path.getUsableSpace() > 0);
    }

    /**
     * @param relativeName can be null ( root of profile folder ), or a relative path (relative to the profile folder )
     * @return the profile folder plus the given relativeFilename, or null for not able to find the location in database
     */
    private static File getProfileStorageDirectory(String relativeName) {
        DeviceProfile deviceProfile = null;
        try {
            deviceProfile = ElvavoDatabase.System.getDeviceProfile();
        } catch (Exception e ) {
            // the device profile may not be available
            Log.e(TAG, e);
        }
        if (deviceProfile != null ) {
            // Returns null when the profile cannot be read (the exception is logged and swallowed)
            // or has no stored path. getDirectory treats that null as "try the next root".
            String profilePath = deviceProfile.getString("");
            if (profilePath != null ) {
                if ( relativeName == null ) {
                    return new File(profilePath);
                } else {
                    return new File(profilePath, relativeName);
                }
            }
        }

        return null;
    }

    public static File getVideoDir() {
        return getDirectory(FileType.Video);
    }

    public static File getImageDir() {
        return getDirectory(FileType.Image);
    }

    public static File getCacheDir() {
        return getDirectory(FileType.Cache);
    }

    public static long getFileSize(File file) {
        if ( file != null && file.exists()) {
            return file.length();
        } else {
            // -1 separates "missing or null" from an existing empty file, which reports 0.
            return -1;
        }
    }

    @SuppressWarnings("resource")
    public static boolean writeStreamToFile(String destinateMediaFileName,
                                            InputStream inputStream) {
        OutputStream out = null;
        boolean success = false;
        try {
            out = new BufferedOutputStream(new FileOutputStream(
                    destinateMediaFileName));

            byte[] buffer = new byte[1024];
            int read;
            // Only end of stream (-1) ends the loop, and success means the whole stream was read
            // and written. The input stream is left open for the caller, and a failure to close
            // the output is printed but does not change the result.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            success = true;
        } catch (IOException e) {
            Log.e(TAG, e);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Zip files and output compressed data.
     *
     * @param files files going to compress
     * @param outputPathName output compressed data path name
     */
    public static void zipFiles(File[] files, String outputPathName) {
        List<String> filePaths = new ArrayList<>();
        for (File file : files) {
            filePaths.add(file.getPath());
        }

        zipFiles(filePaths.toArray(new String[filePaths.size()]), outputPathName);
    }

    /**
     * Zip files and output compressed data.
     *
     * @param filePaths path names of the files going to compress
     * @param outputPathName output compressed data path name
     */
    public static void zipFiles(String[] filePaths, String outputPathName) {
        int BUFFER = 1024;
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        boolean zipped = false;

        try {
            dest = new FileOutputStream(outputPathName);
            out = new ZipOutputStream(new BufferedOutputStream(
                                                      dest));
            byte data[] = new byte[BUFFER];

            for (String filePath : filePaths) {
                Log.d("Compress", "Adding: " + filePath);
                FileInputStream fi = new FileInputStream(filePath);
                origin = new BufferedInputStream(fi, BUFFER);

                // Entries are named by the last path segment only, so folders are flattened. Two
                // inputs with the same file name give a duplicate entry, which ZipOutputStream
                // rejects with an exception. The archive is then abandoned and its partial file
                // deleted.
                ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
            zipped = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(origin);
            closeQuietly(out);
            closeQuietly(dest);
        }
        if (!zipped && dest != null) {
            new File(outputPathName).delete();
        }
    }

    /**
     * Zip the folder as a zip. Files rejected by the callback will be skipped.
     * @param sourceFile The source {@link File} to compress.
     * @param zipFileName The compressed zip file's absolute path.
     * @param zipCallback The callback to determine if the file should be included.
     */
    public static void zipDirectory(File sourceFile, String zipFileName, ZipCallback zipCallback) {
        if (sourceFile == null || !sourceFile.exists()) {
            return;
        }

        // A single file is zipped under its bare name, with no directory part.
        if (sourceFile.isFile()) {
            zipFiles(new File[]{sourceFile}, zipFileName);
            return;
        }

        ZipOutputStream out = null;

        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            // the base path is used to slice the entry name
            String basePath = sourceFile.getAbsolutePath();
            int bufferSize = 1024;
            addToZip(basePath, sourceFile, out, bufferSize, zipCallback);

        } catch (Exception e) {
            Log.d(TAG, e.toString(), e);
        }

        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                Log.d(TAG, e.toString(), e);
            }
        }
    }

    private static void addToZip(final String basePath,
                                 final File file,
                                 final ZipOutputStream zipOutputStream,
                                 final int bufferSize,
                                 final ZipCallback callback) {
        // ignore invalid input
        if (TextUtils.isEmpty(basePath) || file == null
                || !file.exists() || zipOutputStream == null || bufferSize <= 0) {
            return;
        }

        if (file.isFile()) {
            // A null callback includes every file.
            if (callback == null || callback.shouldInclude(file)) {
                // the entry name must not start with '/'
                String entryName = file.getAbsolutePath().substring(basePath.length());
                if (entryName.startsWith("/")) {
                    entryName = entryName.substring(1);
                }

                Log.d(TAG, "Compress Adding: " + file.getName() + " zipEntryName:" + entryName);
                BufferedInputStream bis = null;
                byte[] buffer = new byte[bufferSize];
                try {
                    bis = new BufferedInputStream(new FileInputStream(file), bufferSize);
                    ZipEntry entry = new ZipEntry(entryName);
                    zipOutputStream.putNextEntry(entry);
                    int count = -1;
                    while ((count = bis.read(buffer, 0, bufferSize)) != -1) {
                        zipOutputStream.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString(), e);
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        Log.d(TAG, e.toString(), e);
                    }
                }
            } else {
                Log.d(TAG, "Skip: " + file.getName());
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    addToZip(basePath, f, zipOutputStream, bufferSize, callback);
                }
            }
        }
    }

    /**
     * Initialises the application assets on a background executor.
     */
    public static void copyAssetsInBackground(final Context context) {
        // The application context is captured so the background task does not hold on to a
        // shorter-lived context.
        final Context appContext = context.getApplicationContext();
        ElvavoServiceExecutor.submit(new Runnable() {

            @Override
            public void run() {
                AssetUtils.initAssets(appContext);
            }
        });
    }

    /**
     * Deletes a single file. Returns true only when a file was there and is gone.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        boolean result = file.delete();
        Log.d(TAG, "delete file: " + file.getAbsolutePath() + " delete result: " + result);
        return result;
    }

    public static void deleteRecursively2(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                // Children are removed first because File.delete fails on a non-empty directory.
                for (File fileChild : files) {
                    deleteRecursively2(fileChild);
                }
            }
            boolean result = file.delete();
            Log.d(TAG, "delete directory: " + file.getAbsolutePath() + " delete result: " + result);
        } else if (file.isFile()) {
            // The size is read before deletion, since length reports 0 once the file is gone.
            long fileSize = file.length();
            boolean result = file.delete();
            Log.d(TAG, "delete directory: " + file.getAbsolutePath() + " (" + formatFileSize(fileSize) + ") delete result: " + result);
        }
    }

    public static final ElvavoJsonMessageHelper.ElvavoJsonImageCacheHelper imageCacheHelper = new ElvavoJsonMessageHelper.ElvavoJsonImageCacheHelper() {

        private final FileType cacheType = FileType.Cache;

        private final Map<String, WeakReference<Drawable>> cache = Maps.newConcurrentMap();

        private String toCacheName(String key) {
            File file = getDirectory(cacheType);

            boolean urlIsFilename = false;
            String urlAsFilename = key;
            File urlAsFilenameFile = new File(file, urlAsFilename);
            try {
                // The key is used verbatim as a file name only if its canonical path stays inside
                // the cache directory and the file exists or can be created. Creating it here
                // leaves an empty placeholder file behind.
                if (isInDirectory(file, urlAsFilenameFile)) {
                    if (urlAsFilenameFile.isFile()) {
                        urlIsFilename = true;
                    } else if (urlAsFilenameFile.createNewFile()) {
                        urlIsFilename = true;
                    }
                }
            } catch (IOException e) {
                Log.d("Oh... The icon URL cannot be used as cache path directly. " + key);

            }

            if (!urlIsFilename) {
                // Fallback name: the serialized key encoded as Base64, used whenever the key
                // cannot be a plain file name.
                urlAsFilename = Base64.encodeObject((Serializable) key).replace('/', '_').replaceAll("[\r\n]", "");
            }

            return urlAsFilename;
        }

        private boolean isInDirectory(File dir, File child) throws IOException {
            // A null cache directory (no writable location) makes the key fall back to the encoded
            // form.
            if (dir == null) {
                return false;
            }
            String dirPath = dir.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            // The trailing separator makes sure "/cache2/x" is not treated as lying inside
            // "/cache".
            return childPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        }

        @Override
        public synchronized void putImage(String key, Drawable drawable) {
            if ((key == null) || (drawable == null)) {
                Log.e("JsonImageCacheHelper.saveImage gave null name or drawable!");
                return;
            }

            key = toCacheName(key);

            // Only bitmap drawables are written to disk, as lossless PNG. Other drawables live
            // only in the weak in-memory map and are lost once collected.
            if (drawable instanceof BitmapDrawable) {
                try {
                    saveBitmap(cacheType, key, ((BitmapDrawable) drawable).getBitmap(), Bitmap.CompressFormat.PNG, 100);
                } catch (IOException e) {
                    Log.e(TAG, e);
                }
            }

            // Weak references let drawables be reclaimed under memory pressure; getImage then
            // reloads them from disk.
            cache.put(key, new WeakReference<>(drawable));
        }

        @Override
        public synchronized Drawable getImage(String key) {
            if (key == null) {
                Log.e("JsonImageCacheHelper.getImage gave null name!");
                return null;
            }

            key = toCacheName(key);

            WeakReference<Drawable> ref = cache.get(key);
            Drawable cachedDrawable = null;
            if (ref != null) {
                cachedDrawable = ref.get();
            }
            // A cleared reference and a missing entry both fall through to the disk copy.
            // createFromPath yields null when that file is absent or cannot be decoded, such as an
            // empty placeholder.
            if (cachedDrawable != null) {
                return cachedDrawable;
            } else {
                File file = getFile(cacheType, key);
                if (file == null) {
                    return null;
                }
                Drawable result = Drawable.createFromPath(file.getAbsolutePath());
                if (result != null) {
                    cache.put(key, new WeakReference<Drawable>(result));
                }

                return result;
            }
        }
    };

    public enum FileType {
        /**
         * getFileType returns this for any file that is neither an image nor a video. getDirectory
         * has no folder for it and returns null.
         */
        Unsupport,
        Video,
        Image,
        ProfileImage,
        Audio,
        Asset,
        Cache,
        FileBox,
        ExternalStorage,
        ErrorReport,
        ErrorReportAtRoot
    }
}
