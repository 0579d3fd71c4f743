/*
 * Deletes a remote file in two steps. First it sends a file-sharing IQ for the address over the
 * connection's channel. When the reply carries a download URL, it sends an HTTP DELETE to the
 * given URL on a background task, with that download URL used as the token in the authorization
 * header. Results reach the ProgressListener from the IQ callback or from the background task, not
 * from delete().
 */
package com.elvavo.filetransfer;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filetransfer.FileSharingRequest;
import com.elvavo.channel.packet.filetransfer.FileSharingResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoRunnable;

import java.io.IOException;
import java.net.URL;

public class FileDelete
{
	private static final String TAG = FileDelete.class.getSimpleName();

	private final IElvavoConnect connection;

	public FileDelete(IElvavoConnect connection)
	{
		this.connection = connection;
	}

	/**
	 * The return value is only the result of sending the IQ, or a not-connected code when there is
	 * no channel. The deletion itself finishes later.
	 */
	public int delete(String address, final URL url, final ProgressListener listener)
	{
		return sendDeleteRequest(address, new ElvavoIQCallback()
		{

			@Override
			public void onIQError(ElvavoIQ packet)
			{
				listener.onError(ElvavoError.UNKNOWN.getCode(), null);
			}

			@Override
			public void onIQResultForId(String requestId, ElvavoIQ response)
			{
				String downloadUrl = null;

				if (response instanceof FileSharingResponse) {
					downloadUrl = ((FileSharingResponse) response).getDownloadUrl();
				}

				// A reply that is not a FileSharingResponse, or one with an empty URL, is reported
				// as an invalid packet.
				if (TextUtils.isEmpty(downloadUrl)) {
					listener.onError(ElvavoError.INVALID_PACKET.getCode(), null);
				}
				else {
					performDelete(url, downloadUrl, listener);
				}
			}

		});
	}

	private int sendDeleteRequest(String address, ElvavoIQCallback callback)
	{
		FileSharingRequest packet = new FileSharingRequest();
		packet.setServerType(FileServerType.mfs);
		packet.setAddress(address);

		ElvavoChannel channel = connection.getChannel();
		if (channel == null) {
			return ElvavoError.NOT_CONNECTED_SERVER.getCode();
		}

		return channel.sendIQ(packet, callback);
	}

	private void performDelete(final URL url, final String downloadUrl, final ProgressListener listener)
	{
		new ElvavoRunnable()
		{

			@Override
			public void run()
			{
				// This starts as HTTP_EXECUTION_FAILED, so an IOException or a null response
				// reports that code.
				int code = ElvavoError.HTTP_EXECUTION_FAILED.getCode();
				// Reports a start with a null path and a size of -1 before any request is made.
				listener.onStarted(null, -1L);

				try {

					ElvavoConnectConfiguration config = connection.getConfiguration();

					ElvavoHttpUrlConnectionBuilder builder = new ElvavoHttpUrlConnectionBuilder(url, "DELETE")
							.setConnectTimeout(config.getSocketTimeout())
							.setReadTimeout(config.getResponseTimeout());

					FileTransferUtil.setAuthorization(builder,
							config.getApplication().getIdentifier(),
							config.getUniqueIdentifier(),
							downloadUrl);

					ElvavoHttpUrlConnection.Response response = builder.build().send(null);
					if (response != null) {
						code = response.getStatusCode();
						Log.debug(TAG, "Response status code:" + code);
					}

				}
				catch (IOException ex) {
					Log.error(TAG, "Failed to delete file", ex);
				}

				// A status of 200 goes to onFailed together with the code, and any other code goes
				// to onError.
				if (200 == code) {
					listener.onFailed(code, null, null);
				}
				else {
					listener.onError(code, null);
				}
			}

		}.submitAsync();
	}

}
