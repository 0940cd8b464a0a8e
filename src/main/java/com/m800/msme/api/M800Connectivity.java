package com.m800.msme.api;

/**
 * Checks whether RTP media can pass between this device and a media server.
 */
public interface M800Connectivity {

    /**
     * Receives the result of a connectivity check.
     */
    interface M800ConnectivityFeedback {
        void feedback(boolean success, long totalPacketSent, long totalPacketReceived, String errorMsg);
    }

    void checkRTPConnectivityFeedback(String localIp, String remoteIp, int port, long initialDelay,
                                      long interval, long timeout, M800ConnectivityFeedback callback);
}
