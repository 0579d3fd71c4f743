/*
 * Wraps a file on disk for upload. The create methods are the only way to build one, and each ends
 * in create(File), so every item points at an existing regular file when it is made. A content URI
 * is first copied into the cache directory, and setName can override the reported name.
 */
package com.elvavo.filetransfer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A local file to send to the file server: its path, name and length.
 */
public class UploadItem {
	private final File file;
	private String name;

	private UploadItem(File file) {
		this.file = file;
	}

	public static UploadItem create(File file) throws FileNotFoundException {
		// isFile rejects missing paths and directories alike.
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("No file to upload: " + file);
		}
		return new UploadItem(file);
	}

	public static UploadItem create(String path) throws FileNotFoundException {
		if (path == null) {
			throw new FileNotFoundException("No file to upload");
		}
		return create(new File(path));
	}

	/**
	 * A file URI is used as it is. Other URIs (content://) are copied into the cache directory of
	 * the app first, under the name their provider gives.
	 */
	public static UploadItem create(Uri uri, Context context) throws FileNotFoundException {
		if (uri == null) {
			throw new FileNotFoundException("No file to upload");
		}
		// A URI with no scheme is taken as a plain path.
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
			return create(uri.getPath());
		}

		String name = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		if (name != null) {
			// Keeps only the last path segment of the provider's name, e.g. "docs/../report.pdf"
			// becomes "report.pdf", so the copy lands directly in the cache directory.
			name = new File(name).getName();
		}
		// An empty name, "." and ".." would name the directory itself, so each gets a generated
		// name instead.
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			name = FileManager.genFileName();
		}

		// A cached file with the same name is overwritten.
		File target = new File(context.getCacheDir(), name);
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException("Cannot open " + uri);
		}
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// The method declares only FileNotFoundException, so copy failures are rethrown as
			// one, carrying the cause's message.
			throw new FileNotFoundException("Cannot copy " + uri + ": " + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
		return create(target);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	/**
	 * The name set with setName, else the file's own name.
	 */
	public String getName() {
		return name != null ? name : file.getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLength() {
		return file.length();
	}
}
