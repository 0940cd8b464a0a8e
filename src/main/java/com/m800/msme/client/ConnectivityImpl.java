/*
 * Runs an RTP connectivity check through MSMEConnectivity, wrapping the caller's
 * M800ConnectivityFeedback in an adapter that the native layer calls back with the outcome.
 */
package com.m800.msme.client;

import com.m800.msme.api.M800Connectivity;
import com.m800.msme.jni.MSMEConnectivity;
import com.m800.msme.jni.MSMEConnectivityFeedback;

public class ConnectivityImpl implements M800Connectivity {

    @Override
    public void checkRTPConnectivityFeedback(String localIp, String remoteIp, int port, long initialDelay,
                                             long interval, long timeout, final M800ConnectivityFeedback callback) {
        // A null callback is passed to the native layer as null, so the check still runs but
        // nothing reports its result.
        MSMEConnectivityFeedback jniCallback = null;
        if (callback != null) {
            jniCallback = new ConnectivityFeedbackAdapter(callback);
        }
        MSMEConnectivity.checkRTPConnectivity(localIp, remoteIp, port, initialDelay, interval, timeout, jniCallback);
    }

    /**
     * Non-static inner class, so each adapter also holds a reference to its ConnectivityImpl.
     */
    private class ConnectivityFeedbackAdapter extends MSMEConnectivityFeedback {

        final M800ConnectivityFeedback callback;

        ConnectivityFeedbackAdapter(M800ConnectivityFeedback callback) {
            this.callback = callback;
        }

        /**
         * Passes success, sent and received packet counts and the error message through one to
         * one, in the same order.
         */
        public void onFeedback(boolean success, long totalPacketSent, long totalPacketReceived, String errorMsg) {
            if (callback != null) {
                callback.feedback(success, totalPacketSent, totalPacketReceived, errorMsg);
            }
        }
    }
}
