/*
 * Deletes one kind of profile media as a queued update patch, and blocks its worker thread until
 * the outcome is known. doUpdate starts the request through deleteProfileMedia. That method
 * returns an error at once when the request cannot be issued, and null when it was accepted. In
 * the null case the inner ProgressListenerWrapper later writes the outcome into the shared result
 * field, which doUpdate polls. The outcome then goes to the optional callback on the main thread
 * and is also returned to the caller.
 */
package com.m800.sdk.user.impl;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.M800PacketErrorUtil;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import javax.annotation.Nullable;

class DeleteProfileMediaPatch extends UpdatePatch {

    /**
     * Simple class name, returned by getPatchName for the queue's log lines.
     */
    private static final String patchName = DeleteProfileMediaPatch.class.getSimpleName();

    enum ProfileMediaType {
        ProfileImage,
        CoverImage,
        CallerVideo
    }

    /**
     * Shared by the polling loop in doUpdate and the listener methods; volatile so a write made on
     * another thread becomes visible to the loop. Null means the outcome is still pending.
     */
    private volatile M800PacketError result;
    /**
     * Only filled inside the posted runnable, from result's description, when it is still null.
     */
    private String errorDescription;
    private ProfileMediaType mediaType;
    private IM800AccountManager.DeleteUserProfileMediaSourceCallback callback;

    DeleteProfileMediaPatch(ElvavoConnectMassMarket connectMassMarket, ProfileMediaType mediaType, IM800AccountManager.DeleteUserProfileMediaSourceCallback callback) {
        super(connectMassMarket);
        this.mediaType = mediaType;
        this.callback = callback;
    }

    @Override
    public String getPatchName() {
        return patchName;
    }

    @Override
    public M800PacketError doUpdate(@Nullable IElvavoConnect connect) {
        // A null return means the server request is in flight and the listener will decide the
        // outcome. Any other value is already final, and the loop below is skipped.
        result = deleteProfileMedia(mediaType);

        // Wait until the progress listener reports the outcome of the request
        while (result == null) {
            try {
                // Polls every 100 ms with no timeout, so the loop ends only when the listener
                // writes an outcome or the sleep throws.
                Thread.sleep(100);
            } catch (Exception e) {
                // An interrupt or other exception ends the wait with UNDEFINED, unless the
                // listener already wrote an outcome.
                if (result == null) {
                    result = M800PacketError.UNDEFINED;
                }
            }
        }

        if (callback != null) {
            // The callback runs later on the main thread, so it may fire after doUpdate has
            // returned; the worker thread does not wait for it.
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (result == M800PacketError.NO_ERROR) {
                        callback.complete();
                    } else {
                        if (errorDescription == null) {
                            errorDescription = result.getDescription();
                        }
                        callback.error(result, errorDescription);
                    }
                }
            });
        }

        return result;
    }

    private M800PacketError deleteProfileMedia(ProfileMediaType mediaType) {
        // Checks run in order: a null type gives INVALID_PARAMETER before the connection is looked
        // at, and a null connection gives NOT_CONNECTED_SERVER. No request is sent in either case.
        if (mediaType == null) {
            return M800PacketError.INVALID_PARAMETER;
        }

        ElvavoConnectMassMarket connect = getMassMarket();
        if (connect == null) {
            return M800PacketError.NOT_CONNECTED_SERVER;
        }

        // Starts at the success code. Each of the three enum cases replaces it with the return
        // code of its delete call.
        int code = ElvavoError.NO_ERROR.code();
        switch (mediaType) {
            case ProfileImage:
                code = connect.deleteProfileImage(new ProgressListenerWrapper());
                break;
            case CoverImage:
                code = connect.deleteCoverImage(new ProgressListenerWrapper());
                break;
            case CallerVideo:
                code = connect.deleteElvavoMe(new ProgressListenerWrapper());
                break;
        }

        // For example, if deleteCoverImage returns the NO_ERROR code, this yields null and
        // doUpdate waits for the listener. Any other code is mapped straight to an
        // M800PacketError.
        return code == ElvavoError.NO_ERROR.code() ? null : M800PacketErrorUtil.getM800PacketError(code);
    }

    private class ProgressListenerWrapper implements ProgressListener {

        @Override
        public void transferStarted(String sourceUrl, long contentLength) {

        }

        @Override
        public void transferred(long increased) {

        }

        @Override
        public void transferFinished(int errorCode, String localPath, String remoteUrl) {
            // Any finish counts as success, which ends the wait in doUpdate with NO_ERROR.
            result = M800PacketError.NO_ERROR;
        }

        @Override
        public void transferFailed(int errorCode, String sourceUrl) {
            // A failed transfer ends the wait with INVALID_REQUEST.
            result = M800PacketError.INVALID_REQUEST;
        }
    }
}
