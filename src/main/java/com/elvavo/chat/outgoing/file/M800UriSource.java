/*
 * Adapts a content Uri to M800Source, resolving the path, size and name lazily and caching each
 * answer in its own field. Size and name are read together from the content resolver's openable
 * columns. If that fails, the size falls back to an asset file descriptor's length, the name to
 * the Uri's last path segment, and the path to the Uri's own path.
 */
package com.elvavo.chat.outgoing.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.common.base.Preconditions;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.utils.ElvavoUriUtil;

import java.io.File;
import java.io.IOException;

public class M800UriSource implements M800Source {
	private Uri uri;
	private Context context;

	private String cachedPath = null;
	/**
	 * -1 marks an unknown size, and it is also what getSize returns when every lookup fails.
	 */
	private long cachedSize = -1;
	private String cachedName = null;

	public M800UriSource(Context context, Uri uri) {
		Preconditions.checkNotNull(uri);
		Preconditions.checkNotNull(context);

		this.uri = uri;
		// Keeping the application context means the source does not hold a reference to a
		// shorter-lived context.
		this.context = context.getApplicationContext();
	}

	@Override
	public String getPath() {
		if (cachedPath == null) {
			cachedPath = ElvavoUriUtil.getPath(context, uri);

			if (cachedPath == null) {
				cachedPath = uri.getPath();
			}
		}
		return cachedPath;
	}

	@Override
	public long getSize() {
		if (cachedSize == -1) {
			loadMetadata();

			// The provider may not supply a size column, so the descriptor length is tried next;
			// an IOException leaves the size at -1.
			if (cachedSize == -1) {
				try {
					AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
					cachedSize = assetFileDescriptor.getLength();
					assetFileDescriptor.close();
				} catch (IOException e) {
				}
			}
		}
		return cachedSize;
	}

	@Override
	public String getContentType() {
		if (cachedName == null ) {
			// loadMetadata also sets the size, so a later getSize call may skip its own query.
			loadMetadata();

			if (cachedName == null) {
				cachedName = uri.getLastPathSegment();
			}
		}
		return cachedName;
	}

	public File getFile() {
		return new File(getPath());
	}

	private void loadMetadata() {
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME};

		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (columnIndex != -1) {
						cachedSize = cursor.getLong(columnIndex);
					}

					columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (columnIndex != -1) {
						cachedName = cursor.getString(columnIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
	}
}
