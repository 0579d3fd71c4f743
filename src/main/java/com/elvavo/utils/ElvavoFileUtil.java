/*
 * File-system helpers for logged deletes and zip extraction. deleteFile and deleteRecursively both
 * consult isSafeToDelete before removing anything. unzipFile relies on isWithinDirectory to keep
 * each extracted entry under the target directory. Results are reported as booleans, and failures
 * go to the log rather than being thrown.
 */
package com.elvavo.utils;

import com.elvavo.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ElvavoFileUtil {
    private static final String TAG = ElvavoFileUtil.class.getSimpleName();
    
	/**
	 * Safely deletes a single file, logging the caller.
	 */
	public static boolean deleteFile(File file) {
		// Hack to determine who is attempting to delete a file
		StackTraceElement[] callingFunction = Thread.currentThread().getStackTrace();
		
		// Frame 3 of the current stack is logged as class:method:line. With four or fewer frames
		// the label stays empty.
		String who = "";
		
		if (callingFunction.length > 3) {
			who = callingFunction[3].getClassName() + ":" + callingFunction[3].getMethodName() + ":" + callingFunction[3].getLineNumber();
		}
		
		if (file == null) {
			Log.warn(TAG, who + ": trying to delete: null");
			return false;
		}

		Log.warn(TAG, who + ": trying to delete: " + file.getAbsolutePath());

		if (!file.exists()) {
			return false;
		}

		if (!isSafeToDelete(file)) {
			return false;
		}

		return file.delete();
	}

	/**
	 * Deletes a directory and all of its contents; refuses to touch the root directory.
	 */
	public static boolean deleteRecursively(File file) {
		if (!isSafeToDelete(file)) {
			return false;
		}

		if (!file.exists()) {
			// A missing path counts as already deleted. An existing plain file, however, returns
			// false, because this method only removes directories.
			return true;
		}

		if (!file.isDirectory()) {
			return false;
		}

		String[] list = file.list();

		// File.list() may return null.
		if (list != null) {
			// Children are removed before the directory itself, because File.delete fails on a
			// non-empty directory. The first failure stops the walk and leaves the remaining tree
			// in place.
			for (int i = 0; i < list.length; i++) {
				File entry = new File(file, list[i]);
				
				if (entry.isDirectory()) {
					if (!deleteRecursively(entry)) {
						return false;
					}
				} else {
					Log.warn(TAG, "(delete): " + entry.toString());
					if (!entry.delete()) {
						return false;
					}
				}
			}
		}
		
		Log.warn(TAG, "(delete): " + file.toString());

		return file.delete();
	}

	public static boolean isSafeToDelete(File file) {
		if (file == null) {
			return false;
		}
	
		String absolutePath = file.getAbsolutePath();
		
		// Only the exact absolute paths "/" and "/." are refused. Every other non-null path
		// passes.
		if (absolutePath.equals("/") || absolutePath.equals("/.")) {
			Log.error("ATTEMPT TO REMOVE ROOT DIRECTORY IS NOTED!");
			return false;	
		}
		
		return true;
	}
	
	private static boolean isWithinDirectory(File dir, File target) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links before comparing. Appending the
		// separator keeps a sibling from matching: with dir "/data/app", the path "/data/app2/x"
		// fails the prefix "/data/app/".
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
	}

	public static boolean unzipFile(File zip, File locationDir, int mode) {
		ZipFile zipFile = null;
		
		if (zip != null && zip.isFile()) {
			try {
				// mode is passed straight to the ZipFile constructor as its open flags.
				zipFile = new ZipFile(zip, mode);
				// Extract the zip
				Log.verbose(TAG,"extract the zip:" + zip + " to " + locationDir);

				Enumeration<?> list = zipFile.entries();
				// An empty zip still creates the target directory
				if (!list.hasMoreElements()) {
					locationDir.mkdirs();
				}
				while (list.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) list.nextElement();
					if (entry.isDirectory()) {
						File entryDir = new File(locationDir, entry.getName());
						// An entry whose name climbs out of locationDir aborts the whole
						// extraction with false. Entries already written stay on disk.
						if (!isWithinDirectory(locationDir, entryDir)) {
							Log.error(TAG,"Unzip file entry:" + entry + " is outside of " + locationDir);
							return false;
						}
						entryDir.mkdirs();
						continue;
					} else {
						File entryFile = new File(locationDir, entry.getName());
						if (!isWithinDirectory(locationDir, entryFile)) {
							Log.error(TAG,"Unzip file entry:" + entry + " is outside of " + locationDir);
							return false;
						}
						// Parent directories are created because a zip may list a file without
						// first listing its directory entry.
						if(!entryFile.isFile()) {
							File entryFileDir = entryFile.getParentFile();
							if(entryFileDir != null)
								entryFileDir.mkdirs();
						}

						InputStream extractedStream = null;
						FileOutputStream outputStream = null;
						try {
							extractedStream = zipFile.getInputStream(entry);
							outputStream = new FileOutputStream(entryFile);
							// Data is copied in 200 KiB chunks until read returns no more bytes.
							byte[] b = new byte[200 * 1024];
							int i;
							while ((i = extractedStream.read(b)) > 0) {
								outputStream.write(b, 0, i);
							}
						} catch (Exception e) {
							Log.error(TAG,"Unzip file extract:" + entry + " failure-" + e.getLocalizedMessage(), e);
							return false;
						} finally {
							if(outputStream != null) {
								try {
									outputStream.close();
								} catch (Exception e2) {
									Log.error(TAG,"Close extracted file:" + entry + " failure-" + e2.getLocalizedMessage(),e2);
								}
							}
							if(extractedStream != null) {
								try {
									extractedStream.close();
								} catch (Exception e2) {
									Log.error(TAG,"Close extracted file:" + entry + " failure-" + e2.getLocalizedMessage(),e2);
								}
							}
						}
					}
				}
				// A return inside the finally block replaces this value. If closing the zip fails,
				// the caller gets false even after every entry was extracted.
				return true;
			} catch (Exception e) {
				Log.error(TAG,"Unzip file:" + zip + " failure-" + e.getLocalizedMessage(),e);
			} finally {
				if(zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						Log.error(TAG,"Close zip file:" + zip + " failure-" + e.getLocalizedMessage(),e);
						return false;
					}
				}
			}
		}
		
		// Reached when zip is null or not a regular file, or after an exception was logged.
		return false;
	}
}
