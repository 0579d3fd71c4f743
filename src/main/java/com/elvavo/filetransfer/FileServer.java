/*
 * Lists server storage areas, each holding a path template with one %s for the application and a
 * MIME type.
 */
package com.elvavo.filetransfer;

import java.util.Locale;

public class FileServer
{

	public enum Store {
		files("files/%s/", "application/octet-stream"),
		video("transcoding/%s/", "application/octet-stream"),
		maaiime("profile/%s/video/", "video/mp4"),
		cover("profile/%s/cover/", "application/octet-stream"),
		profile("profile/%s/", "application/octet-stream"),
		;

		String path;
		String mimeType;

		Store(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}

		/**
		 * Fills %s with the application, so files with "app" becomes "files/app/". The locale
		 * argument has no matching format specifier.
		 */
		public String formatPath(String application) {
			return String.format(this.path, application, Locale.getDefault());
		}

		public String getMimeType() {
			return this.mimeType;
		}
	}

}
