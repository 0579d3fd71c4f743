package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

import java.io.Serializable;

/**
 * One picked photo or video: its media store id, file path, type and the time it was taken, with
 * the caption and compress choice the user makes before sending. Passed between the picker
 * screens as a serializable extra.
 */
public class MediaObject implements Serializable {
	private final int id;
	private String path;
	private final MediaType mediaType;
	private final long mediaTakenDateMillis;
	private String caption = "";
	private boolean isVideoCompress = true;

	public MediaObject(int id, String path, MediaType mediaType, long mediaTakenDateMillis) {
		this.id = id;
		this.path = path;
		this.mediaType = mediaType;
		this.mediaTakenDateMillis = mediaTakenDateMillis;
	}

	public int getId() {
		return id;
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

	public long getMediaTakenDateMillis() {
		return mediaTakenDateMillis;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean getIsVideoCompress() {
		return isVideoCompress;
	}

	public void setIsVideoCompress(boolean isVideoCompress) {
		this.isVideoCompress = isVideoCompress;
	}
}
