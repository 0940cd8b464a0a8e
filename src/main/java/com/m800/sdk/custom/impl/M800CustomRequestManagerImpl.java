/*
 * Sends a caller-built custom request as an IQ packet over the current connection's channel and
 * delivers the outcome to the caller's callback on the main thread. sendCustomRequest validates
 * the request, converts it with toElvavoIQ and hands sendIQ a CustomIQResponseHandler. Failures
 * found before or during sending are reported at once, while a reply or packet error arrives later
 * through the handler, which wraps replies in M800CustomResponseImpl. The connection is set from
 * outside and may be null until then.
 */
package com.m800.sdk.custom.impl;

import android.text.TextUtils;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.M800PacketErrorUtil;
import com.m800.sdk.custom.IM800CustomCallback;
import com.m800.sdk.custom.IM800CustomRequestManager;
import com.m800.sdk.custom.M800CustomRequest;
import com.m800.sdk.custom.M800CustomResponse;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoCustomRequest;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import org.jivesoftware.smack.packet.IQ;

public class M800CustomRequestManagerImpl implements IM800CustomRequestManager {

    private static final String TAG = M800CustomRequestManagerImpl.class.getSimpleName();

    /**
     * Read and written only through the synchronized accessors below, so a sender sees the latest
     * connection that was set.
     */
    private ElvavoConnectMassMarket connect;

    public synchronized void setElvavoConnect(ElvavoConnectMassMarket connect) {
        this.connect = connect;
    }

    private synchronized ElvavoConnectMassMarket getConnect() {
        return connect;
    }

    @Override
    public void sendCustomRequest(M800CustomRequest request, IM800CustomCallback callback) {

        M800PacketError result;

        if (isRequestValid(request)) {
            // Read once into a local, so a concurrent setElvavoConnect cannot swap the connection
            // between the null check and its use.
            ElvavoConnectMassMarket connect = getConnect();

            if (connect != null) {
                ElvavoChannel channel = connect.getChannel();
                if (channel != null) {
                    // sendIQ returns an integer code; any value other than NO_ERROR's code is
                    // mapped to an M800PacketError by M800PacketErrorUtil.
                    int error = channel.sendIQ(toElvavoIQ(request), new CustomIQResponseHandler(callback));
                    if (error == ElvavoError.NO_ERROR.code()) {
                        result = M800PacketError.NO_ERROR;
                    } else {
                        result = M800PacketErrorUtil.getM800PacketError(error);
                    }
                } else {
                    // A missing channel is treated the same as a missing connection.
                    result = M800PacketError.NOT_CONNECTED_SERVER;
                }
            } else {
                result = M800PacketError.NOT_CONNECTED_SERVER;
            }
        } else {
            result = M800PacketError.BAD_REQUEST;
        }

        // Only failures are reported here, on the main thread; on NO_ERROR the callback is left to
        // the handler. With a null callback nothing is called, so a request with an empty To
        // yields BAD_REQUEST that no one receives.
        if (callback != null && result != M800PacketError.NO_ERROR) {
            final M800PacketError errorToReport = result;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(errorToReport.code(), errorToReport.getDescription());
                }
            });
        }
    }

    /**
     * The request must be non-null because getTo is called directly. A request is valid when To is
     * non-empty, Type is non-empty, and IQ.Type.fromString maps Type to a non-null value.
     */
    private boolean isRequestValid(M800CustomRequest request) {
        if (TextUtils.isEmpty(request.getTo())) {
            return false;
        }

        if (TextUtils.isEmpty(request.getType())) {
            return false;
        }

        return IQ.Type.fromString(request.getType()) != null;
    }

    /**
     * Parses the type string again; isRequestValid has already checked that it maps to an IQ type.
     */
    private ElvavoIQ toElvavoIQ(M800CustomRequest request) {
        ElvavoCustomRequest elvavoCustomRequest = new ElvavoCustomRequest(request.getPayload());
        elvavoCustomRequest.setTo(request.getTo());
        elvavoCustomRequest.setType(IQ.Type.fromString(request.getType()));
        elvavoCustomRequest.setChildElementAttributes(request.getAttributes());

        return elvavoCustomRequest;
    }

    private M800CustomResponse toCustomResponse(ElvavoResponse response) {
        return new M800CustomResponseImpl(response);
    }

    /**
     * Keeps the caller's callback for the reply; with a null callback both complete and error do
     * nothing.
     */
    private class CustomIQResponseHandler implements ElvavoIQCallback {

        private IM800CustomCallback callback;

        private CustomIQResponseHandler(IM800CustomCallback callback) {
            this.callback = callback;
        }

        @Override
        public void complete(String packetId, final ElvavoIQ response) {
            if (callback != null) {
                // A reply that is not an ElvavoResponse is only logged, and the callback receives
                // neither onResponse nor onError for it.
                if (!(response instanceof ElvavoResponse)) {
                    Log.e(TAG, "Not instance of elvavo response!");
                } else {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(toCustomResponse((ElvavoResponse) response));
                        }
                    });
                }
            }
        }

        @Override
        public void error(final ElvavoIQ response) {
            if (callback != null) {
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(M800PacketErrorUtil.getM800PacketError(response).code(),
                                M800PacketErrorUtil.getM800PacketErrorMessage(response));
                    }
                });
            }
        }
    }
}
