/*
 * Listener contract for a call's events, registered through M800Call.addCallDelegate. It is told
 * of dialing, progress, answering, talking, and hold or unhold from either side. It also hears
 * about reconnection attempts, termination, media offers and stream changes, video surface
 * creation, network quality reports and file playback outcomes. Every callback passes the M800Call
 * it concerns, so one delegate can tell several calls apart.
 */
package com.m800.msme.api;

import android.view.SurfaceView;

import com.m800.msme.jni.EMsmeMediaType;

import java.util.Map;

import javax.annotation.Nonnull;

public interface M800CallDelegate {
    void callBeginTalking(M800Call call);

    // Establishing a call
    void callDial(M800Call call);

    void callEstablishing(M800Call call);

    /**
     * The header map here is annotated Nonnull, so implementations may iterate it without a null
     * check.
     */
    void callProgress(M800Call call, int statusCode, @Nonnull Map<String, String> customSipHeaders);

    void callAnswering(M800Call call);

    void callEvLocalSurfaceViewCreated(M800Call call, SurfaceView view);

    void callEvRemoteSurfaceViewCreated(M800Call call, SurfaceView view);

    void callWillDestroy(M800Call call);

    /**
     * Unlike callProgress, this header map carries no Nonnull guarantee.
     */
    void callTerminated(M800Call call, int reasonCode, Map<String, String> mapCustomHeades);

    void callReconnecting(M800Call call, int count, boolean mediaSwitch);

    void callHoldByRemote(M800Call call);

    void callWillStartMedia(M800Call call, long timestamp);

    // media events
    void callMediaAccepted(M800Call call, M800Call.M800CallMediaType mediaType, long timestamp);

    void callMediaRejected(M800Call call, M800Call.M800CallMediaType mediaType, long timestamp);

    void callMediaRemoved(M800Call call, M800Call.M800CallMediaType mediaType, long timestamp);

    void callNewMediaOffer(M800Call call, M800Call.M800CallMediaType mediaType);

    void callUnHoldByRemote(M800Call call);

    // quality report;
    void networkQualityReport(M800Call call, long rxQuality, long txQuality);

    void callMediaStreamLost(M800Call call, M800Call.M800CallMediaType mediaType, long timestamp);

    void callMediaStreamResumed(M800Call call, M800Call.M800CallMediaType mediaType, long timestamp);

    /**
     * Route changes arrive as the JNI-level EMsmeMediaType, not as M800Call.M800CallMediaType.
     */
    void callMediaRouteChanged(M800Call call, EMsmeMediaType msmeMediaType);

    void callPeerCameraStatusChange(M800Call call,
                                    M800Client.M800VideoCameraSelection cameraSelection);

    void callHoldByLocal(M800Call call);

    void callUnholdByLocal(M800Call call);

    void callFailedToReconnect(M800Call call, int reasonCode);


    /**
     * These three report the outcome of playback started with M800Call.startFilePlayback.
     */
    void callStartPlayingFilePlayback(M800Call call);
    void callRestartPlayingFilePlayback(M800Call call);
    void callFailedToPlayFilePlayback(M800Call call);
}
