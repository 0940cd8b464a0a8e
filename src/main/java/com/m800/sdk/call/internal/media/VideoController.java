/*
 * Exposes the app-facing video API for one call, delegating camera state to VideoCameraController
 * and placing the local and remote SurfaceViews into containers the app supplies. start and update
 * set videoEnabled from the media types, which gates the camera setters. A view is shown in two
 * steps: attaching a container hands the view to the call as its render target, then the
 * surface-ready callback records the view and adds it to that container on the executor. Once both
 * are known, hiding, showing and moving containers act on the view directly. Remote camera changes
 * from VideoCameraController are relayed to the app listeners.
 */
package com.m800.sdk.call.internal.media;

import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles video initialization, startup and transitions
 */
public class VideoController extends MediaController implements IM800CallVideoController, VideoCameraController.CameraSelectionListener {
    /**
     * Copy-on-write so the remote-camera relay can iterate while the app adds or removes
     * listeners.
     */
    private Set<Listener> listeners;

    /**
     * Plain HashMaps, written both on the caller's thread and inside executor tasks from
     * onSurfaceReady.
     */
    private Map<VideoPosition, ContainerInfo> containers;
    /**
     * Filled only by onSurfaceReady; an entry survives releaseContainer.
     */
    private Map<VideoPosition, SurfaceView> surfaces;

    private VideoCameraController cameraController;

    /**
     * True only while the current media set contains VIDEO; setCaptureCamera,
     * setCaptureCameraEnabled and toggleCaptureCamera do nothing otherwise.
     */
    private AtomicBoolean videoEnabled;

    private M800Call call;
    private static final String LOG_TAG = VideoController.class.getSimpleName();

    private MediaFactory surfaceProvider;

    public VideoController(CallSessionStateManager stateManager,
                           Executor executor,
                           AbstractLogger config,
                           M800Call call,
                           VideoCameraController videoCameraController,
                           MediaFactory mediaFactory) {
        super(stateManager, executor, config);
        this.containers = new HashMap<>();
        this.surfaces = new HashMap<>();
        this.listeners = new CopyOnWriteArraySet<>();
        this.videoEnabled = new AtomicBoolean(false);

        this.call = call;
        this.cameraController = videoCameraController;
        this.surfaceProvider = mediaFactory;

        // Stays registered until release removes it.
        this.cameraController.addSelectionListener(this);
    }

    @Override
    public CaptureCamera getCaptureCamera() {
        return cameraController.getCaptureCamera();
    }

    @Override
    public void setCaptureCamera(CaptureCamera cameraId) {
        if (videoEnabled.get()) {
            cameraController.setCaptureCamera(cameraId);
        }
    }

    /**
     * @return enabled (true) disabled (false)
     */
    @Override
    public boolean toggleCaptureCamera() {
        boolean cameraEnabled = cameraController.isCameraEnabled();
        // Also checks the call's own state; if either check fails, the current camera flag is
        // returned unchanged.
        if (videoEnabled.get() && call.callState() == M800Call.M800CallState.Talking) {
            cameraEnabled = cameraController.toggleCameraEnabled();
            // Example: camera on is toggled off and the local view is removed from its container;
            // toggled on again, the view is added back.
            setSurfaceHidden(VideoPosition.LOCAL, !cameraEnabled);
        }
        return cameraEnabled;
    }

    @Override
    public void setCaptureCameraEnabled(boolean enabled) {
        if (videoEnabled.get()) {
            // Unlike toggleCaptureCamera, this leaves the local view where it is.
            cameraController.setCameraEnabled(enabled);
        }
    }

    @Override
    public boolean isCaptureCameraEnabled() {
        return cameraController.isCameraEnabled();
    }

    @Override
    public boolean isRemoteCameraOn() {
        return cameraController.isRemoteCameraOn();
    }

    @Override
    public void setLocalVideoContainer(boolean aboveVideo, ViewGroup container) {
        attachContainer(aboveVideo, VideoPosition.LOCAL, container);
    }


    @Override
    public void releaseLocalVideoContainer() {
        releaseContainer(VideoPosition.LOCAL);
    }

    @Override
    public void setRemoteVideoContainer(boolean aboveVideo, ViewGroup container) {
        attachContainer(aboveVideo, VideoPosition.REMOTE, container);
    }

    @Override
    public void releaseRemoteVideoContainer() {
        releaseContainer(VideoPosition.REMOTE);
    }

    public void dispatchCameraSelection(M800Client.M800VideoCameraSelection selection){

        // Selections outside the talking state are dropped, so isRemoteCameraOn keeps its last
        // value.
        if(call.callState() == M800Call.M800CallState.Talking)
            cameraController.dispatchSelection(selection);
    }

    @Override
    public void onCameraSelectionChanged(boolean remoteVideoSurfaceOn) {
        // Remote side's camera status changed. We'll notify all registered listeners.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            Listener listener = (Listener) it.next();
            listener.onRemoteCameraToggled(remoteVideoSurfaceOn);
        }
    }

    /**
     * Package-private and returns the live maps, not copies.
     */
    Map<VideoPosition, ContainerInfo> getContainers(){
        return this.containers;
    }

    Map<VideoPosition, SurfaceView> getSurfaces(){
        return this.surfaces;
    }

    @Override
    public void setVideoProfile(@NonNull Profile profile) {
        cameraController.setVideoProfile(profile);
    }

    @Override
    public void start(Set<IM800CallSession.Media> mediaTypes) {
        cameraController.start(mediaTypes);
        this.videoEnabled.set(mediaTypes.contains(IM800CallSession.Media.VIDEO));
    }

    @Override
    public void update(Set<IM800CallSession.Media> mediaTypes) {
        cameraController.update(mediaTypes);
        this.videoEnabled.set(mediaTypes.contains(IM800CallSession.Media.VIDEO));
    }

    public void release() {
        this.cameraController.removeSelectionListener(this);
        // Replaces the set instead of clearing it, dropping every app listener; a relay already
        // iterating the old set finishes on it.
        this.listeners = new CopyOnWriteArraySet<>();
    }

    private void setSurfaceHidden(@NonNull VideoPosition position, boolean hidden){
        Preconditions.checkNotNull(position);

        // Nothing happens until both a container and a surface are recorded for the position.
        ContainerInfo containerInfo = containers.get(position);
        SurfaceView surfaceView = surfaces.get(position);
        ViewGroup container = containerInfo != null ? containerInfo.container : null;

        if (containerInfo != null && surfaceView != null) {
            if (container != null) {
                logger.debug(LOG_TAG, "hideVideoSurface: " + hidden);
                if (hidden) {
                    container.removeView(surfaceView);
                } else {
                    // A View can have only one parent, so it is detached from any current one
                    // first; addView throws otherwise.
                    if(surfaceView.getParent() != null && surfaceView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                    }
                    container.addView(surfaceView);
                }
            }
        }
    }

    public void hideVideoSurfaces() {
        setSurfaceHidden(VideoPosition.LOCAL, true);
        setSurfaceHidden(VideoPosition.REMOTE, true);
    }

    public void showVideoSurfaces(){
        // The local view is shown only while the camera is enabled; the remote view always is.
        if(cameraController.isCameraEnabled()) {
            setSurfaceHidden(VideoPosition.LOCAL, false);
        }
        setSurfaceHidden(VideoPosition.REMOTE, false);
    }

    @Override
    public void addListener(IM800CallVideoController.Listener listener){
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(IM800CallVideoController.Listener listener) {
        this.listeners.remove(listener);
    }

    private SurfaceView pickSurface(boolean local) {
        // Which views come back depends on the MediaFactory; with CachedSurfaceProvider the same
        // two views are reused for every call.
        return local ? surfaceProvider.getLocalSurface() : surfaceProvider.getRemoteSurface();
    }

    enum VideoPosition {
        LOCAL, REMOTE
    }

    static class ContainerInfo {
        /**
         * Remembered so a surface arriving later in onSurfaceReady gets the same z-order.
         */
        boolean overlay;
        ViewGroup container;

        ContainerInfo(boolean overlay, ViewGroup container) {
            this.overlay = overlay;
            this.container = container;
        }
    }

    private void attachContainer(boolean aboveVideo,
                                 @NonNull VideoPosition position,
                                 @NonNull ViewGroup container) {
        Preconditions.checkNotNull(position);
        Preconditions.checkNotNull(container);

        ContainerInfo currentInfo = containers.get(position);
        SurfaceView surfaceView = surfaces.get(position);

        // Both known: move the existing view to the new container.
        if (currentInfo != null && surfaceView != null) {
            if (currentInfo.container != null) {
 
                // Same container object: nothing changes, the overlay flag included.
                if (container == currentInfo.container) {
                    logger.debug(LOG_TAG, "setVideoContainer set before. no need to set again:" + position +" " + container);
                    return;
                }

                // detach the surface from the previous container first
                currentInfo.container.removeView(surfaceView);
            }

            currentInfo.container = container;

            // The local view goes into the new container only while the capture camera is enabled;
            // the remote view always does.
            if (position == VideoPosition.REMOTE || isCaptureCameraEnabled()) {
                if (surfaceView.getParent() != null && surfaceView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                }
                currentInfo.container.addView(surfaceView);
            }
            logger.debug(LOG_TAG, "setVideoContainer addView:" + position +" " +surfaceView);

            currentInfo.overlay = aboveVideo;

            // True puts this view's surface above other surface views in the window.
            surfaceView.setZOrderMediaOverlay(aboveVideo);
        } else {
            // no container or surface registered yet for this position
            containers.put(position, new ContainerInfo(aboveVideo, container));
            // Also runs when a container exists but its surface has not arrived yet, replacing the
            // ContainerInfo and registering the render surface again.
            surfaceView = pickSurface(position == VideoPosition.LOCAL);

            M800Call.M800VideoSurfaceType surfaceType = null;
            switch (position) {
                case LOCAL:
                    surfaceType = M800Call.M800VideoSurfaceType.M800_LOCAL_CAMERA_SURFACE;
                    break;
                case REMOTE:
                    surfaceType = M800Call.M800VideoSurfaceType.M800_REMOTE_VIDEO_SURFACE;
                    break;
            }

            // The view becomes the call's render target here but is neither added to the container
            // nor stored in surfaces; that waits for onSurfaceReady.
            call.setVideoRenderSurfaces(surfaceView,
                    surfaceType,
                    1L,
                    0L,
                    0L,
                    100L,
                    100L,
                    M800Call.M800VideoScalingMode.M800_VIDEO_SCALING_AUTOMATIC_EDGE);
        }
    }

    private void releaseContainer(@NonNull VideoPosition position) {
        logger.debug(LOG_TAG, "releaseVideoContainer:" + position);
        Preconditions.checkNotNull(position);

        ContainerInfo currentInfo = containers.get(position);
        SurfaceView surfaceView = surfaces.get(position);

        if (currentInfo != null) {
            // The surfaces entry is kept, so the next attach for this position takes the
            // first-time branch again because the container entry is gone.
            containers.remove(position);
            if(currentInfo.container != null && surfaceView != null) {
                logger.debug(LOG_TAG, "releaseVideoContainer removeView:" + position +" " + surfaceView);
                currentInfo.container.removeView(surfaceView);
            }
        }
    }

    public void setLocalSurface(SurfaceView surfaceView) {
        onSurfaceReady(surfaceView, VideoPosition.LOCAL);
    }

    public void setRemoteSurface(SurfaceView surfaceView){
        onSurfaceReady(surfaceView, VideoPosition.REMOTE);
    }


    /**
     * Runs on the executor. A view that already has a parent is skipped, and one arriving before
     * any container is registered is dropped without being stored in surfaces.
     */
    private void onSurfaceReady(final SurfaceView surfaceView, final VideoPosition position) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // if it's already attached, do not try to attach again
                if(surfaceView.getParent() == null) {
                    ContainerInfo containerInfo = containers.get(position);
                    if (containerInfo != null && containerInfo.container != null) {
                        surfaceView.setZOrderMediaOverlay(containerInfo.overlay);
                        surfaces.put(position, surfaceView);
                        // The view fills its container in both directions.
                        containerInfo.container.addView(surfaceView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        logger.debug(LOG_TAG, "onSurfaceViewReady addView:" + position + " " + surfaceView + " " + surfaces.size());
                    }
                }
            }
        });
    }
}
