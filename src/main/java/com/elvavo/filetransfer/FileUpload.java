/*
 * Uploads a local source to a file server in two stages. First, upload sends a file-sharing IQ
 * request over the connection's channel. Then, when an mfs-type FileSharingResponse comes back, a
 * task on the connection's scheduler POSTs the file as multipart through doUpload. A shared map
 * keyed by message id and source path holds one cancel flag per in-flight upload: addUploadTask
 * refuses a key already present, cancelUpload sets flags, and the progress callback stops the
 * transfer when its flag is set or its entry is gone. Results and failures reach the caller only
 * through the InternalProgressListener.
 */
package com.elvavo.filetransfer;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filetransfer.FileSharingRequest;
import com.elvavo.channel.packet.filetransfer.FileSharingResponse;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.packet.XMPPError;

public class FileUpload {

	private static final String TAG = FileUpload.class.getSimpleName();

	/**
	 * Internal error codes of FileUpload.
	 */
	public enum InternalError {
		GENERIC_ERROR(900),
		FEATURE_NOT_SUPPORT(901);

		private int code;

		InternalError(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final IElvavoConnect connection;
	/**
	 * Holds one cancel flag per in-flight upload. An entry is added when the IQ result arrives and
	 * removed when the scheduled task ends, and isUploadCancelled treats a missing entry as
	 * cancelled.
	 */
	private final Map<UploadKey, AtomicBoolean> uploadTasks;

	public FileUpload(IElvavoConnect connection) {
		this.connection = connection;
		this.uploadTasks = new ConcurrentHashMap<UploadKey, AtomicBoolean>();
	}

	/**
	 * Cancel the upload action if the task exists in the upload tasks.
	 * If sourceId is null, all upload tasks are cancelled.
	 *
	 * @param messageId the id of the upload
	 * @param sourceId the path of the source, or null to cancel every task
	 * @return false if no task matches the given key
	 */
	public boolean cancelUpload(String messageId, String sourceId) {
		// With a null sourceId every flag is set, messageId is ignored and the result is true even
		// if the map is empty. Otherwise messageId must be non-null, because UploadKey.hashCode
		// dereferences it during the lookup.
		boolean success = true;

		if (sourceId == null) {
			for (AtomicBoolean cancelFlag : uploadTasks.values()) {
				cancelFlag.set(true);
			}
		} else {
			AtomicBoolean cancelFlag = uploadTasks.get(new UploadKey(messageId, sourceId));
			if (cancelFlag != null) {
				cancelFlag.set(true);
			} else {
				success = false;
			}
		}

		return success;
	}

	public void upload(final FileUploadInfo info,
			final boolean transcode,
			final FileServer.Store store,
			final InternalProgressListener listener) {

		IM800Message.MessageContentType contentType = info.getContentType();
		final String fileToken = info.getToken();
		final String fileName = info.fileName; // Could be null

		final M800Source source = info.getSource();
		// The key's message id depends on the factory used: the token for createWithToken, the
		// file name for createWithFileName, or the explicit id for createWithIdAndToken.
		final UploadKey sourceKey = new UploadKey(info.id, source.getPath());

		FileSharingRequest fileSharingRequest = new FileSharingRequest(contentType, transcode);
		fileSharingRequest.setServerType(FileServerType.mfs);
		// The token goes out as the request address and the possibly null file name as the group
		// id.
		fileSharingRequest.setAddress(fileToken);
		fileSharingRequest.setGroupId(fileName);

		// sendRequest returns a status code at once, while the callback below runs later when the
		// server answers.
		final int statusCode = sendRequest(fileSharingRequest, new ElvavoIQCallback() {

			@Override
			public void onIQResultForId(final String iqId, final ElvavoIQ iq) {

				final String path = source.getPath();
				Runnable sendTask = new Runnable() {

					@Override
					public void run() {
						boolean hasHandled = false;
						boolean isCancelled = false;
						// A non-response IQ, a non-mfs server type, a null download URL, an
						// unparsable upload URI or a cancellation all leave hasHandled false and
						// fall through to the error report below.
						if (iq instanceof FileSharingResponse) {
							Log.debug(TAG, "Successfully prepared file sharing, start to upload file...");

							FileSharingResponse response = (FileSharingResponse) iq;
							FileServerType fileServerType = response.getServerType();

							// Handle the file upload action according to the type of file server
							if (FileServerType.mfs == fileServerType) {
								Log.debug(TAG, "Upload to MFS server...");

								String uploadPath = response.getUploadUrl();
								String fileUrl = response.getDownloadUrl();

								if (fileUrl != null) {
									URI uploadUri = null;
									try {
										uploadUri = new URI(uploadPath);
									} catch (URISyntaxException e) {
										Log.error(TAG, "File upload URISyntaxException:", e);
									}

									// Checking here means a cancel that lands between the IQ
									// result and the task start skips the POST and is reported as
									// FILE_UPLOAD_CANCELLED.
									isCancelled = isUploadCancelled(sourceKey);
									if (uploadUri != null & !isCancelled) {
										// doUpload reports its own completion or errors to the
										// listener, so the task counts as handled whatever code
										// doUpload returns.
										doUpload(uploadUri, fileUrl, source, sourceKey, transcode, store, listener);
										hasHandled = true;
									}
								}

							}

						}

						if (!hasHandled) {
							listener.onError(isCancelled ? ElvavoError.FILE_UPLOAD_CANCELLED.getCode() : ElvavoError.FILE_UPLOAD_HOST_NOT_FOUND.getCode(), source);
						}

						Log.debug(TAG, "FileUpload removed upload task from list -- " + path);
						// The entry is removed even on failure, so the same key can be uploaded
						// again and later cancelUpload calls for it return false.
						removeUploadTask(sourceKey);
					}
				};

				// The flag is registered before the task is scheduled, so the task's cancel checks
				// find it. A key already in flight gets FILE_UPLOAD_DUPLICATE_FILE and no task is
				// scheduled.
				if (addUploadTask(sourceKey)) {
					connection.getScheduler().execute(sendTask);
					Log.debug(TAG, "FileUpload added upload task in list -- " + path);
				}
				else {
					listener.onError(ElvavoError.FILE_UPLOAD_DUPLICATE_FILE.getCode(), source);
				}
			}
			
			@Override
			public void onIQError(ElvavoIQ iq) {
				Log.error(TAG, "Failed to request file sharing!");
				// A cancel-type feature-not-implemented error maps to not supported, any
				// modify-type error maps to rejected, and everything else maps to request failed.
				if (iq.getError().getType() == XMPPError.Type.CANCEL && XMPPError.Condition.feature_not_implemented.toString().equalsIgnoreCase(iq.getError().getCondition())) {
					listener.onError(ElvavoError.FILE_UPLOAD_FEATURE_NOT_SUPPORTED.getCode(), source);
				} else if (iq.getError().getType() == XMPPError.Type.MODIFY) {
					listener.onError(ElvavoError.FILE_UPLOAD_REQUEST_REJECTED.getCode(), source);
				} else {
					listener.onError(ElvavoError.FILE_UPLOAD_REQUEST_FAILED.getCode(), source);
				}
			}
		});

		// A failure to send, such as NOT_CONNECTED_SERVER when there is no channel, is reported
		// here with the same status code.
		if (statusCode != ElvavoError.NO_ERROR.getCode()) {
			listener.onError(statusCode, source);
		}
	}
	
	/**
	 * Synchronized so the containsKey-then-put pair is atomic; the concurrent map alone would let
	 * two uploads of the same key both pass the check.
	 */
	private synchronized boolean addUploadTask(UploadKey key) {
		if (uploadTasks.containsKey(key)) {
			return false;
		} else {
			uploadTasks.put(key, new AtomicBoolean(false));
			return true;
		}
	}

	private synchronized void removeUploadTask(UploadKey key) {
		uploadTasks.remove(key);
	}

	/**
	 * Returns true for a missing key, so a task whose entry was already removed behaves as
	 * cancelled.
	 */
	private synchronized boolean isUploadCancelled(UploadKey key) {
		AtomicBoolean cancelFlag = uploadTasks.get(key);
		return cancelFlag == null || cancelFlag.get();
	}

	/**
	 * Returns the NOT_CONNECTED_SERVER code instead of sending when the connection has no channel;
	 * otherwise it returns whatever sendIQ returns.
	 */
	protected int sendRequest(FileSharingRequest fileSharingRequest, ElvavoIQCallback callback) {
		ElvavoChannel channel = connection.getChannel();
		return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.getCode() : channel.sendIQ(fileSharingRequest, callback);
	}

	/**
	 * Returns the HTTP status, UNKNOWN_USER's code, or -1 when no response was obtained, and
	 * notifies the listener on each of these paths when one is given.
	 */
	protected int doUpload(
			final URI uploadUri, final String fileUrl, final M800Source fileBody, final UploadKey sourceKey, final boolean transcode,
			final FileServer.Store store, final InternalProgressListener listener) {

		Map<String, String> responseMap = null;
		int statusCode = -1;

		final ElvavoConnectConfiguration configuration = connection.getConfiguration();
		String userId = configuration.getUserId();
		if(userId == null){
			if (listener != null) {
				listener.onError(ElvavoError.UNKNOWN_USER.getCode(), fileBody);
			}
			return ElvavoError.UNKNOWN_USER.getCode();
		}

		// The full id has the form "userId@applicationGroup"; store.formatPath turns it into the
		// path resolved against the upload URI.
		userId += "@" + configuration.getApplicationGroup();
		String destId = fileBody.getPath();

		ElvavoHttpUrlConnection.Response response = null;

		try {
			URI targetUri = uploadUri.resolve(store.formatPath(userId));
			URL url = new URL(targetUri.toString());

			Log.debug(TAG, "Upload url:" + url);
			Log.debug(TAG, "Upload token: [hidden]");

			ElvavoHttpUrlConnectionBuilder builder = new ElvavoHttpUrlConnectionBuilder(url, "POST");
			// The socket timeout bounds connecting and the response timeout bounds each read.
			builder.setConnectTimeout(configuration.getSocketTimeout()).setReadTimeout(configuration.getResponseTimeout());

			final String appId = configuration.getApplication().getIdentifier();
			final String userIdentifier = configuration.getUniqueIdentifier();
			// The authorization is built from the application identifier, the user's unique
			// identifier and the download URL from the IQ response.
			FileTransferUtil.setAuthorization(builder, appId, userIdentifier, fileUrl);

			if(transcode) {
				builder.addHeader("Transcode", "1");
			}

			ElvavoHttpUrlConnection elvavoConnection = builder.build();

			Log.debug(TAG, "FileBody:" + destId);

			if (listener != null) {
				listener.onStart(fileBody, fileBody.getSize());
			}

			// The progress callback is called at most every 50 ms. Returning false stops the
			// transfer, which happens once the flag is set or the task's entry is removed.
			response = elvavoConnection.uploadMultipart(fileBody, store, new ElvavoHttpUrlConnection.ProgressListener() {

				@Override
				public boolean onProgress(long transferred, long total) {
					Log.debug(TAG, "transferred: " + transferred + "/" + total);

					if (listener != null) {
						listener.onProgress(transferred);
					}

					return !isUploadCancelled(sourceKey);
				}

				@Override
				public int getUpdateIntervalMillis() {
					// Notification interval
					return 50;
				}

			});

		} catch (IOException e) {
			Log.error(TAG, "Failed to execute http request", e);
		}

		// An IOException or a null response is reported as FILE_UPLOAD_HTTP_EXCEPTION, and the
		// method returns -1.
		if (response == null) {
			if (listener != null) {
				listener.onError(ElvavoError.FILE_UPLOAD_HTTP_EXCEPTION.getCode(), fileBody);
			}
			return statusCode;
		}

		statusCode = response.getStatusCode();
		Log.debug(TAG, "FileUpload result code:" + statusCode);

		if (listener != null) {
			String body = response.getBody();
			// A missing body turns any status into 204, so a 200 without a body is reported as
			// error 204. Because this sits inside the listener check, the returned code keeps the
			// raw status when listener is null.
			if(body == null){
				statusCode = HttpURLConnection.HTTP_NO_CONTENT;
			}
			if (HttpURLConnection.HTTP_OK == statusCode) {
				responseMap = FileTransferUtil.parseJsonMap(body);
				// When the JSON body has a fileId, the file URL is the files store path for that
				// id resolved against the upload URI; otherwise onComplete gets a null URL.
				String fileId = responseMap.get("fileId");
				String absoluteFileUrl = null;
				if(fileId != null){
					absoluteFileUrl =  uploadUri.resolve(FileServer.Store.files.formatPath(fileId)).toString();
				}
				listener.onComplete(statusCode, absoluteFileUrl, fileBody, responseMap);
			} else {
				listener.onError(statusCode, fileBody);			}
		}

		return statusCode;
	}

	/**
	 * Carries the inputs for one upload. The three factories differ in which of token and file
	 * name is set and which value becomes the id used in the task key.
	 */
	public static class FileUploadInfo {
		private M800Source source;
		private String token;
		private String fileName;
		private String id;
		private IM800Message.MessageContentType contentType;

		public static FileUploadInfo createWithToken(M800Source source, String token, IM800Message.MessageContentType contentType) {
			return new FileUploadInfo(source, token, null, token, contentType);
		}

		public static FileUploadInfo createWithFileName(M800Source source, String fileName, IM800Message.MessageContentType contentType) {
			return new FileUploadInfo(source, null, fileName, fileName, contentType);
		}

		public static FileUploadInfo createWithIdAndToken(M800Source source, String token, String id, IM800Message.MessageContentType contentType) {
			return new FileUploadInfo(source, token, null, id, contentType);
		}

		private FileUploadInfo(M800Source source, String token, String fileName, String id, IM800Message.MessageContentType contentType) {
			this.source = source;
			this.token = token;
			this.fileName = fileName;
			this.id = id;
			this.contentType = contentType;
		}

		public M800Source getSource() {
			return source;
		}

		public String getToken() {
			return token;
		}

		public IM800Message.MessageContentType getContentType() {
			return contentType;
		}
	}

	/**
	 * Two keys are equal only when both strings match, and both must be non-null because equals
	 * and hashCode dereference them. The hash is 31 times messageId's hash plus sourceId's hash.
	 */
	public static class UploadKey {
		private String messageId;
		private String sourceId;

		public UploadKey(String messageId, String sourceId) {
			this.messageId = messageId;
			this.sourceId = sourceId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			UploadKey key = (UploadKey) o;

			if (!messageId.equals(key.messageId)) return false;
			if (!sourceId.equals(key.sourceId)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = messageId.hashCode();
			result = 31 * result + sourceId.hashCode();
			return result;
		}
	}
}
