/*
 * Uploads a local file source in two phases. First an IQ request over the connection's channel
 * asks for an upload URL and token. When the reply arrives, a background IO task POSTs the file to
 * that URL with an authorization header. A concurrent map of cancel flags, keyed by the source's
 * path, is shared by the background task, the progress callback and cancelUpload, so two uploads
 * of one path can't be registered at once and a flag set from another thread ends the upload.
 * Outcomes go to the InternalProgressListener, either as transferFailed with an error code or as
 * transferFinished with the parsed server reply.
 */
package com.elvavo.filetransfer;

import android.support.annotation.NonNull;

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

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.XMPPError;

public class FileUpload {
    private static final String TAG = FileUpload.class.getSimpleName();

    /**
     * Value returned from getProgressInterval of the progress listener that doUpload passes to the
     * connection.
     */
    private static final int PROGRESS_INTERVAL = 50;

    /**
     * Local error codes; each constant carries a fixed code (900 or 901) that getCode returns.
     */
    public static enum InternalError {
        GENERIC_ERROR(900),
        FEATURE_NOT_SUPPORT(901);

        private int code;

        private InternalError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final IElvavoConnect connect;
    /**
     * Holds one cancel flag per source path while that path's background task runs. It is a
     * ConcurrentHashMap because cancelUpload reads it without the lock that addTask, removeTask
     * and isCancelled hold.
     */
    private final Map<String, AtomicBoolean> cancelFlags;

    public FileUpload(@NonNull IElvavoConnect connect) {
        this.connect = connect;
        cancelFlags = new ConcurrentHashMap<>();
    }

    /**
     * Sets the flag for one registered path, or for every registered path when path is null. A
     * non-null path returns false when it has no entry, for example before the server has answered
     * the sharing request, because entries are added only in the IQ callback. The null case
     * returns true even when nothing is registered.
     */
    public boolean cancelUpload(@Nullable String path) {
        boolean retVal = false;

        if (path == null) {
            for (AtomicBoolean ab : cancelFlags.values()) {
                ab.set(true);
            }
            retVal = true;
        }
        else {
            AtomicBoolean ab = cancelFlags.get(path);
            if (ab != null) {
                ab.set(true);
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Step 1 runs on the caller's thread: it builds an MFS sharing request for a user JID or a
     * group id and sends it. The IQ callback then registers the path and hands steps 2 to 4 to a
     * background IO thread.
     */
    public void uploadFile(@NonNull final M800Source fileToUpload, @Nullable final String targetJid, @Nullable final String targetGroupId, final boolean transcode, final IM800Message.MessageContentType contentType, final FileServer.Store store, @NonNull final InternalProgressListener listener) {
        final FileSharingRequest request = new FileSharingRequest(contentType, transcode);
        request.setServerType(FileServerType.mfs);
        request.setUserJid(targetJid);
        request.setGroupId(targetGroupId);

        //Step 1: send out request for upload token / url
        int result = requestFileSharing(request, new ElvavoIQCallback() {
            @Override
            public void complete(String packetId, ElvavoIQ response) {
                // The source path is the key into cancelFlags, both for the duplicate check and
                // for cancellation.
                final String path = fileToUpload.getPath();
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        URI uri = null;
                        boolean canceled = false;
                        boolean requestResult = false;

                        //Step 2: parse and extract the info(url/token) from response IQ
                        if (response instanceof FileSharingResponse) {
                            Log.d(TAG, "Successfully prepared file sharing, start to upload file...");

                            FileSharingResponse fsp = (FileSharingResponse) response;
                            FileServerType serverType = fsp.getServerType();
                            if (FileServerType.mfs == serverType) {
                                Log.d(TAG, "Upload to MFS server...");
                                String url = fsp.getUrl();
                                String token = fsp.getToken();

                                if (token != null) {
                                    try {
                                        uri = new URI(url);
                                    } catch (URISyntaxException e) {
                                        Log.e(TAG, "File upload URISyntaxException:", e);
                                    }

                                    // This check comes just before uploading, so a cancel issued
                                    // while the task waited in the queue skips the upload, which
                                    // is then reported as FILE_UPLOAD_CANCELLED.
                                    canceled = isCancelled(path);
                                    if (!canceled & uri != null) {
                                        //Step 3: Upload file and notify listener
                                        doUpload(uri, token, fileToUpload, transcode, store, listener);
                                        // doUpload reports its own failures to the listener, so
                                        // requestResult only records that an upload was attempted;
                                        // this keeps a second failure callback from firing below.
                                        requestResult = true;
                                    }
                                }
                            }
                        }

                        // This branch is reached for a reply that isn't a FileSharingResponse, a
                        // non-MFS server type, a null token, an unparsable URL, or cancellation.
                        // Cancellation gets FILE_UPLOAD_CANCELLED; every other case gets
                        // FILE_UPLOAD_HOST_NOT_FOUND.
                        if (!requestResult) {
                            listener.transferFailed((canceled ? ElvavoError.FILE_UPLOAD_CANCELLED : ElvavoError.FILE_UPLOAD_HOST_NOT_FOUND).code(), fileToUpload);
                        }

                        // The entry is removed whatever the task's outcome, so the same path can
                        // be uploaded again, and later cancelUpload calls for it return false.
                        Log.d(TAG, "FileUpload removed upload task from list -- " + path);
                        //Step 4, clean up and exit
                        removeTask(path);
                    }
                };

                // A second upload of a path whose task is still registered is refused with
                // FILE_UPLOAD_DUPLICATE_FILE instead of running twice.
                if (addTask(path)) {
                    connect.getScheduler().submitToBackgroundIOThread(task);
                    Log.d(TAG, "FileUpload added upload task in list -- " + path);
                } else {
                    listener.transferFailed(ElvavoError.FILE_UPLOAD_DUPLICATE_FILE.code(), fileToUpload);
                }
            }

            @Override
            public void error(ElvavoIQ response) {
                Log.e(TAG, "Failed to request file sharing!");

                // Maps the IQ error: type CANCEL with condition feature_not_implemented (compared
                // case-insensitively) gives FEATURE_NOT_SUPPORTED, any MODIFY error gives
                // REQUEST_REJECTED, and anything else gives REQUEST_FAILED.
                if (response.getError().getType() == XMPPError.Type.CANCEL && XMPPError.Condition.feature_not_implemented.toString().equalsIgnoreCase(response.getError().getCondition()))
                    listener.transferFailed(ElvavoError.FILE_UPLOAD_FEATURE_NOT_SUPPORTED.code(), fileToUpload);
                else if (response.getError().getType() == XMPPError.Type.MODIFY)
                    listener.transferFailed(ElvavoError.FILE_UPLOAD_REQUEST_REJECTED.code(), fileToUpload);
                else
                    listener.transferFailed(ElvavoError.FILE_UPLOAD_REQUEST_FAILED.code(), fileToUpload);
            }
        });

        // A non-success code from sending the request, such as NOT_CONNECTED_SERVER when there is
        // no channel, is passed to the listener unchanged.
        if (result != ElvavoError.NO_ERROR.code()) {
            listener.transferFailed(result, fileToUpload);
        }
    }

    /**
     * The check and the insert happen under the instance lock, so two tasks for the same path
     * can't both register; a duplicate gets false.
     */
    private synchronized boolean addTask(String path) {
        boolean retVal = false;

        if (!cancelFlags.containsKey(path)) {
            cancelFlags.put(path, new AtomicBoolean(false));
            retVal = true;
        }

        return retVal;
    }

    private synchronized void removeTask(String path) {
        cancelFlags.remove(path);
    }

    /**
     * A missing entry counts as cancelled, so once removeTask has run, any later check for that
     * path reports cancellation.
     */
    private synchronized boolean isCancelled(String path) {
        AtomicBoolean cancelFlag = cancelFlags.get(path);
        return (cancelFlag == null) || cancelFlag.get();
    }

    /**
     * Returns NOT_CONNECTED_SERVER without sending when the connection has no channel; otherwise
     * it returns the channel's own result code for sendIQ.
     */
    protected int requestFileSharing(@NonNull FileSharingRequest request, @Nullable ElvavoIQCallback callback) {
        ElvavoChannel channel = connect.getChannel();
        return channel == null ? ElvavoError.NOT_CONNECTED_SERVER.code() : channel.sendIQ(request, callback);
    }

    protected int doUpload(@NonNull final URI uri, @NonNull final String token, final M800Source source, final boolean transcode, final FileServer.Store store, final InternalProgressListener listener) {
        int statusCode;

        final ElvavoConnectConfiguration configuration = connect.getConfiguration();
        if (configuration.getUsername() == null) {
            statusCode = ElvavoError.UNKNOWN_USER.code();
            if (listener != null) listener.transferFailed(statusCode, source);
        } else {
            String fullUsername = configuration.getUsername() + "@" + configuration.getCarrierName();
            final String path = source.getPath();
            ElvavoHttpUrlConnection.Response response = null;
            try {
                URI fullUri = uri.resolve(store.genStorePath(fullUsername));
                URL url = new URL(fullUri.toString());
                Log.d(TAG, "Upload url:" + url);
                ElvavoHttpUrlConnectionBuilder connectionBuilder = new ElvavoHttpUrlConnectionBuilder(url, "POST")
                        .connectionTimeout(configuration.getHttpConnectionTimeout())
                        .readTimeout(configuration.getHttpSocketTimeout());
                // Adds the ELVAVO-SSO Authorization header, built by FileTransferUtil from the app
                // identifier, device id and upload token.
                FileTransferUtil.addAuthorizationHeader(connectionBuilder, configuration.getApplication().getIdentifier(), configuration.getDeviceId(), token);
                if (transcode) {
                    connectionBuilder.newHeader("Transcode", "1");
                }

                ElvavoHttpUrlConnection connection = connectionBuilder.build();
                Log.d(TAG, "FileBody:" + source.getPath());
                // transferStarted fires before the upload begins, with the source's full length as
                // the total.
                if (listener != null) listener.transferStarted(source, source.getLength());
                response = connection.upload(source, store,
                        new ElvavoHttpUrlConnection.ProgressListener() {
                            @Override
                            public boolean onProgress(long totalRead, long total) {
                                Log.d(TAG, "transferred: " + totalRead + "/" + total);
                                if (listener != null) listener.transferred(totalRead);
                                // Returns false once cancelUpload has set this path's flag, or
                                // once the path's entry is gone.
                                return !isCancelled(path);
                            }

                            @Override
                            public int getProgressInterval() {
                                return PROGRESS_INTERVAL;
                            }
                        });

            } catch (IOException e) {
                // Any IOException, including a malformed URL, leaves response null, which is
                // reported below as FILE_UPLOAD_HTTP_EXCEPTION.
                Log.e(TAG, "Failed to execute http request", e);
            }

            if (response == null) {
                if (listener != null) listener.transferFailed(ElvavoError.FILE_UPLOAD_HTTP_EXCEPTION.code(), source);
                statusCode = -1;
            } else {
                statusCode = response.getStatusCode();
                Log.d(TAG, "FileUpload result code:" + statusCode);

                if (listener != null) {
                    String content = response.getContent();
                    // A reply without a body is treated as 204. So a 200 with no content ends in
                    // transferFailed(204), not transferFinished, and 204 is also what the method
                    // returns. Without a listener this check is skipped and the raw status is
                    // returned.
                    if (content == null) {
                        statusCode = HttpURLConnection.HTTP_NO_CONTENT;
                    }

                    if (HttpURLConnection.HTTP_OK == statusCode) {
                        Map<String, String> jsonMap = FileTransferUtil.parseResponse(content);

                        // The file URL is the upload uri resolved against the files store path for
                        // the fileId in the JSON reply. A missing fileId still finishes, but with
                        // a null URL, and the whole parsed map is passed along.
                        final String fileId = jsonMap.get(InternalProgressListener.KEY_FILE_ID);
                        listener.transferFinished(statusCode, fileId == null ? null : uri.resolve(FileServer.Store.files.genStorePath(fileId)).toString(), source, jsonMap);
                    } else {
                        listener.transferFailed(statusCode, source);
                    }
                }
            }
        }
        return statusCode;
    }

}
