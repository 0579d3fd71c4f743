package com.elvavo.filetransfer;

import java.util.Map;

/**
 * Progress of one UploadItem sent to the file server.
 */
public interface _ProgressListener {

	void transferStarted(UploadItem uploadItem, long totalBytes);

	void transferred(long num);

	void transferFailed(int code, UploadItem uploadItem);

	/**
	 * @param url the download URL of the uploaded file
	 * @param fileInfos what the file server answered about the file (fileId, expires, ...)
	 */
	void transferFinished(int code, String url, UploadItem uploadItem, Map<String, String> fileInfos);
}
