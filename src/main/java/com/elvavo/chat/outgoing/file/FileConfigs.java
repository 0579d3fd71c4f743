package com.elvavo.chat.outgoing.file;

/**
 * This class contain configurations that are used for outgoing file messages.
 */
public class FileConfigs {
	/**
	 * Every getter returns a fixed constant.
	 */
	public int getMaxDurationSeconds() {
		return 60;
	}

	public int getPreviewSampleSize() {
		return 512;
	}

	/**
	 * In units of pixels.
	 */
	public int getPreviewMaxWidth() {
		return 768;
	}

	/**
	 * In units of pixels.
	 */
	public int getPreviewMaxHeight() {
		return 432;
	}

	/**
	 * In units of bytes.
	 */
	public int getPreviewMaxBytes() {
		// 100 * 1000 = 100,000 bytes, counted in decimal rather than 1024-based units.
		return 100 * 1000;
	}

	/**
	 * In units of bytes.
	 */
	public int getThumbnailMaxBytes() {
		return 14 * 1000;
	}

	/**
	 * In units of bytes.
	 */
	public int getMaxFileBytes() {
		// 200,000,000 bytes, which is 200 decimal megabytes.
		return 200000000;
	}
}
