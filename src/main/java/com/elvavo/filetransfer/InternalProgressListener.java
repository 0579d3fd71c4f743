package com.elvavo.filetransfer;

import com.elvavo.chat.outgoing.M800Source;

import java.util.Map;

/**
 * Callbacks for one upload. doUpload calls onStart once before sending and onProgress about every
 * 50 ms. It ends with onComplete for HTTP 200 with a body, otherwise with onError.
 */
public interface InternalProgressListener {

	/**
	 * When error occurs in upload process
	 * @param errorCode the error code or HTTP status code
	 * @param fileBody the uploaded source
	 */
	public void onError(int errorCode, M800Source fileBody);

	/**
	 * When the upload process is completed
	 * @param status the HTTP status code
	 * @param fileUrl the URL of the uploaded file, or null if the response has no file id
	 * @param fileBody the input of doUpload(...)
	 * @param headers the values parsed from the response body
	 */
	public void onComplete(int status, String fileUrl, M800Source fileBody, Map<String, String> headers);

	/**
	 * Call every time when the progress changes.
	 * @param itemTransferred: the total number of bytes transferred
	 */
	public void onProgress(long itemTransferred);

	/**
	 * When the upload process started.
	 * @param fileBody the input of doUpload(...)
	 * @param totalSize the size of the body
	 */
	public void onStart(M800Source fileBody, long totalSize);
}
