/*
 * Full-screen incoming-call screen that can show over the lock screen. Each launching intent,
 * whether in onCreate or onNewIntent, is routed by its need_ask_permission extra. One path
 * requests the record-audio permission and resolves the SDK's pending call; the other looks up the
 * session by id and binds an AnswerScreenPresenter to the layout. The presenter turns button
 * clicks into answer or reject, and its AnswerView callbacks either close the screen or pass the
 * call id on to CallScreenActivity. onDestroy releases the presenter.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800PendingCallInfo;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.activity.PreZygoteActivity;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;

import timber.log.Timber;

public class CallAnswerScreenActivity extends PreZygoteActivity implements View.OnClickListener {

    private static final String TAG = CallAnswerScreenActivity.class.getSimpleName();
    /**
     * Intent extra keys. The extras bundle must be present, since getExtras() is dereferenced
     * directly.
     */
    public static final String CALL_SESSION_ID = "callSessionId";
    public static final String NEED_ASK_PERMISSION = "need_ask_permission";
    private IM800CallSession callSession;
    private AnswerScreenPresenter presenter;
    private View videoAnswerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same value is passed as flags and mask, so exactly these four flags are turned on
        // and no other flags change.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,

                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        videoAnswerContainer = findViewById(R.id.margin_answer_video);
        // getBoolean returns false when the key is missing, so only an explicit true takes the
        // permission path.
        Boolean needAskPermission = getIntent().getExtras().getBoolean(NEED_ASK_PERMISSION);

        // When set, the microphone permission is requested first and the screen is not wired up
        // here. On grant the SDK handles the pending call and the screen closes unless that call is
        // incoming (it comes back here through onNewIntent); on denial the pending call is dropped, so that a
        // later call asks again, and the screen closes.
        if(needAskPermission) {
            checkRecordPermission();
        }
        else {
            answerCall();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that answerCall reads the new call id through getIntent().
        setIntent(intent);
        Boolean needAskPermission = getIntent().getExtras().getBoolean(NEED_ASK_PERMISSION);

        if(needAskPermission) {
            checkRecordPermission();
        }
        else {
            answerCall();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_answer_call;
    }

    @Override
    protected String getPageName() {
        return "Call";
    }

    @Override
    protected ZygoteNavigator createNavigator() {
        return Navigator.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroy();
    }

    void checkRecordPermission() {
        Timber.d("checkPermission M800");
        getPermissionHandler()
                .requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionResultListener() {
                    @Override
                    public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                        if(TNGPermissionMgr.isAllGranted(grantResults)) {
                            // The pending call info is read before handlePendingCall, so its
                            // direction is known for the decision below.
                            M800PendingCallInfo pendingCall = M800CallSessionManager.getInstance().getPendingCallInfo();
                            M800CallSessionManager.getInstance().handlePendingCall();
                            if (pendingCall == null || pendingCall.getDirection() != IM800CallSession.Direction.Incoming) {
                                finish();
                            }
                        }
                        else {
                            M800CallSessionManager.getInstance().clearPendingCall();
                            finish();
                        }
                    }
                });
    }

    void answerCall() {
        // A missing id or an unknown session closes the screen.
        String callId = getIntent().getExtras().getString(CALL_SESSION_ID);
        callSession = M800CallSessionManager.getInstance().getCallSession(callId);

        if (callSession == null) {
            Log.e(TAG, "Cannot get call session with callId:" + callId);
            finish();
        } else {
            Timber.d("answerCall M800 " + callId);
            ((TextView) findViewById(R.id.btn_answer_audio)).setOnClickListener(this);
            findViewById(R.id.btn_reject).setOnClickListener(this);
            // A presenter from an earlier intent is released before it is replaced, so its
            // listener and timer stop updating this screen.
            if (presenter != null) {
                presenter.release();
            }
            presenter = new AnswerScreenPresenter(this, callSession, new AnswerView(this, findViewById(R.id.page_container)));
            // The initial state is pushed explicitly, since the listener is only called on state
            // changes.
            presenter.synchronizeState();
            presenter.loadPeerProfile();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reject:
                // The click listeners are attached in answerCall just before the presenter is
                // created on the same thread, so presenter is set when a click arrives.
                presenter.reject();
                break;
            case R.id.btn_answer_audio:
                presenter.answerVoiceCall();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed so that the call must be answered or rejected.
            return true; // disable back btn
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void launchCallScreen() {
        Intent intent = new Intent(this, CallScreenActivity.class);
        // The in-call screen gets the same call id under the same extra key, and this screen
        // finishes so it does not stay underneath.
        intent.putExtra(CallAnswerScreenActivity.CALL_SESSION_ID, callSession.getCallID());
        CallAnswerScreenActivity.this.startActivity(intent);
        finish();
    }

    private class AnswerView extends CallViewBase implements AnswerScreenPresenter.AnswerView {

        AnswerView(FragmentActivity activity, View screenView) {
            super(activity, screenView);
        }

        @Override
        public void gotoCallScreen() {
            launchCallScreen();
        }

        @Override
        public void enableAcceptVideoCallButton(boolean enable) {
            // The container is hidden for either value of enable, so this screen offers only audio
            // answering.
            videoAnswerContainer.setVisibility(View.GONE);
        }
    }
}
