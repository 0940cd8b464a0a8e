/*
 * Builds the media controllers by passing its arguments straight to their constructors; it holds
 * no state, so callers decide which instances are shared.
 */
package com.m800.sdk.call.internal.media;

import android.support.annotation.NonNull;

import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.concurrent.Executor;

/**
 * Provides all controller instances
 */
public class ControllerFactory {

    /**
     * Parameter order differs between methods: the logger comes last here but first for the camera
     * controller.
     */
    public AudioController createAudioController(M800Audio audio,
                                                 CallSessionStateManager stateManager,
                                                 Executor executor,
                                                 HeadsetMonitor headsetMonitor,
                                                 AbstractLogger config) {

        return new AudioController(audio, stateManager, executor, headsetMonitor, config);
    }

    /**
     * The returned controller should be the one later given to createVideoController, since the
     * video controller reads camera state from it and relays its selection events.
     */
    public VideoCameraController createVideoCameraController(@NonNull AbstractLogger config,
                                                             @NonNull Executor executor,
                                                             @NonNull CallEngine gateway,
                                                             @NonNull CallSessionStateManager stateManager) {
        return new VideoCameraController(config, executor, gateway, stateManager);
    }

    /**
     * The VideoController constructor registers itself as a selection listener on
     * videoCameraController, which keeps a reference to it until VideoController.release runs.
     */
    public VideoController createVideoController(CallSessionStateManager stateManager,
                                                 Executor executor,
                                                 AbstractLogger config,
                                                 M800Call call,
                                                 VideoCameraController videoCameraController,
                                                 MediaFactory mediaFactory){
        return new VideoController(stateManager, executor, config, call, videoCameraController, mediaFactory);
    }
}
