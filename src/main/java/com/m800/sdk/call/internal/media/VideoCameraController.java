/*
 * Keeps the local camera state for a call and pushes camera choices to the CallEngine. update sets
 * the enabled flag from the media types and, for video, resets to the front camera; later changes
 * to the enabled flag or chosen camera reach the engine only while the call is talking. Incoming
 * selections arrive through dispatchSelection, which records whether the remote side is sending
 * and tells each registered listener.
 */
package com.m800.sdk.call.internal.media;

import android.support.annotation.NonNull;

import com.m800.msme.api.M800Client;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCameraController extends MediaController {

    /**
     * Copy-on-write so dispatchSelection can iterate while listeners are added or removed.
     */
    private Set<CameraSelectionListener> selectionListeners;

    /**
     * Serves both as the flag and as the lock that pairs a flag change with its engine call.
     */
    private final AtomicBoolean cameraEnabled;
    /**
     * Last chosen camera; starts as FRONT and is reset to FRONT whenever update sees video.
     */
    private IM800CallVideoController.CaptureCamera captureCamera = IM800CallVideoController.CaptureCamera.FRONT;
    private CallEngine gateway;
    /**
     * Remote camera state from dispatchSelection; false until a selection arrives.
     */
    private final AtomicBoolean remoteOn;

    private AbstractLogger config;

    private static final String LOG_TAG = VideoCameraController.class.getSimpleName();

    public VideoCameraController(@NonNull AbstractLogger config, @NonNull Executor executor,
        @NonNull CallEngine gateway, @NonNull CallSessionStateManager stateManager) {
        super(stateManager, executor, config);
        selectionListeners = new CopyOnWriteArraySet<>();
        this.config = config;
        this.gateway = gateway;

        cameraEnabled = new AtomicBoolean(false);
        remoteOn = new AtomicBoolean(false);
    }

    @Override
    public void start(Set<IM800CallSession.Media> mediaTypes) {
        update(mediaTypes);
    }

    @Override
    public void update(Set<IM800CallSession.Media> mediaTypes) {
        // Each update containing VIDEO sends the front camera to the engine, even if BACK was
        // chosen earlier. Without VIDEO the flag is cleared but the engine is not told.
        if(mediaTypes.contains(IM800CallSession.Media.VIDEO)) {
            cameraEnabled.set(true);
            captureCamera = IM800CallVideoController.CaptureCamera.FRONT;
            gateway.setCameraSelection(M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT);
        } else  {
            cameraEnabled.set(false);
        }
    }



    public void dispatchSelection(M800Client.M800VideoCameraSelection selection) {
        // Any selection other than DESELECT, UNSPECIFIED included, counts as the remote camera
        // being on.
        boolean enabled = selection != M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_DESELECT;

        Iterator iterator = selectionListeners.iterator();
        while(iterator.hasNext()) {
            CameraSelectionListener listener = (CameraSelectionListener) iterator.next();
            remoteOn.set(enabled);
            listener.onCameraSelectionChanged(enabled);
        }
    }

    public void addSelectionListener(CameraSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(CameraSelectionListener listener) {
        selectionListeners.remove(listener);
    }

    public IM800CallVideoController.CaptureCamera getCaptureCamera() {
        return captureCamera;
    }

    public void setCaptureCamera(@NonNull IM800CallVideoController.CaptureCamera camera) {
        Preconditions.checkNotNull(camera);
        // Outside the talking state the request is dropped and captureCamera stays unchanged.
        if (stateManager.isTalking()) {
            // Sent as is if the camera matches neither FRONT nor BACK.
            M800Client.M800VideoCameraSelection selection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_UNSPECIFIED;
            this.captureCamera = camera;
            switch (this.captureCamera) {
                case FRONT:
                    selection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT;
                    break;
                case BACK:
                    selection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_BACK;
                    break;
            }
            gateway.setCameraSelection(selection);
            config.debug(LOG_TAG, "selectCamera:" + selection);
        }

    }

    private void clearCameraSelection() {
        if (stateManager.isTalking()) {
            // Sends UNSPECIFIED and leaves captureCamera untouched, so reapplyCamera can restore
            // the earlier choice.
            M800Client.M800VideoCameraSelection selection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_UNSPECIFIED;
            gateway.setCameraSelection(selection);
        }
    }

    private void reapplyCamera() {
        if(stateManager.isTalking()) {
            // Resends the stored camera, so re-enabling brings back the last FRONT or BACK choice.
            setCaptureCamera(captureCamera);
        }
    }

    public boolean toggleCameraEnabled() {
        if (stateManager.isTalking()) {
            // The lock keeps the flip and its engine call together. Example: enabled true becomes
            // false and clearCameraSelection runs; a second call makes it true and runs
            // reapplyCamera. When not talking, the flag is returned unchanged.
            synchronized (cameraEnabled){
                cameraEnabled.set(!cameraEnabled.get());

                if(isCameraEnabled()){
                    reapplyCamera();
                } else {
                    clearCameraSelection();
                }
            }
        }
        return cameraEnabled.get();
    }

    /**
     * Package-private access to the live flag; changing it directly sends nothing to the engine.
     */
    AtomicBoolean getCameraEnabledFlag(){
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean enabled) {
        if (stateManager.isTalking()) {
            synchronized (cameraEnabled){
                // Unlike a toggle, setting the same value again still repeats the engine call.
                cameraEnabled.set(enabled);

                if(isCameraEnabled()){
                    reapplyCamera();
                } else {
                    clearCameraSelection();
                }
            }
        }
    }

    public boolean isCameraEnabled() {
        return cameraEnabled.get();
    }

    public boolean isRemoteCameraOn() {
        return remoteOn.get();
    }

    public void setVideoProfile(@NonNull IM800CallVideoController.Profile profile) {
        Preconditions.checkNotNull(profile);

        // Default kept when the profile matches no case below.
        M800Client.M800VideoCallProfile callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_QCIF_30FPS;
        switch (profile) {
            case PROFILE_QCIF_15FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_QCIF_15FPS;
                break;
            case PROFILE_QCIF_30FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_QCIF_30FPS;
                break;
            case PROFILE_CIF_15FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_CIF_15FPS;
                break;
            case PROFILE_CIF_30FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_CIF_30FPS;
                break;
            case PROFILE_480P_15FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_480P_15FPS;
                break;
            case PROFILE_480P_30FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_480P_30FPS;
                break;
            case PROFILE_VGA_15FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_VGA_15FPS;
                break;
            case PROFILE_VGA_30FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_VGA_30FPS;
                break;
            case PROFILE_720HD_15FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_720HD_15FPS;
                break;
            case PROFILE_720HD_30FPS:
                callProfile = M800Client.M800VideoCallProfile.M800_VIDEO_CALL_PROFILE_720HD_30FPS;
                break;
        }

        gateway.setVideoProfile(callProfile);
    }

    public interface CameraSelectionListener {
        void onCameraSelectionChanged(boolean remoteVideoSurfaceOn);
    }
}
