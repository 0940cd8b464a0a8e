/*
 * Uploads a local file as the user's profile image, cover image or caller video, blocking the
 * calling thread until the upload reports back. doUpdate validates the file and starts the upload
 * through the mass-market service, then polls the shared volatile error field every 100 ms.
 * ProgressListenerWrapper forwards progress to the caller's callback. On finish or failure it
 * records the result code, URL and local path before setting error, which ends the wait. The
 * outcome is then posted to the main thread as complete or error on the same callback.
 */
package com.m800.sdk.user.impl;

import android.text.TextUtils;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.M800PacketErrorUtil;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.VideoHelper;

import java.io.File;
import java.net.URI;

import javax.annotation.Nullable;

class UpdateProfileMediaPatch extends UpdatePatch {

    private static final long DELAY_MS = 700l;
    private static final String MP4_MIME_TYPE = "video/mp4";
    private static final String TAG = UpdateProfileMediaPatch.class.getSimpleName();

    enum ProfileMediaType {
        ProfileImage,
        CoverImage,
        CallerVideo
    }

    private File source;
    private ProfileMediaType type;
    private IM800AccountManager.UpdateUserProfileMediaSourceCallback callback;

    /**
     * Null while the upload is pending; set either from validateAndUpload's return value or by the
     * progress listener.
     */
    private volatile M800PacketError error;
    private String errorMessage;

    /**
     * Stays -1 when validation or the upload start fails, since only the listener's finish or
     * failure callbacks assign it.
     */
    private int resultCode = -1;
    private String resultUrl;
    private String localPath;

    UpdateProfileMediaPatch(ElvavoConnectMassMarket massMarketService,
                                  File file,
                                  ProfileMediaType type,
                                  IM800AccountManager.UpdateUserProfileMediaSourceCallback callback) {
        super (massMarketService);
        this.source = file;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public String getPatchName() {
        return TAG;
    }

    @Override
    public M800PacketError doUpdate(@Nullable IElvavoConnect connectService) {

        // A null return means the upload started and its outcome will arrive through
        // ProgressListenerWrapper.
        error = validateAndUpload(source, type, callback);

        // wait for upload completion
        while (error == null) {
            // An interruption ends the wait with UNDEFINED if nothing has been recorded yet.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                if (error == null) {
                    error = M800PacketError.UNDEFINED;
                }
            }
        }

        if (callback != null) {
            // On success the callback receives the resolved URL; on failure it gets resultCode and
            // localPath, with resultUrl left out.
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    if (UpdateProfileMediaPatch.this.error == M800PacketError.NO_ERROR) {
                        UpdateProfileMediaPatch.this.callback.complete(resultCode, resultUrl, localPath);
                    } else {
                        if (UpdateProfileMediaPatch.this.errorMessage == null) {
                            UpdateProfileMediaPatch.this.errorMessage = UpdateProfileMediaPatch.this.error.getDescription();
                        }
                        UpdateProfileMediaPatch.this.callback.error(UpdateProfileMediaPatch.this.error,
                                                                    UpdateProfileMediaPatch.this.errorMessage,
                                                                    resultCode,
                                                                    localPath);
                    }

                }

            };

            ElvavoServiceExecutor.postOnMainThread(runnable);
        }

        return error;
    }

    /**
     * The callback passed in is wrapped for progress, so the same callback sees transfer events
     * during the upload as well as the final complete or error call. Any validation failure,
     * including a missing, non-file or unreadable file, gives INVALID_PARAMETER.
     */
    private M800PacketError validateAndUpload(File file,
                                                     ProfileMediaType type,
                                                     IM800AccountManager.UpdateUserProfileMediaSourceCallback
                                                     listener) {

        M800PacketError packetError = null;
        if (type != null && file != null && file.exists() && file.isFile()) {

            boolean isFileAvailable = false;
            switch (type) {
                case ProfileImage:
                    isFileAvailable = ImageHelper.isImageFileReadable(file);
                    break;
                case CoverImage:
                    isFileAvailable = ImageHelper.isImageFileReadable(file);
                    break;
                // A caller video must be at most 716800 bytes, report a positive width and height,
                // and have the MIME type exactly "video/mp4". Each failed check leaves
                // isFileAvailable false with a specific errorMessage. For example, an 800000-byte
                // file fails the size check before any metadata is read.
                case CallerVideo:

                    long videoSize = file.length();
                    if (videoSize <= 716800) {
                        VideoHelper.MediaMetaData mediaMetaData = VideoHelper.getMediaMetaData(file);
                        int videoWidth = mediaMetaData.getVideoWidth();
                        int videoHeight = mediaMetaData.getVideoHeight();

                        if (videoWidth <= 0 || videoHeight <= 0) {
                            errorMessage = "Cannot read video resolution";
                            // This break leaves the whole switch, skipping the MIME check.
                            break;
                        }

                        String mimeType = mediaMetaData.getMimeType();
                        if (!TextUtils.isEmpty(mimeType)) {
                            if (MP4_MIME_TYPE.equals(mimeType)) {
                                isFileAvailable = true;
                            } else {
                                errorMessage = MP4_MIME_TYPE + " is required, but" +
                                                                " MimeType of " + file.getName() + " is " + mimeType;
                            }
                        } else {
                            errorMessage = "Cannot read MimeType in " + file.getName();
                        }
                    } else {
                        errorMessage = "required file size limit is less than 716800 bytes, but " +
                                        "file size of " + file.getName() + " is " + videoSize;
                    }

                    break;
            }

            if (isFileAvailable) {
                ElvavoConnectMassMarket massMarketService = getMassMarket();
                // A null service is reported as NETWORK_NOT_AVAILABLE; a non-zero upload start
                // code is mapped to its packet error.
                if (massMarketService != null) {
                    int code = ElvavoError.NO_ERROR.code();
                    switch (type) {
                        case ProfileImage:
                            code = massMarketService.uploadProfileImage(file, new ProgressListenerWrapper(listener));
                            break;
                        case CoverImage:
                            code = massMarketService.uploadCoverImage(file, new ProgressListenerWrapper(listener));
                            break;
                        case CallerVideo:
                            code = massMarketService.uploadElvavoMe(file, new ProgressListenerWrapper(listener));
                            break;
                        default:
                            code = ElvavoError.UNKNOWN.code();
                    }

                    if (code != ElvavoError.NO_ERROR.code()) {
                        packetError = M800PacketErrorUtil.getM800PacketError(code);
                    }
                } else {
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                packetError = M800PacketError.INVALID_PARAMETER;
            }
        } else {
            packetError = M800PacketError.INVALID_PARAMETER;
        }

        return packetError;
    }

    private class ProgressListenerWrapper implements ProgressListener {

        private IM800AccountManager.UpdateUserProfileMediaSourceCallback delegate;
        /**
         * Set in transferStarted and passed with every later progress call, so each progress
         * report carries both the bytes sent and the total.
         */
        private long totalBytes;

        private ProgressListenerWrapper(IM800AccountManager.UpdateUserProfileMediaSourceCallback listener) {
            delegate = listener;
        }

        @Override
        public void transferStarted(String filePath, long size) {

            totalBytes = size;

            if (delegate != null) {
                delegate.transferStarted(filePath, size);
            }
        }

        @Override
        public void transferred(final long transferredBytes) {
            if (delegate != null) {
                delegate.transferred(transferredBytes, totalBytes);
            }
        }

        @Override
        public void transferFinished(int code, String url, String path) {

            // A relative URL from the upload is joined onto the stored media file server base. If
            // that gives null, because the base or the URL is missing, the original URL is kept.
            URI MFSUri = ManagedObjectFactory.UserProfile.getMfsUri();
            String uri = resolveMediaUrl(url, MFSUri);
            if (!TextUtils.isEmpty(uri)) {
                url = uri;
            }

            if (delegate != null) {
                delegate.transferFinished(code, url, path);
            }

            resultCode = code;
            resultUrl = url;
            localPath = path;
            // error is written last: the volatile write publishes resultCode, resultUrl and
            // localPath to the polling thread, which reads them after seeing error set.
            error = M800PacketError.NO_ERROR;
        }

        @Override
        public void transferFailed(int code, String path) {
            if (delegate != null) {
                delegate.transferFailed(code, path);
            }

            resultCode = code;
            localPath = path;
            // Failure leaves resultUrl null and reports FILE_UPLOAD_FAILURE whatever code is
            // given.
            error = M800PacketError.FILE_UPLOAD_FAILURE;
        }

    }

    /**
     * Uses the same joining rule as the profile class: one leading slash is dropped and the path
     * is appended to the base text, giving null if either is missing.
     */
    private String resolveMediaUrl(String path, URI MFSUri) {
        String uri = null;
        if (MFSUri != null && !TextUtils.isEmpty(path)) {
            path = path.startsWith("/") ? path.substring(1) : path;
            uri = MFSUri.toString() + path;
        }
        return uri;
    }

}
