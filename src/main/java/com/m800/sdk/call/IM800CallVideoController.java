package com.m800.sdk.call;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

public interface IM800CallVideoController {
    /**
     * Video profile enumerations.
     */
    enum Profile {
        /**
         * Each profile gives width, height and frame rate. For example, PROFILE_VGA_30FPS is 640 x
         * 480 = 307,200 pixels per frame and 9,216,000 pixels per second; its 15 fps twin has half
         * that rate.
         */
        PROFILE_QCIF_15FPS("QCIF", 176, 144, 15),
        PROFILE_QCIF_30FPS("QCIF", 176, 144, 30),
        PROFILE_CIF_15FPS("CIF", 352, 288, 15),
        PROFILE_CIF_30FPS("CIF", 352, 288, 30),
        PROFILE_480P_15FPS("480P", 480, 360, 15),
        PROFILE_480P_30FPS("480P", 480, 360, 30),
        PROFILE_VGA_15FPS("VGA", 640, 480, 15),
        PROFILE_VGA_30FPS("VGA", 640, 480, 30),
        PROFILE_720HD_15FPS("720HD", 1280, 720, 15),
        PROFILE_720HD_30FPS("720HD", 1280, 720, 30);

        /**
         * Each 15 and 30 fps pair shares this label, so it does not tell profiles apart; the
         * enum's own name() does.
         */
        public final String name;
        public final int resolutionX;
        public final int resolutionY;
        public final int fps;

        private Profile(String name, int resolutionX, int resolutionY, int fps) {
            this.name = name;
            this.resolutionX = resolutionX;
            this.resolutionY = resolutionY;
            this.fps = fps;
        }
    }

    /**
     * Enumeration for capture cameras.
     */
    enum CaptureCamera {
        FRONT,
        BACK
    }

    /**
     * Reports changes to the remote side's camera; isRemoteCameraOn gives the current value.
     */
    interface Listener {
        void onRemoteCameraToggled(boolean isOn);
    }

    /**
     * Takes one of the fixed profiles, so only the listed resolution and frame rate pairs can be
     * requested.
     */
    void setVideoProfile(@NonNull Profile profile);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Sets local video container.
     *
     * @param container container used to render local video
     */
    void setLocalVideoContainer(boolean zOrderMediaOnTop, ViewGroup container);

    /**
     * Releases local video container.
     */
    void releaseLocalVideoContainer();

    /**
     * Sets remote video container.
     *
     * @param container container used to render remote video
     */
    void setRemoteVideoContainer(boolean zOrderMediaOnTop, ViewGroup container);

    /**
     * Releases remote video container.
     */
    void releaseRemoteVideoContainer();

    /**
     * Sets capture camera.
     *
     * @param camera camera to capture
     */
    void setCaptureCamera(CaptureCamera camera);

    /**
     * Gets current capture camera.
     *
     * @return the capture camera
     */
    CaptureCamera getCaptureCamera();

    /**
     * Toggles capture camera.
     *
     * @return true if successfully toggled, otherwise false.
     */
    boolean toggleCaptureCamera();

    /**
     * Indicates whether remote camera is on.
     *
     * @return true if remote camera is on, otherwise false.
     */
    boolean isRemoteCameraOn();

    /**
     * Indicates whether local camera is enabled.
     *
     * @return true if local camera is enabled, otherwise false.
     */
    boolean isCaptureCameraEnabled();

    /**
     * Sets local camera enabled.
     *
     * @param enabled true if local camera is enabled, otherwise false.
     */
    void setCaptureCameraEnabled(boolean enabled);
}
