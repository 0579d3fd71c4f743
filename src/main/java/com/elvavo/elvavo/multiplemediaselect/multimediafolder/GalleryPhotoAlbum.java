/*
 * Holds one media-store bucket as the album grid shows it: its id, display name, item count, date,
 * the file path of one of its rows used as the cover, and whether it lists photos or videos.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

public class GalleryPhotoAlbum {
	private long bucketId;
	private int count;
	private String bucketName;
	private String dateTaken;
	private String path;
	private MediaType mediaType;

	public void setCount(int count) {
		this.count = count;
	}

	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public void setDateTaken(String dateTaken) {
		this.dateTaken = dateTaken;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType type) {
		mediaType = type;
	}
}
