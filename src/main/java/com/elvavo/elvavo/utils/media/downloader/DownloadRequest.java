/*
 * Pairs a download URL with a target object; only the URL is read back.
 */
package com.elvavo.elvavo.utils.media.downloader;

public class DownloadRequest {

	private String url;
	private Object target;
	
	public DownloadRequest(String url, Object target) {
		this.url = url;
		this.target = target;
	}

	public String getUrl() {
		return url;
	}
}
