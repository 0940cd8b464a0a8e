/*
 * Runs the incoming-call answer screen. It wraps a BaseCallPresenterImpl for the shared status,
 * peer and timer handling, and adds answer and reject actions on the call session. The constructor
 * registers a listener, so each state change of the session re-runs synchronizeState. That method
 * lets the shared presenter set the status first, then shows or hides the video option or closes
 * the view. The owner must call release when the screen goes away, which detaches the listener and
 * stops the shared presenter's timer.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.content.Context;
import android.util.Log;

import com.m800.sdk.call.IM800CallSession;

public class AnswerScreenPresenter implements BaseCallPresenter {

    private static final String TAG = AnswerScreenPresenter.class.getSimpleName();
    private AnswerView answerView;
    private IM800CallSession callSession;

    public interface AnswerView extends CallViewBase {
        void enableAcceptVideoCallButton(boolean enable);

        void gotoCallScreen();
    }

    /**
     * Reacts only to state changes; speaker toggles fall through to the empty base handlers.
     */
    private class AnswerScreenCallSessionListener extends BaseCallSessionListener {

        @Override
        public void onStateChange(IM800CallSession.State newState) {
            synchronizeState();
        }
    }

    private BaseCallPresenter basePresenter;
    private AnswerScreenCallSessionListener callSessionListener = new AnswerScreenCallSessionListener();

    public AnswerScreenPresenter(Context context, IM800CallSession session, AnswerView answerView) {
        basePresenter = new BaseCallPresenterImpl(context, session, answerView);
        this.answerView = answerView;
        this.callSession = session;
        // The listener is registered last so that a state callback, which calls synchronizeState,
        // finds answerView and callSession already set.
        session.addCallSessionListener(callSessionListener);
    }

    @Override
    public void synchronizeState() {
        basePresenter.synchronizeState();
        IM800CallSession.State state = callSession.getState();
        // In Created, the video option follows whether the session's media include VIDEO.
        // Terminated and Destroyed close the view. Any other state gets only the shared status
        // update.
        switch (state) {
            case Created:
                answerView.enableAcceptVideoCallButton(callSession.getMedias().contains(IM800CallSession.Media.VIDEO));
                break;
            case Terminated:
            case Destroyed:
                answerView.exit();
                break;
            // nothing to do
        }
    }

    public void answerVideoCall() {
        Log.d(TAG, "User answered audio call " + callSession.getCallID());
        // Answers with the session's media left as they are, then switches to the in-call screen.
        callSession.answer();
        answerView.gotoCallScreen();
    }

    public void answerVoiceCall() {
        Log.d(TAG, "User answered audio call " + callSession.getCallID());
        // Audio is set as the only media before answering, so the call is taken without video even
        // when video was offered.
        callSession.setMedias(IM800CallSession.Media.AUDIO);
        callSession.answer();
        answerView.gotoCallScreen();
    }

    public void reject() {
        Log.d(TAG, "User rejected call " + callSession.getCallID());

        // Rejects with a fixed reason text and closes the view at once, without waiting for the
        // resulting state change.
        callSession.reject("Rejected by user");
        answerView.exit();
    }

    @Override
    public void setActivated(boolean activated) {
        basePresenter.setActivated(activated);
    }

    @Override
    public void release() {
        if (callSession != null) {
            callSession.removeCallSessionListener(callSessionListener);
        }
        basePresenter.release();
    }

    @Override
    public void loadPeerProfile() {
        basePresenter.loadPeerProfile();
    }
}
