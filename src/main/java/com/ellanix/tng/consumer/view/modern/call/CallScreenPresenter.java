/*
 * Presenter that drives the call screen from a call session. One inner listener receives session,
 * media and video-controller events, and each state change runs synchronizeState. That method
 * calls the base presenter, sets control visibility and button states on CallView, and passes the
 * state through a debounced stream that picks the video layout. The video layout is also set
 * directly by applyMediaLayout when video is added or dropped, and by the remote-camera callback.
 * Terminated or Destroyed schedules callView.exit after 1500 ms. release cancels pending
 * subscriptions and removes the listener from all three sources.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.content.Context;
import android.util.Log;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class CallScreenPresenter implements BaseCallPresenter {

    private static final String TAG = CallScreenPresenter.class.getSimpleName();

    /**
     * The pair of values handed to callView.setVideoDisplay; the video layout is always expressed
     * as two of these.
     */
    public enum VideoDisplay {
        SMALL,
        FULLSCREEN,
        INVISIBLE
    }

    private BaseCallPresenterImpl basePresenter;
    private CallView callView;
    private IM800CallSession callSession;

    /**
     * Feeds session states to the debounced subscription set up in the constructor, which applies
     * the video layout on the main thread.
     */
    private PublishSubject<IM800CallSession.State> stateSubject = PublishSubject.create();
    private IM800CallVideoController videoController;
    /**
     * Collects the debounced state stream and every exit timer, so one unsubscribe in release
     * cancels them all.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Set by synchronizeState and applyVideoDisplayForState on Terminated or Destroyed.
     * hangup() checks it.
     */
    private boolean isTerminated = false;

    /**
     * sessionListener is declared further down, but instance field initializers run before this
     * body, so it is already non-null when registered here.
     */
    public CallScreenPresenter(final Context context, IM800CallSession callSession, final CallView callView) {
        basePresenter = new BaseCallPresenterImpl(context, callSession, callView);
        this.callView = callView;
        this.callSession = callSession;
        // The video controller is fetched once and reused for the session's lifetime, including
        // for listener removal in release.
        this.videoController = callSession.getVideoController();

        callSession.addCallSessionListener(sessionListener);
        callSession.addMediaListener(sessionListener);
        videoController.addListener(sessionListener);

        // Debounce passes on a state only after 100 ms with no newer one, so a burst collapses to
        // its last value. Example: Talking followed by Hold 40 ms later applies only Hold's
        // layout. observeOn moves the view calls onto the main thread.
        this.subscriptions.add(stateSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<IM800CallSession.State>() {
                    @Override
                    public void call(IM800CallSession.State state) {
                        applyVideoDisplayForState(state);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                }));

    }

    public void rejectVideoCallRequest() {
        this.callSession.rejectMediaOffer(IM800CallSession.Media.VIDEO);
        synchronizeState();
    }

    /**
     * The video layout is applied at once, before the session reports the change, and then the
     * state is synced again.
     */
    public void acceptVideoCallRequest() {
        this.callSession.acceptMediaOffer(IM800CallSession.Media.VIDEO);
        applyMediaLayout(IM800CallSession.Media.VIDEO);
        synchronizeState();
    }

    /**
     * Shows or hides the in-call controls together; the hang-up button is not among them.
     */
    private void setCallControlsVisible(boolean visible) {
        callView.showHoldButton(visible);
        callView.showMuteButton(visible);

        callView.showCamearButton(visible);
        callView.showSpeakerButton(visible);
        callView.showSwitchFrontBackCameraButton(visible);
        callView.showVideoOnOffButton(visible);
        callView.showSwitchToChatButton(visible);
    }

    private boolean hasVideoMedia(){
        return callSession.getMedias().contains(IM800CallSession.Media.VIDEO);
    }
    @Override
    public void synchronizeState() {

        boolean isOnHold = false;


        basePresenter.synchronizeState();

        boolean hasVideo = hasVideoMedia();
        callView.activateCameraButton(hasVideo);
        callView.setVideoCallIconVisible(hasVideo);

        // The state is read from the session here rather than taken from a caller, so any event
        // that triggers a resync sees the latest state.
        IM800CallSession.State currentState = callSession.getState();

        if (firstSynchronization) {
            firstSynchronization = false;
            applyVideoDisplayForState(currentState);
        }else {
            stateSubject.onNext(currentState);
        }

        switch (currentState) {

            case Created:
                setCallControlsVisible(false);
                callView.setOverlayVisible(true);
                break;
            case Talking:
            case Reconnecting:
                setCallControlsVisible(true);
                callView.setVideoControlsVisible(true, !hasVideo);
                callView.setOverlayVisible(false);
                callView.activateHoldButton(false);
                callView.lockHoldButton(false);
                break;
            // Hold, ForceHold and RemoteHold all mark the call as on hold, which locks the video
            // button and activates the hold button below. Only RemoteHold also locks the hold
            // button.
            case Hold:
            case ForceHold:
                callView.setVideoControlsVisible(true, true);
                isOnHold = true;
                break;
            case RemoteHold:
                callView.setVideoControlsVisible(true, true);
                callView.lockHoldButton(true);
                isOnHold = true;
                break;
            case Terminated:
            case Destroyed:
                isTerminated = true;
                callView.setOverlayVisible(true);
                setCallControlsVisible(false);

                // Waits 1500 ms on the main thread before leaving the screen. The timer joins
                // subscriptions, so release before it fires cancels the exit.
                Subscription subscription = Observable.timer(1500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long tick) {
                                callView.exit();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        });

                subscriptions.add(subscription);
                break;
        }

        // These run for every state, so mute, speaker, hold and camera buttons always match the
        // session and controller after a sync.
        callView.lockVideoButton(isOnHold);
        callView.activateCameraButton(videoController.isCaptureCameraEnabled());
        callView.activateMuteButton(callSession.isMuted());
        callView.activateVideoButton(hasVideo);
        callView.activateHoldButton(isOnHold);
        callView.activateSpeakerButton(callSession.isSpeakerOn());
        callView.showSwitchFrontBackCameraButton(videoController.isCaptureCameraEnabled());
    }

    /**
     * When the screen becomes active, the view is refreshed from the current session state, not
     * from the last event received.
     */
    @Override
    public void setActivated(boolean activated) {

        this.basePresenter.setActivated(activated);
        if (activated) {
            synchronizeState();
        }
    }

    @Override
    public void release() {

        // An unsubscribed CompositeSubscription also unsubscribes anything added later, so a timer
        // scheduled after release never fires.
        subscriptions.unsubscribe();

        // Remove all listeners
        videoController.removeListener(sessionListener);
        callSession.removeCallSessionListener(sessionListener);
        callSession.removeMediaListener(sessionListener);

        basePresenter.release();
    }

    @Override
    public void loadPeerProfile() {
        basePresenter.loadPeerProfile();
    }

    /**
     * Each toggle shows the value the session returns, not an assumed flip of the current button
     * state.
     */
    public void toggleHold() {
        boolean active = callSession.toggleHold();
        callView.activateHoldButton(active);
    }

    public void toggleMute() {
        boolean isMuted = callSession.toggleMute();
        callView.activateMuteButton(isMuted);
    }

    public void toggleSpeaker() {

        boolean isSpeakerOn = callSession.toggleSpeaker();
        callView.activateSpeakerButton(isSpeakerOn);
    }

    /**
     * After Terminated or Destroyed the exit is already scheduled by synchronizeState, so the
     * hangup and immediate exit are skipped.
     */
    public void hangup() {

        if (!isTerminated) {
            callSession.hangup();
            callView.exit();
        }
    }

    /**
     * When video is in the call but neither the local capture camera nor the remote camera is on,
     * video is dropped and the screen switches to the audio layout.
     */
    public void toggleCamera() {

        boolean active = videoController.toggleCaptureCamera();
        callView.activateCameraButton(active);
        callView.showSwitchFrontBackCameraButton(videoController.isCaptureCameraEnabled());

        // No interest anymore in capturing video and both sides turned their cameras off
        if (callSession.getMedias().contains(IM800CallSession.Media.VIDEO)) {
            if (!videoController.isCaptureCameraEnabled() && !videoController.isRemoteCameraOn()) {
                callSession.disableMedias(IM800CallSession.Media.VIDEO);
                applyMediaLayout(IM800CallSession.Media.AUDIO);
                callView.showLocalSwitchedToVoiceCallMessage();
            }
        }
    }

    /**
     * Any current camera other than FRONT, including none, switches to FRONT.
     */
    public void toggleFrontBackCamera() {

        IM800CallVideoController.CaptureCamera currentCamera = videoController.getCaptureCamera();
        if (currentCamera == IM800CallVideoController.CaptureCamera.FRONT) {
            videoController.setCaptureCamera(IM800CallVideoController.CaptureCamera.BACK);
        }else {
            videoController.setCaptureCamera(IM800CallVideoController.CaptureCamera.FRONT);
        }
    }

    /**
     * Adding video shows the first display full screen and hides the second until an accepted
     * offer applies the full video layout. Removing video switches to the audio layout at once.
     */
    public void toggleVideoCall() {

        if (!callSession.getMedias().contains(IM800CallSession.Media.VIDEO)) {
            callSession.enableMedias(IM800CallSession.Media.VIDEO);

            callView.setVideoControlsVisible(true, false);
            callView.setVideoDisplay(VideoDisplay.FULLSCREEN, VideoDisplay.INVISIBLE);

            callView.activateVideoButton(true);
            withPeerName(new Action1<String>() {
                @Override
                public void call(String s) {
                    callView.showVideoCallRequestSentMessage(s);
                }
            });
        } else {
            callSession.disableMedias(IM800CallSession.Media.VIDEO);
            applyMediaLayout(IM800CallSession.Media.AUDIO);

            callView.showLocalSwitchedToVoiceCallMessage();
        }
    }

    /**
     * The action runs only when the base presenter knows a peer name; with a null name the message
     * or dialog is skipped.
     */
    private void withPeerName(Action1<String> action) {
        String peerName = basePresenter.getPeerName();
        if (peerName != null) {
            action.call(peerName);
        }
    }

    /**
     * VIDEO gives the SMALL/FULLSCREEN layout with the video button active; any other media hides
     * both displays and deactivates it.
     */
    private void applyMediaLayout(IM800CallSession.Media media) {

        if (media == IM800CallSession.Media.VIDEO) {
            callView.setVideoControlsVisible(true, false);

            callView.setVideoDisplay(VideoDisplay.SMALL, VideoDisplay.FULLSCREEN);
            callView.activateVideoButton(true);
        } else {
            callView.setVideoControlsVisible(true, true);

            callView.setVideoDisplay(VideoDisplay.INVISIBLE, VideoDisplay.INVISIBLE);
            callView.activateVideoButton(false);
        }
    }

    /**
     * The state picks the layout only while VIDEO is among the session's medias. Otherwise both
     * displays are hidden whatever the state. Reconnecting releases both video containers without
     * choosing a layout, and any state not listed gets SMALL/FULLSCREEN.
     */
    private void applyVideoDisplayForState(IM800CallSession.State state) {

        if (callSession.getMedias().contains(IM800CallSession.Media.VIDEO)) {

            switch (state) {
                case Created:
                    callView.setVideoDisplay(VideoDisplay.FULLSCREEN, VideoDisplay.INVISIBLE);
                    break;
                case Talking:
                    // In Talking the layout depends on the peer's camera: on gives
                    // SMALL/FULLSCREEN, off gives FULLSCREEN/INVISIBLE.
                    if(videoController.isRemoteCameraOn()){

                        callView.setVideoDisplay(VideoDisplay.SMALL, VideoDisplay.FULLSCREEN);
                    }else {

                        callView.setVideoDisplay(VideoDisplay.FULLSCREEN, VideoDisplay.INVISIBLE);
                    }
                    break;
                case Reconnecting:
                    videoController.releaseLocalVideoContainer();
                    videoController.releaseRemoteVideoContainer();
                    break;
                case Hold:
                case ForceHold:
                case RemoteHold:

                    callView.setVideoDisplay(VideoDisplay.INVISIBLE, VideoDisplay.INVISIBLE);
                    callView.setVideoControlsVisible(true, true);
                    callView.setOverlayVisible(false);
                    break;
                case Terminated:
                case Destroyed:

                    isTerminated = true;
                    callView.setVideoControlsVisible(true, true);
                    callView.setOverlayVisible(true);
                    callView.showHangUpButton(false);
                    break;
                default:
                    callView.setVideoDisplay(VideoDisplay.SMALL, VideoDisplay.FULLSCREEN);
                    break;
            }
        } else {

            callView.setVideoDisplay(VideoDisplay.INVISIBLE, VideoDisplay.INVISIBLE);
        }
    }

    /**
     * Stays true only until the first synchronizeState, which uses it to bypass the debounce once.
     */
    private boolean firstSynchronization = true;
    private CallScreenCallSessionListener sessionListener = new CallScreenCallSessionListener();

    /**
     * One instance serves all three listener roles, which is why release removes the same object
     * from the controller and from both session lists.
     */
    private class CallScreenCallSessionListener implements IM800CallSession.Listener,
                                                           IM800CallSession.MediaListener,
                                                           IM800CallVideoController.Listener {

        @Override
        public void onStateChange(IM800CallSession.State newState) {
            // newState is only logged; synchronizeState reads the state from the session again.
            Log.d(TAG, "<onStateChange> newState = " + newState.name());
            synchronizeState();
        }

        @Override
        public void onQualityReport(long voiceQualityLevel, long videoQualityLevel) {
            Log.d(TAG, "<onNetworkQualityReport> voiceQualityLevel = " + voiceQualityLevel + ", videoQualityLevel = " + videoQualityLevel);
        }

        /**
         * The media argument is not checked, so every offer shows the video-call invite dialog,
         * provided a peer name is known.
         */
        @Override
        public void onMediaOffered(IM800CallSession.Media media) {

            withPeerName(new Action1<String>() {
                @Override
                public void call(String s) {
                    callView.showVideoCallInviteConfirmDialog(s);
                }
            });
        }

        @Override
        public void onMediaOfferRejected(IM800CallSession.Media media) {

            applyMediaLayout(IM800CallSession.Media.AUDIO);
            withPeerName(new Action1<String>() {
                @Override
                public void call(String s) {
                    callView.showVideoCallRequestRejectedMessage(s);
                }
            });
        }

        @Override
        public void onMediaOfferAccepted(IM800CallSession.Media media) {

            applyMediaLayout(IM800CallSession.Media.VIDEO);
            synchronizeState();
        }

        /**
         * The audio layout is applied regardless, but hiding the invite dialog and showing the
         * message both depend on the peer name being available.
         */
        @Override
        public void onMediaRemoved(IM800CallSession.Media media) {

            applyMediaLayout(IM800CallSession.Media.AUDIO);
            withPeerName(new Action1<String>() {
                @Override
                public void call(String s) {
                    callView.hideVideoCallInviteConfirmDialog();
                    callView.showPeerSwitchedToVoiceCallMessage(s);
                }
            });
        }

        /**
         * A lost stream shows the overlay and a pause message; onMediaStreamResumed below hides
         * the overlay again.
         */
        @Override
        public void onMediaStreamLost(IM800CallSession.Media media) {
            callView.setOverlayVisible(true);
            callView.showVideoCallPausedMessage();
        }

        @Override
        public void onMediaStreamResumed(IM800CallSession.Media media) {
            callView.setOverlayVisible(false);
        }

        @Override
        public void onSpeakerToggled(boolean speakerOn) {
            callView.activateSpeakerButton(speakerOn);
        }

        /**
         * The layout follows the remote camera directly, without checking the session's medias or
         * the debounced state stream.
         */
        @Override
        public void onRemoteCameraToggled(boolean cameraOn) {

            if(cameraOn){
                callView.setVideoDisplay(VideoDisplay.SMALL,VideoDisplay.FULLSCREEN);
            }else {
                callView.setVideoDisplay(VideoDisplay.FULLSCREEN,VideoDisplay.INVISIBLE);
            }
        }
    }


}
