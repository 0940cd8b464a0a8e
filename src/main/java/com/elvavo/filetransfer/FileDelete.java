/*
 * Deletes a remote file in two steps. A FileSharingRequest IQ for the user's mfs server is sent
 * over the connection's channel, and the token from its response authorizes an HTTP DELETE of the
 * file URL on a background IO thread. Every outcome after sending reaches the caller through the
 * ProgressListener, while deleteRemoteFile's return value only reports whether the request could
 * be sent.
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
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nonnull;

public class FileDelete {
	private final static String logTag = FileDelete.class.getSimpleName();

	private final IElvavoConnect connection;

	public FileDelete(final IElvavoConnect connect) {
		this.connection = connect;
	}

	/**
	 * Returns channel.sendIQ's result, or the NOT_CONNECTED_SERVER code when there is no channel,
	 * in which case the callback never runs.
	 */
	public int deleteRemoteFile(
			final @Nonnull String userJid,
			final @Nonnull URL url,
			final @Nonnull ProgressListener listener) {
		ElvavoIQCallback callback = new ElvavoIQCallback() {
			@Override
			public void error(ElvavoIQ response) {
				listener.transferFailed(ElvavoError.UNKNOWN.code(), null);
			}

			@Override
			public void complete(String taskId, ElvavoIQ response) {
				if (response instanceof FileSharingResponse) {
					String token = ((FileSharingResponse) response).getToken();
					// A response without a token, or of another packet type, falls through to
					// INVALID_PACKET.
					if (!TextUtils.isEmpty(token)) {
						performDelete(url, token, listener);
						return;
					}
				}
				listener.transferFailed(ElvavoError.INVALID_PACKET.code(), null);
			}
		};

		return sendDeleteRequest(userJid, callback);
	}

	private int sendDeleteRequest(String userJid, ElvavoIQCallback callback) {
		FileSharingRequest request = new FileSharingRequest();
		request.setServerType(FileServerType.mfs);
		request.setUserJid(userJid);

		ElvavoChannel channel = connection.getChannel();
		if (null == channel) {
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}

		return channel.sendIQ(request, callback);
	}

	private void performDelete(final URL url, final String token, final ProgressListener listener) {
		new ElvavoRunnable() {
			@Override
			public void run() {
				// Starts as HTTP_EXECUTION_FAILED, so a caught IOException or a null response
				// reports that code.
				int statusCode = ElvavoError.HTTP_EXECUTION_FAILED.code();
				// The file size is unknown here, hence null path and -1.
				listener.transferStarted(null, -1L);
				try {
					ElvavoConnectConfiguration configuration = connection.getConfiguration();
					ElvavoHttpUrlConnectionBuilder builder =
							new ElvavoHttpUrlConnectionBuilder(url, "DELETE")
									.connectionTimeout(configuration.getHttpConnectionTimeout())
									.readTimeout(configuration.getHttpSocketTimeout());
					FileTransferUtil.addAuthorizationHeader(builder,
							configuration.getApplication().getIdentifier(),
							configuration.getDeviceId(),
							token);

					ElvavoHttpUrlConnection.Response response = builder.build().execute(null);
					if (response != null) {
						statusCode = response.getStatusCode();
						Log.d(logTag, "Response status code:" + statusCode);
					}
				} catch (IOException e) {
					Log.e(logTag, "Failed to delete file", e);
				}
				// Only exactly 200 counts as success; a 204, for example, goes to transferFailed
				// with 204.
				if (HttpURLConnection.HTTP_OK == statusCode) {
					listener.transferFinished(statusCode, null, null);
				} else {
					listener.transferFailed(statusCode, null);
				}
			}
		}.executeOnBackgroundIOThread();
	}
}
