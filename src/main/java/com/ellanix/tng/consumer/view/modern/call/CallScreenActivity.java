/*
 * Runs the in-call screen. It finds an SDK call session by the id in the launching intent, sends
 * panel button taps to a presenter, and lets that presenter drive the widgets through the inner
 * CallView implementation. Video is shown in a full-screen container and in a draggable small
 * window; the small window is placed only once the status view has been laid out, and local video
 * asked for before then waits behind a pending flag. When the activity pauses while the call goes
 * on, it starts a floating call service and deactivates the presenter; onResume stops that service
 * and brings the presenter back in sync. A proximity sensor takes a screen-off wake lock when
 * something is near, and a local broadcast raises a video invitation dialog.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.activity.PreZygoteActivity;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.consumer.util.DragViewHelper;

import timber.log.Timber;

/**
 * Handles three kinds of input: the accept and reject buttons of the video invite dialog,
 * proximity sensor readings, and taps on the call panel and video area.
 */
public class CallScreenActivity extends PreZygoteActivity
        implements DialogInterface.OnClickListener, SensorEventListener, View.OnClickListener {

    /**
     * Intent extra key for the call session id. onPause also uses it to pass the id on to the
     * floating call service.
     */
    public static final String CALL_SESSION_ID = "callSessionId";

    private static final String TAG = CallScreenActivity.class.getSimpleName();

    /**
     * Auto-hide delay for unlocked video controls: 5000 ms, or five seconds after they are shown.
     */
    private static final int VIDEO_CONTROLS_HIDE_DELAY_MS = 5000;

    /**
     * Looked up in onCreate. If no session exists, the activity finishes before any other field is
     * set up, which is why onDestroy checks for null.
     */
    private IM800CallSession callSession;
    private IM800CallVideoController videoController;

    private CallScreenCallView callView;
    private CallScreenPresenter presenter;

    private CallViewBase callViewBase;

    // panel
    private CallPanelButton muteButton;
    private CallPanelButton speakerButton;
    private View endCallButton;
    private CallPanelButton holdButton;
    private CallPanelButton toggleCameraButton;
    private View switchCameraButton;
    private CallPanelButton videoOnOffButton;
    private CallPanelButton switchToChatButton;
    private ViewGroup panel;
    private View statusView;

    // overlay
    private View darkOverlay;
    private View coverDarkOverlay;

    // video page
    private ImageView coverImage;
    private ViewGroup smallVideoContainer;
    private ViewGroup fullVideoContainer;
    private ViewGroup pageContainer;
    private ViewGroup dragContainer;

    // video controls state
    private boolean controlsHidden;
    /**
     * When true, shown controls do not auto-hide, and taps on the video area cannot change them.
     */
    private boolean controlsLocked;

    /**
     * Bound to the main looper, so the auto-hide runnable touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled in onCreate from the small video window dimensions.
     */
    private Point smallVideoSize = new Point();
    private DragViewHelper dragHelper = new DragViewHelper();
    /**
     * The current snap animation. It is cancelled before a new one starts, so two animators never
     * write the same top margin.
     */
    private ValueAnimator smallVideoAnimator;
    /**
     * Posted by setVideoControlsVisible. It records the hidden state first, so a tap after
     * auto-hide shows the controls again.
     */
    private Runnable controlsHideRunnable = new Runnable() {
        @Override public void run() {
            controlsHidden = true;
            setControlsVisible(false);
        }
    };
    /**
     * Becomes true only on the first layout pass where the status view has a nonzero bottom. Until
     * then, a request for local video in the small window is stored in pendingLocalVideoInSmall
     * and applied once the window is placed.
     */
    private boolean smallVideoReady = false;
    private boolean pendingLocalVideoInSmall = false;
    /**
     * Set by CallView.exit. It decides whether onPause hands the call to the floating service and
     * whether onDestroy releases the video containers.
     */
    private boolean exiting = false;

    // video invite attributes
    private boolean videoInviteShowing;
    private String videoInviterName;
    private AlertDialog videoInviteDialog;

    // proximity sensor
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Created once in onCreate. While held, this proximity lock turns the screen off whenever the
     * sensor reports something near. It is released and cleared in onDestroy.
     */
    PowerManager.WakeLock wakeLock;


    /**
     * Order matters here: initViews must run before CallViewBase is built from pageContainer, and
     * callView must exist before the presenter that drives it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras that include CALL_SESSION_ID.
        Bundle extras = getIntent().getExtras();
        String callId = extras.getString(CALL_SESSION_ID);

        smallVideoSize.x = getResources().getDimensionPixelOffset(
                R.dimen.small_video_window_width);
        smallVideoSize.y = getResources().getDimensionPixelOffset(
                R.dimen.small_video_window_height);

        // get the call session by callID
        callSession = M800CallSessionManager.getInstance().getCallSession(callId);

        // An unknown id shows a toast, logs the error and finishes. The early return skips the
        // presenter, views, receiver and sensor setup.
        if (callSession == null) {
            Toast.makeText(this, "Call doesn't exist for callID " + callId, Toast.LENGTH_LONG)
                    .show();
            Log.e(TAG, "Call doesn't exist for callID " + callId);
            finish();
            return;
        }

        videoController = callSession.getVideoController();

        initViews();

        // Needs pageContainer, which initViews assigns last.
        callViewBase = new CallViewBase(this, pageContainer);

        callView = new CallScreenCallView();
        presenter = new CallScreenPresenter(this, callSession, callView);

        initPresenter();

        // This action string must match the one checked in inviteReceiver.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(inviteReceiver,
                        new IntentFilter("com.m800.demo.video_call_invited"));

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager myPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created only if absent, so a lock that already exists is reused.
        if (wakeLock == null) {
            wakeLock = myPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    getClass().getCanonicalName());
        }
        registerProximitySensor();
    }

    @Override protected int getLayoutResId() {
        return R.layout.activity_calling_screen;
    }

    @Override protected String getPageName() {
        return "Call";
    }

    @Override protected ZygoteNavigator createNavigator() {
        return Navigator.getInstance(this);
    }

    // Handles the buttons of the video call request dialog
    @Override
    public void onClick(DialogInterface dialog, int which) {
        videoInviteShowing = false;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                presenter.acceptVideoCallRequest();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                presenter.rejectVideoCallRequest();
                break;
        }
    }

    /**
     * Keeps the small window's top margin between the status view bottom and the container height
     * minus the window height, and animates it back when it lies outside. Example: container 1000,
     * window 200, status bottom 60. A margin of 30 animates 30→60, a margin of 900 animates
     * 900→800, and a margin of 400 stays put.
     */
    private void snapSmallVideoToEdge() {
        updateDragArea();
        final FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) smallVideoContainer.getLayoutParams();

        int bottom = dragContainer.getHeight() - smallVideoContainer.getHeight();
        int top = statusView.getBottom();
        int from;
        int to;

        if (layoutParams.topMargin <= bottom) {
            from = layoutParams.topMargin;
            // -1 marks a margin already inside the range, so no animation runs.
            to = (layoutParams.topMargin < top) ? top : -1;
        } else {
            from = layoutParams.topMargin;
            to = bottom;
        }

        if (to != -1) {
            if (smallVideoAnimator != null) {
                smallVideoAnimator.cancel();
            }
            smallVideoAnimator = ValueAnimator.ofInt(from, to);

            smallVideoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    // The listener mutates the same captured LayoutParams object on every frame
                    // and reapplies it so the new margin takes effect.
                    layoutParams.topMargin = (Integer) animation.getAnimatedValue();
                    smallVideoContainer.setLayoutParams(layoutParams);
                }
            });

            smallVideoAnimator.start();
        }
    }

    /**
     * The video containers are released only when the call has exited through CallView.exit. If
     * the activity is destroyed while the call goes on, they are left as they are.
     */
    @Override public void onDestroy() {
        if (videoController != null && exiting) {
            videoController.releaseLocalVideoContainer();
            videoController.releaseRemoteVideoContainer();
        }

        if (presenter != null) {
            presenter.release();
        }

        // Only a held lock is released and cleared here. This is the only place the wake lock is
        // released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);

        super.onDestroy();
    }

    /**
     * The sensor is always unregistered. The floating service is started only while the call
     * continues, and it gets the call id plus any open invite's inviter name so it can show the
     * invite itself.
     */
    @Override protected void onPause() {
        super.onPause();

        unregisterProximitySensor();

        if (!exiting) {
            Intent intent = new Intent(this, FloatingCallViewService.class);

            intent.putExtra(CALL_SESSION_ID, callSession.getCallID());
            if (videoInviteShowing) {
                intent.putExtra("videoInviterName", videoInviterName);
            }

            startService(intent);
            // Deactivates the presenter while the floating service stands in for this screen.
            presenter.setActivated(false);
        }
    }

    /**
     * The floating service is stopped first. The presenter then syncs state and loads the peer
     * profile before it is activated, so it resumes with current data.
     */
    @Override protected void onResume() {
        super.onResume();

        registerProximitySensor();

        stopService(new Intent(this, FloatingCallViewService.class));

        presenter.synchronizeState();
        presenter.loadPeerProfile();
        presenter.setActivated(true);
    }

    /**
     * Re-registered on every resume, because onPause unregisters it.
     */
    protected void registerProximitySensor() {
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void unregisterProximitySensor() {
        sensorManager.unregisterListener(this);
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * values[0] is the reported distance. Any reading below the sensor's maximum range counts as
     * near and takes the wake lock if it is not yet held; a far reading does nothing here.
     * Example: with a max range of 5, a reading of 0 acquires the lock and a reading of 5 is
     * ignored.
     */
    @Override public final void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        Timber.d("onSensorChanged: %f", Float.valueOf(distance));
        if (distance < event.sensor.getMaximumRange() && wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_container:
            case R.id.drag_container:
                // Taps on the video area change the controls only while the call is in the Talking
                // state.
                if (callSession.getState() == IM800CallSession.State.Talking) {
                    showVideoControls();
                }
                break;
            case R.id.btn_end_call:
                presenter.hangup();
                break;
            case R.id.btn_turn_video_on_off:
                presenter.toggleVideoCall();
                break;
            case R.id.btn_hold:
                presenter.toggleHold();
                break;
            case R.id.btn_toggle_camera:
                presenter.toggleCamera();
                break;
            case R.id.btn_select_camera:
                presenter.toggleFrontBackCamera();
                break;
            case R.id.btn_speaker:
                presenter.toggleSpeaker();
                break;
            case R.id.btn_mute:
                presenter.toggleMute();
                break;
            case R.id.btn_switch_to_chat:
                openChatRoom();
                break;
        }
    }

    /**
     * A short white-action snackbar anchored to pageContainer. args fill the format placeholders
     * in the string resource.
     */
    private void showMessage(@StringRes int messageRes, Object... args) {
        Snackbar.make(pageContainer,
                getString(messageRes, args),
                Snackbar.LENGTH_SHORT)
                .setActionTextColor(Color.WHITE)
                .show();
    }

    /**
     * In a video call, passing controlsHidden as the visible flag toggles the controls: hidden
     * ones appear with auto-hide, shown ones disappear. In a voice call the controls are forced
     * visible and locked. Locked controls ignore taps.
     */
    private void showVideoControls() {
        if (!controlsLocked) {
            if (callSession.getMedias().contains(IM800CallSession.Media.VIDEO)) {
                callView.setVideoControlsVisible(controlsHidden, false);
            } else {
                callView.setVideoControlsVisible(true, true);
            }
        }
    }

    /**
     * Binds widgets and click listeners. It also puts a layout listener on the drag container that
     * waits for the status view to have a real bottom before it places the small video window.
     */
    private void initViews() {
        // init video page
        smallVideoContainer = findView(R.id.small_video_container);
        fullVideoContainer = findView(R.id.full_video_container);
        coverImage = findView(R.id.iv_cover);

        // init panel
        holdButton = findView(R.id.btn_hold);
        holdButton.setOnClickListener(this);

        speakerButton = findView(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);

        muteButton = findView(R.id.btn_mute);
        muteButton.setOnClickListener(this);

        endCallButton = findView(R.id.btn_end_call);
        endCallButton.setOnClickListener(this);

        toggleCameraButton = findView(R.id.btn_toggle_camera);
        toggleCameraButton.setOnClickListener(this);

        switchCameraButton = findView(R.id.btn_select_camera);
        switchCameraButton.setOnClickListener(this);

        videoOnOffButton = findView(R.id.btn_turn_video_on_off);
        videoOnOffButton.setOnClickListener(this);

        switchToChatButton = findView(R.id.btn_switch_to_chat);
        switchToChatButton.setOnClickListener(this);

        // init overlay
        coverDarkOverlay = findView(R.id.cover_dark_overlay);
        darkOverlay = findView(R.id.dark_overlay);

        panel = findView(R.id.panel);
        dragContainer = findView(R.id.drag_container);
        dragContainer.setOnClickListener(this);

        statusView = findView(R.id.status_view);

        // init drag helper
        dragHelper.setDragView(smallVideoContainer);

        // Kept hidden until the first real layout places it, so it never flashes at a wrong
        // position.
        smallVideoContainer.setVisibility(View.GONE);

        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A bottom of 0 means the status view is not laid out yet, so the listener keeps
                // waiting for a later pass.
                if (statusView.getBottom() > 0) {
                    positionSmallVideo();
                    // Removes itself so the initial placement runs once, and then hands over to
                    // the snap listener below.
                    dragContainer.removeOnLayoutChangeListener(this);
                    smallVideoContainer.setVisibility(View.VISIBLE);
                    smallVideoReady = true;
                    if (pendingLocalVideoInSmall) {
                        videoController.setLocalVideoContainer(true, smallVideoContainer);
                    }
                    // Cleared in either case, so a stale request is not applied twice.
                    pendingLocalVideoInSmall = false;

                    dragContainer.addOnLayoutChangeListener(
                            new View.OnLayoutChangeListener() {
                                @Override public void onLayoutChange(View v, int left, int top, int right,
                                        int bottom, int oldLeft, int oldTop, int oldRight,
                                        int oldBottom) {
                                    // Snaps again only when the container's bottom edge moves, for
                                    // example when its height changes, so the window stays inside
                                    // the new bounds.
                                    if (oldBottom != bottom) {
                                        snapSmallVideoToEdge();
                                    }
                                }
                            });
                }
            }
        };
        dragContainer.addOnLayoutChangeListener(layoutListener);

        // Bound last. CallViewBase and showMessage use it only after initViews returns.
        pageContainer = findView(R.id.page_container);
        pageContainer.setOnClickListener(this);
    }

    private void initPresenter() {

    }

    /**
     * Places the window flush against the right screen edge, just under the status view. Example:
     * a 1080 px screen with a 360 px window gives a left margin of 720.
     */
    private void positionSmallVideo() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        int leftMarginVideo =
                screenWidth - getResources().getDimensionPixelOffset(
                        R.dimen.small_video_window_width);

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) smallVideoContainer.getLayoutParams();

        layoutParams.leftMargin = leftMarginVideo;
        layoutParams.topMargin = statusView.getBottom();

        smallVideoContainer.setLayoutParams(layoutParams);

        updateDragArea();
    }

    /**
     * The draggable region starts below the status view while controls are shown, and at 0 when
     * they are hidden. It is shifted down by that top offset and keeps the container's height.
     * Example: status bottom 60 and container 1000×1700 give Rect(0, 60, 1000, 1760).
     */
    private void updateDragArea() {
        int top = 0;

        if (!controlsHidden) {
            top = statusView.getBottom();
        }

        Rect area = new Rect(0, top, dragContainer.getWidth(), dragContainer.getHeight() + top);

        dragHelper.setDragArea(area);
    }

    /**
     * The front/back camera button appears only if the capture camera is enabled and the controls
     * are being shown.
     */
    private void setControlsVisible(boolean visible) {
        callView
                .showSwitchFrontBackCameraButton(
                        videoController.isCaptureCameraEnabled() &&
                                visible);

        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An Onnet call opens a single-user chat room with the remote user; any other call type opens
     * an SMS chat room. Both success callbacks do nothing, and failures are only logged.
     */
    private void openChatRoom() {
        if (callSession.getCallType() == IM800CallSession.CallType.Onnet) {
            M800SDK.getInstance().getSingleUserChatRoomManager().createChatRoom(
                    callSession.getRemoteUserID(),
                    new IM800SingleUserChatRoomManager.CreateSingleUserChatRoomCallback() {
                        @Override public void complete(String chatRoomID, String peerChatID) {

                        }

                        @Override
                        public void error(String peerChatID, M800ChatRoomError error, String msg) {
                            Log.e(TAG, "Failed to create single chat room, msg = " + msg);
                        }
                    });
        } else {
            M800SDK.getInstance().getSMSChatRoomManager().createChatRoom(
                    callSession.getRemoteUserID(),
                    new IM800SMSChatRoomManager.CreateSMSChatRoomCallback() {
                        @Override public void complete(String chatRoomID, String phoneNumber) {

                        }

                        @Override public void error(String s, M800ChatRoomError error, String msg) {
                            Log.e(TAG, "Failed to create SMS chat room, msg = " + msg);
                        }
                    });
        }
    }

    /**
     * Unchecked cast: a view of the wrong type fails with ClassCastException where the result is
     * assigned, not here.
     */
    private <T extends View> T findView(@IdRes int id) {
        return (T) findViewById(id);
    }

    /**
     * The presenter's view of the screen. It maps each presenter command onto this activity's
     * widgets and state flags.
     */
    private class CallScreenCallView extends CallView
    {

        /**
         * Locking disables the button but keeps it visible.
         */
        @Override public void lockHoldButton(boolean lock) {
            holdButton.setEnabled(!lock);
        }

        @Override public void lockVideoButton(boolean lock) {
            videoOnOffButton.setEnabled(!lock);
        }

        /**
         * Hidden buttons use INVISIBLE, so they keep their space and the panel layout does not
         * shift.
         */
        @Override public void showHoldButton(boolean show) {
            holdButton.setEnabled(show);
            holdButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showMuteButton(boolean show) {
            muteButton.setEnabled(show);
            muteButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showSpeakerButton(boolean show) {
            speakerButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showCamearButton(boolean show) {
            toggleCameraButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showSwitchFrontBackCameraButton(boolean show) {
            switchCameraButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showVideoOnOffButton(boolean show) {
            videoOnOffButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showSwitchToChatButton(boolean show) {
            switchToChatButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void showHangUpButton(boolean show) {
            endCallButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void activateHoldButton(boolean activate) {
            holdButton.setActivated(activate);
        }

        @Override public void activateMuteButton(boolean activate) {
            muteButton.setActivated(activate);
        }

        @Override public void activateSpeakerButton(boolean activate) {
            speakerButton.setActivated(activate);
        }

        @Override public void activateCameraButton(boolean activate) {
            toggleCameraButton.setActivated(activate);
        }

        @Override public void activateVideoButton(boolean activate) {
            videoOnOffButton.setActivated(activate);
        }

        /**
         * Each stream is sent to the small or the full container. The small window is shown only
         * if some stream wants it and it has already been placed, and the cover image shows
         * whenever no stream is full screen. Example: local SMALL and remote FULLSCREEN show both
         * containers (the small one once ready) and hide the cover.
         */
        @Override public void setVideoDisplay(CallScreenPresenter.VideoDisplay localVideo,
                CallScreenPresenter.VideoDisplay remoteVideo) {
            boolean smallVideo = false;
            boolean fullVideo = false;

            switch (localVideo) {
                case INVISIBLE:
                    break;
                case SMALL:
                    smallVideo = true;
                    if (smallVideoReady) {
                        videoController.setLocalVideoContainer(true, smallVideoContainer);
                    } else {
                        pendingLocalVideoInSmall = true;
                    }
                    break;
                case FULLSCREEN:
                    fullVideo = true;
                    // The first argument is true only when the remote stream is not displayed.
                    if (remoteVideo == CallScreenPresenter.VideoDisplay.INVISIBLE) {
                        videoController.setLocalVideoContainer(true, fullVideoContainer);
                    } else {
                        videoController.setLocalVideoContainer(false, fullVideoContainer);
                    }
                    break;
            }

            switch (remoteVideo) {
                case INVISIBLE:
                    break;
                case SMALL:
                    smallVideo = true;
                    videoController.setRemoteVideoContainer(true, smallVideoContainer);
                    break;
                case FULLSCREEN:
                    fullVideo = true;
                    videoController.setRemoteVideoContainer(false, fullVideoContainer);
                    break;
            }

            smallVideoContainer.setVisibility(smallVideo && smallVideoReady ? View.VISIBLE : View.GONE);
            fullVideoContainer.setVisibility(fullVideo ? View.VISIBLE : View.GONE);
            coverImage.setVisibility(fullVideo ? View.GONE : View.VISIBLE);
        }

        /**
         * In a voice call the cover overlay follows the flag; in a video call it is removed
         * entirely. The dark overlay always follows the flag.
         */
        @Override public void setOverlayVisible(boolean visible) {
            if (!callSession.getMedias().contains(IM800CallSession.Media.VIDEO)) {
                coverDarkOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            } else {
                coverDarkOverlay.setVisibility(View.GONE);
            }

            darkOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public void setVideoControlsVisible(boolean visible, boolean locked) {
            // Cancels any pending auto-hide first, so an older timer cannot hide controls that
            // were just shown or locked.
            handler.removeCallbacks(controlsHideRunnable);

            controlsLocked = locked;
            controlsHidden = !visible;

            if (visible) {
                setControlsVisible(true);
                if (!locked) {
                    // Only unlocked controls hide themselves after the delay.
                    handler.postDelayed(controlsHideRunnable, VIDEO_CONTROLS_HIDE_DELAY_MS);
                }
            } else {
                setControlsVisible(false);
            }
        }

        /**
         * Does nothing while an invite dialog is already open. The dialog is not cancelable, so
         * only accept, reject or hideVideoCallInviteConfirmDialog can close it.
         */
        @Override public void showVideoCallInviteConfirmDialog(String peerName) {
            if (!videoInviteShowing) {
                videoInviteShowing = true;
                videoInviterName = peerName;
                videoInviteDialog =
                        new AlertDialog.Builder(CallScreenActivity.this)
                                .setTitle(R.string.video_call_request_header)
                                .setMessage(getString(R.string.video_call_request_message, peerName))
                                .setNegativeButton(R.string.video_call_reject, CallScreenActivity.this)
                                .setPositiveButton(R.string.video_call_accept, CallScreenActivity.this)
                                .setCancelable(false)
                                .show();
            }
        }

        /**
         * The flag is cleared only if a dialog is actually showing.
         */
        @Override public void hideVideoCallInviteConfirmDialog() {
            if (videoInviteDialog != null
                    && videoInviteDialog.isShowing()) {
                videoInviteShowing = false;
                videoInviteDialog.dismiss();
            }
        }

        @Override public void showLocalSwitchedToVoiceCallMessage() {
            showMessage(R.string.you_switched_voice_call);
        }

        @Override public void showPeerSwitchedToVoiceCallMessage(String peerName) {
            showMessage(R.string.peer_switched_voice_call, peerName);
        }

        @Override public void showVideoCallRequestRejectedMessage(String peerName) {
            showMessage(R.string.peer_cancelled_video_request, peerName);
        }

        @Override public void showVideoCallRequestSentMessage(String peerName) {
            showMessage(R.string.you_sent_video_call_request, peerName);
        }

        @Override public void showVideoCallPausedMessage() {
            showMessage(R.string.video_call_paused);
        }

        @Override public void setIncoming(boolean incoming) {
            callViewBase.setIncoming(incoming);
        }

        @Override public void setStatus(String value) {
            callViewBase.setStatus(value);
        }

        @Override public void setVideoCallIconVisible(boolean visible) {
            callViewBase.setVideoCallIconVisible(visible);
        }

        @Override public void setPeerDetails(CallPeerDetails details) {
            callViewBase.setPeerDetails(details);
        }

        @Override public void loadPeerCoverImage(String url) {
            callViewBase.loadPeerCoverImage(url);
        }

        @Override public void showDefaultImage(@DrawableRes int id) {
            callViewBase.showDefaultImage(id);
        }

        /**
         * exiting is set before the base view exits, so the onPause and onDestroy that follow skip
         * the floating service hand-off and release the video containers.
         */
        @Override public void exit() {
            exiting = true;
            callViewBase.exit();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It passes the broadcast's inviter name
     * to the same invite dialog the presenter uses.
     */
    private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.m800.demo.video_call_invited")) {
                String inviterName =
                        intent.getStringExtra("videoInviterName");

                callView.showVideoCallInviteConfirmDialog(inviterName);
            }
        }
    };
}
