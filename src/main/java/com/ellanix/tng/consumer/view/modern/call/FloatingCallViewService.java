/*
 * Keeps an ongoing call on screen as a small draggable window above other apps. onCreate prepares
 * the window parameters. onStartCommand finds the call session by id, inflates and adds the
 * window, then builds a CallScreenPresenter around the inner FloatingCallView and synchronizes it.
 * The presenter drives that view, which clears the other controls before showing the hold marker,
 * the audio marker, the video preview, the dark overlay or the invite buttons. Tapping a marker or
 * the preview reopens the full call screen, and the invite buttons answer a video request. An
 * invite still unanswered at destruction is rebroadcast locally.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.M800CallSessionManager;
import com.ellanix.tng.consumer.R;

public class FloatingCallViewService extends Service implements View.OnClickListener {

    private static final String TAG = FloatingCallViewService.class.getSimpleName();

    /**
     * Local broadcast action sent from onDestroy when a video invite was shown here but never
     * answered; it carries the inviter under EXTRA_VIDEO_INVITER_NAME.
     */
    public static final String ACTION_VIDEO_CALL_INVITED = "com.m800.demo.video_call_invited";

    public static final String EXTRA_CALL_SESSION_ID = "callSessionId";
    public static final String EXTRA_VIDEO_INVITER_NAME = "videoInviterName";

    private String callSessionId;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private InterceptFrameLayout floatingView;
    private ViewGroup smallVideoContainer;
    private View darkOverlayView;
    private ImageView audioButton;
    private ImageView holdButton;
    private LinearLayout videoControlsLayout;
    private ImageView videoButton;
    private ImageView videoAcceptButton;
    private ImageView videoRejectButton;
    private CallScreenPresenter presenter;
    private FloatingCallView callView;
    private IM800CallVideoController videoController;

    /**
     * Becomes true when the invite buttons are shown. It is cleared on accept, on reject or when
     * video is switched off, and onDestroy reads it, together with videoInviterName, to decide
     * whether to rebroadcast.
     */
    private boolean pendingVideoInvite;
    private String videoInviterName;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Find the Window Manager
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Set the LayoutParams for our Floating Window View
        layoutParams = new WindowManager.LayoutParams();
        // From API 26, app overlay windows must use TYPE_APPLICATION_OVERLAY instead of
        // TYPE_SYSTEM_ALERT; either type needs the draw-over-other-apps permission.
        layoutParams.type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside this small window to whatever lies behind it.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        ;
        // With RIGHT gravity, x counts from the right screen edge, which is why setupDragging
        // subtracts deltaX.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.x = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        layoutParams.y = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The id is kept for launchCallScreen. If no session matches it, nothing is shown and
        // presenter stays null, and onDestroy relies on that to skip cleanup.
        callSessionId = intent.getStringExtra(EXTRA_CALL_SESSION_ID);
        IM800CallSession callSession = M800CallSessionManager.getInstance().getCallSession(callSessionId);
        if (callSession != null) {
            videoController = callSession.getVideoController();
            // The window and its buttons must exist before the presenter is built and
            // synchronized, because synchronizeState may call into FloatingCallView, whose
            // callbacks use those buttons and videoController.
            showFloatingView();
            callView = new FloatingCallView();
            presenter = new CallScreenPresenter(this, callSession, callView);
            presenter.synchronizeState();

            // a pending video call invitation: ask the user whether to accept it
            String inviterName = intent.getStringExtra(EXTRA_VIDEO_INVITER_NAME);
            if (inviterName != null) {
                callView.showVideoCallInviteConfirmDialog(inviterName);
            }
        }

        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    private void showFloatingView() {
        // Inflated with a null parent because the view becomes the root of its own window; its
        // WRAP_CONTENT size comes from layoutParams.
        floatingView = (InterceptFrameLayout) LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        smallVideoContainer = (ViewGroup) floatingView.findViewById(R.id.fl_small_video);
        darkOverlayView = floatingView.findViewById(R.id.v_dark_overlay);
        audioButton = (ImageView) floatingView.findViewById(R.id.iv_audio);
        holdButton = (ImageView) floatingView.findViewById(R.id.iv_hold);
        videoControlsLayout = (LinearLayout) floatingView.findViewById(R.id.ll_video);
        videoButton = (ImageView) floatingView.findViewById(R.id.iv_video);
        videoAcceptButton = (ImageView) floatingView.findViewById(R.id.iv_video_accept);
        videoRejectButton = (ImageView) floatingView.findViewById(R.id.iv_video_reject);
        smallVideoContainer.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        videoAcceptButton.setOnClickListener(this);
        videoRejectButton.setOnClickListener(this);

        setupDragging();

        // Add Floating View to Window Manager
        windowManager.addView(floatingView, layoutParams);
    }

    private void setupDragging() {
        // Example: with x = 16 from the right edge, dragging 10 px to the right gives deltaX = 10
        // and x = 6, so the window moves 10 px toward the right edge. y is counted from the top,
        // so a downward drag increases it.
        floatingView.setUpdatePositionListener(new InterceptFrameLayout.OnPositionUpdateListener() {
            @Override
            public void onPositionUpdate(int deltaX, int deltaY) {
                // Right-Top => Left-Top
                layoutParams.x = layoutParams.x - deltaX;
                // Right-Top => Right-Bottom
                layoutParams.y = layoutParams.y + deltaY;
                // update Window Manager
                windowManager.updateViewLayout(floatingView, layoutParams);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the preview or any marker brings back the full call screen; only the two
            // invite buttons act on the call itself here.
            case R.id.fl_small_video:
            case R.id.iv_audio:
            case R.id.iv_hold:
            case R.id.iv_video:
                launchCallScreen();
                break;
            case R.id.iv_video_accept:
                // Clearing the flag stops onDestroy from rebroadcasting an invite that has already
                // been answered.
                pendingVideoInvite = false;
                presenter.acceptVideoCallRequest();
                break;
            case R.id.iv_video_reject:
                pendingVideoInvite = false;
                presenter.rejectVideoCallRequest();
                break;
        }
    }

    private void launchCallScreen() {
        Intent intent = new Intent(this, CallScreenActivity.class);
        intent.putExtra(EXTRA_CALL_SESSION_ID, callSessionId);
        // NEW_TASK is required when starting an activity from a service context; CLEAR_TOP removes
        // any activities stacked above an existing CallScreenActivity in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so there is no binder to return.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // A non-null presenter means a session was found and the window was added, so only then
        // are the video containers, the presenter and the window released.
        if (presenter != null) {
            videoController.releaseLocalVideoContainer();
            videoController.releaseRemoteVideoContainer();
            presenter.release();
            windowManager.removeView(floatingView);
        }

        // An invite the user never answered is handed on through the local broadcast manager, so
        // receivers of ACTION_VIDEO_CALL_INVITED in this app still learn of it and its inviter.
        if (pendingVideoInvite) {
            Intent intent = new Intent(ACTION_VIDEO_CALL_INVITED);
            intent.putExtra(EXTRA_VIDEO_INVITER_NAME, videoInviterName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        super.onDestroy();
    }

    /**
     * Returns the window to its empty state; each FloatingCallView branch that shows a control
     * calls this first, so only the newly shown control stays visible. The preview and overlay use
     * INVISIBLE to keep their size, while the other controls collapse with GONE.
     */
    private void hideCallControls() {
        holdButton.setVisibility(View.GONE);
        videoControlsLayout.setVisibility(View.GONE);
        audioButton.setVisibility(View.GONE);
        smallVideoContainer.setVisibility(View.INVISIBLE);
        darkOverlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Presenter-facing view for the floating window; it overrides only the callbacks this window
     * can render and leaves the rest as CallView's no-ops.
     */
    private class FloatingCallView extends CallView {

        @Override
        public void activateHoldButton(boolean activated) {
            if (activated) {
                hideCallControls();
                holdButton.setVisibility(View.VISIBLE);
            } else {
                holdButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void activateVideoButton(boolean activated) {
            // Switching video off ends any pending invite and shows the audio marker alone;
            // switching it on only removes that marker and leaves the preview to setVideoDisplay.
            if (!activated) {
                pendingVideoInvite = false;
                hideCallControls();
                audioButton.setVisibility(View.VISIBLE);
            } else {
                audioButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void setVideoDisplay(CallScreenPresenter.VideoDisplay localDisplay,
                                    CallScreenPresenter.VideoDisplay remoteDisplay) {
            // Both containers are released first, so a stream bound to the preview earlier does
            // not stay attached when the other stream takes its place.
            videoController.releaseLocalVideoContainer();
            videoController.releaseRemoteVideoContainer();

            // The preview shows whichever stream is FULLSCREEN, checking local first, so local
            // wins if both are; with neither, the preview is hidden and no stream is bound.
            if (localDisplay == CallScreenPresenter.VideoDisplay.FULLSCREEN) {
                hideCallControls();
                smallVideoContainer.setVisibility(View.VISIBLE);
                videoController.setLocalVideoContainer(true, smallVideoContainer);
            } else if (remoteDisplay == CallScreenPresenter.VideoDisplay.FULLSCREEN) {
                hideCallControls();
                smallVideoContainer.setVisibility(View.VISIBLE);
                videoController.setRemoteVideoContainer(true, smallVideoContainer);
            } else {
                smallVideoContainer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void setOverlayVisible(boolean visible) {
            if (visible) {
                hideCallControls();
                darkOverlayView.setVisibility(View.VISIBLE);
            } else {
                darkOverlayView.setVisibility(View.GONE);
            }
        }

        @Override
        public void showVideoCallInviteConfirmDialog(String inviterName) {
            ((FloatingCallViewService.this)).pendingVideoInvite = true;
            ((FloatingCallViewService.this)).videoInviterName = inviterName;
            hideCallControls();
            videoControlsLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void exit() {
            // stopSelf leads to onDestroy, which releases the video containers, the presenter and
            // the window.
            stopSelf();
        }

    }
}
