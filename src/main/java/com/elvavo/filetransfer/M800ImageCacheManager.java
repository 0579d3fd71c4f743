package com.elvavo.filetransfer;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A process-wide cache that stores bitmaps as PNG files named
 * cacheDirectory/folder/identifier.png. For example, folder "previews" and id "x" give
 * previews/x.png. Nothing is cached until setCacheDirectory is called.
 */
public class M800ImageCacheManager {
	private static final String TAG = M800ImageCacheManager.class.getSimpleName();

	public static final String TYPE_THUMBNAIL = "thumbnails";
	public static final String TYPE_PREVIEW = "previews";

	public static final String IMAGE_FILE_EXTENSION = ".png";
	public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.PNG;
		
	private File cacheDirectory;	
	private Logger logger;
	private M800BitmapHelper bitmapHelper;
		
    private M800ImageCacheManager(Logger pLogger, M800BitmapHelper pBitmapHelper) {
		logger = pLogger;
		bitmapHelper = pBitmapHelper;
	}
	
	/**
	 * The instance is built on the first getInstance call. JVM class initialization makes that
	 * thread-safe.
	 */
	private static class LazyHolder {
        private static final Logger logger = new ElvavoLogger();
	    
		private static final M800ImageCacheManager instance = new M800ImageCacheManager(logger, new M800BitmapHelper(logger));
	}
	
	/** 
	 * Get the singleton instance of M800ImageCacheManager
	 */
	public static M800ImageCacheManager getInstance() {
	    return LazyHolder.instance;
	}

	/** Set the directory which is used to save cached images */
	public void setCacheDirectory(File pCacheDirectory) {
		// Not synchronized. Set it before other threads use the cache.
		cacheDirectory = pCacheDirectory;
	}
	
	/**
	 * Save image to disk
	 * @param destIdentifier The destinationIdentifier or any identifier which can be used to save this image uniquely
	 * @param folder Destination folder
	 * @param bitmap, The source bitmap
	 * @return The saved <code>File</code>
	 * @throws CacheException If error occurs.
	 */
	public File cacheImage(String destIdentifier, String folder, Bitmap bitmap) throws CacheException {
		if(bitmap == null) throw new CacheException("Bitmap is null", null);		
		
		// Compressing into a temp file in the same directory and then renaming it means the final
		// name never points at a half-written image.
		File targetDir = getOrCreateDir(folder, true);
		File temp = createTempImageFile(targetDir);		

		// Compress to a temp file first, then rename it to the target file
		if(temp == null) throw new CacheException("Cannot cache.", null);
		try{
			compressToFile(bitmap, temp);
		} catch (IOException e) {
			temp.delete();
			throw new CacheException(null, e);
		}
		
		File toFile = new File(targetDir, destIdentifier + IMAGE_FILE_EXTENSION);		
		// The old file is deleted before the rename. A failed delete is only logged, and the
		// rename result decides the outcome.
		if(toFile.exists()){
			boolean delok = toFile.delete();
			logger.logMessage(TAG, "delete old file:" + toFile.getPath() + " " + delok);
		}
		
		try{
			boolean ok = temp.renameTo(toFile);
			if(ok) {
				return toFile;
			} else {
				temp.delete();
				throw new CacheException("Failed to rename the temp file.", null);
			}
		} catch (SecurityException e) {
			throw new CacheException(null, e);
		}
	}
	
	/**
	 * Get a cached image file, return null if the file doesn't exist
	 * However, if the file exists, it doesn't mean that it is a REAL image file (maybe corrupted).
	 * So the caller should verify the integrity of this file before using it.
	 * (like using M800BitmapHelper.decodeBitmapFromSource(new M800FileSource(file), ...))
	 * @param destinationIdentifier The destinationIdentifier or any identifier which can be used to save this image uniquely
	 * @param folder Destination folder
	 * @return The cached file object
	 */
	public File getImageFile(String destinationIdentifier, String folder){
		// Reading never creates directories.
		File targetDir = getOrCreateDir(folder, false);
		
		if(targetDir == null || !targetDir.exists()) return null;
		
		File cacheFile = new File(targetDir, destinationIdentifier + IMAGE_FILE_EXTENSION);
		
		if(cacheFile.exists() && cacheFile.isFile()){
			return cacheFile;
		}	
		
		return null;
	}
	
	/**
	 * Get the image file saved in cache and return as bitmap.
	 * @param destIdentifier (usually the destinationIdentifier)
	 * @param type Destination folder
	 * @return The bitmap which is decoded from the cached file
	 */
	public Bitmap getImageBitmap(String destIdentifier, String type) {
		Bitmap ret = null;
				
		File file = getImageFile(destIdentifier, type);
		// The file is null when nothing is cached, and it is passed on as is.
		M800FileSource src = new M800FileSource(file);
		
		ret = bitmapHelper.decodeBitmapFromSource(src);	
		
		return ret;
	}

	/**
	 * Get or create dir for saving bitmap.
	 * The folder is only created if autoCreated is true
	 * @return Null if cacheDirectory is invalid
	 */
	private File getOrCreateDir(String type, boolean autoCreated) {
		File targetDir = null;

		if (cacheDirectory != null) {
			// A null or empty folder stores files directly in cacheDirectory.
			if (!TextUtils.isEmpty(type)) {
				targetDir = new File(cacheDirectory, type);
			} else {
				targetDir = cacheDirectory;
			}
		}
		
		if(targetDir != null && autoCreated){
			if(!targetDir.exists()){
				// A failed mkdirs is only logged. The temp file then cannot be created, and
				// cacheImage throws.
				boolean ok = targetDir.mkdirs();
				logger.logMessage(TAG, "Build dir " + targetDir.getAbsolutePath() + ", result:" + ok);
			}
		}
		
		return targetDir;
	}
	
	/**
	 * Create a temp file for image
	 * @param targetDir the directory of the temp file
	 * @return Null if tempFile cannot be created
	 */
	private File createTempImageFile(File targetDir) {
		File result = null;
		if(targetDir != null && targetDir.exists()){
			try {
				// createTempFile gives a unique IMG_…png name, so concurrent writes to one
				// directory do not collide.
				result = File.createTempFile("IMG_", IMAGE_FILE_EXTENSION, targetDir);
			} catch (Exception e) {
				logger.logMessageWithException(TAG, "Error on create tempFile:" + e.toString(), e);
			}
		}
		return result;
	}
	
	/**
	 * Save bitmap to disk
	 * @param bitmap The bitmap to store
	 * @param file The target file
	 * @throws IOException If error occurs
	 */
	private void compressToFile(final Bitmap bitmap, File file) throws IOException {
		if(bitmap != null){
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value has no effect.
				if(!bitmap.compress(IMAGE_FORMAT, 100, out)) {
					throw new IOException("Failed to compress bitmap.");
				}
			} finally {
				out.close();
			}
		}
	}
	
	/** Exception thrown on cacheing image */
	public static class CacheException extends Exception {
		private static final long serialVersionUID = -6547896741258867259L;

		public CacheException(String message, Throwable cause) {
			super(message, cause);
		}
	}	
}
