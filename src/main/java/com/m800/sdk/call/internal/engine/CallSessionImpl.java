/*
 * Wraps one engine call as an SDK call session: it registers as the call's delegate, turns the
 * engine's callbacks into session State changes, and forwards those changes and media events to
 * listeners on the supplied callback executor. User actions such as dial, answer, reject, hold,
 * DTMF and media changes are checked against the current State before they reach the call or the
 * audio and video controllers. The active medias live in one field, and every change is pushed to
 * the call and both controllers together through applyMediaSet. A network monitor listener forces
 * the session to Terminated when connectivity drops. callWillDestroy moves the session to
 * Destroyed and detaches it from the call, the speaker events and the network monitor.
 */
package com.m800.sdk.call.internal.engine;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceView;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Call.M800CallMediaType;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.media.AudioController;
import com.m800.sdk.call.internal.media.VideoController;
import com.m800.sdk.call.internal.util.NetworkMonitor;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Identity (ids, direction, call type, remote user) is fixed at construction, while state, medias
 * and the timing fields change over the call; getState, setState and restoreState guard state with
 * the instance lock, and flags shared with callbacks are AtomicBoolean.
 */
@SuppressWarnings("unused")
class CallSessionImpl implements M800CallDelegate,
        IM800CallSession,
        InternalCallSession,
        AudioController.SpeakerListener {

    private final static String TAG = CallSessionImpl.class.getSimpleName();
    private static final String REASON_KEY = "Reason";
    /**
     * Substring searched for in the Reason entry of the termination userInfo; it is consulted only
     * for status 402, where it picks terminate code 18 over 20.
     */
    private static final String RATING_FAILED_REASON = "DIAMETER_RATING_FAILED 5031";

    /**
     * Accepts 1 to 50 characters, each a digit, an uppercase A to D, star or hash; for example
     * "12#" matches, while "" or "1e" do not.
     */
    private static final Pattern VALID_DTMF_PATTERN = Pattern.compile("^[A-D0-9*#]{1,50}$");

    /**
     * Copy-on-write sets let listeners be added or removed while a callback runnable is iterating
     * them on the executor thread, because each iteration works on a snapshot.
     */
    private final Set<Listener> sessionListeners;
    private final Set<MediaListener> mediaListeners;
    private final String callId;
    private final M800Call call;
    private final String remoteNativeContactId;
    private final String remoteUserId;
    /**
     * Reported instead of callId by getCallID when the call is a push call.
     */
    private final String pushCallId;
    private final Direction direction;
    private final CallType callType;
    /**
     * Set through setIsForceHeld; it makes a local hold become ForceHold, and it makes
     * callUnHoldByRemote hold again instead of returning to Talking.
     */
    private final AtomicBoolean forceHeld;
    private AbstractLogger logger;

    /**
     * Epoch millis of the first callBeginTalking. A value of 0 means talking never started, and
     * getTalkingTime and getTalkingDuration treat that as a zero duration.
     */
    private long talkingStartTime = 0;
    /**
     * Set when callTerminated first runs; paired with talkingStartTime to compute the final
     * duration.
     */
    private long talkingEndTime = 0;

    /**
     * True once answer() has gone through. hangup uses it to choose terminate over reject, and
     * updateStateFromCallState uses it to read an Idle engine state as Answering.
     */
    private final AtomicBoolean answered;
    private State state;
    private Executor callbackExecutor;
    /**
     * Raised by callNewMediaOffer and cleared by accepting or rejecting an offer, by video
     * removal, by termination and by destruction.
     */
    private boolean hasPendingMediaOffer = false;
    private VideoController videoController;
    /**
     * Current media set. Each change replaces it with a fresh EnumSet, and getMedias hands out
     * copies.
     */
    private Set<Media> medias;
    private AudioController audioController;
    /**
     * Only stored, read and copied by copyStates; the session does not act on it.
     */
    private final AtomicBoolean reconciled;
    private StateListener stateListener = new StateListener();
    private NetworkMonitor stateMonitor;
    /**
     * Stays 0 until termination. It is set to 1 by the network listener, or to the result of
     * toTerminateCode when the engine reports a non-zero status.
     */
    private int terminateCode;

    /**
     * Called by the audio controller. Session listeners are notified directly on the calling
     * thread, unlike state and media events, which go through callbackExecutor.
     */
    @Override
    public void onSpeakerChanged(boolean enabled) {

        for (Listener listener : sessionListeners) {
            listener.onSpeakerToggled(enabled);
        }

    }

    /**
     * Network monitor listener, registered in the constructor and removed on termination or
     * destruction.
     */
    private class StateListener implements NetworkMonitor.NetworkListener {

        @Override
        public void onAvailable() {

            // 1 is the code set when the network was lost
            if (terminateCode == 1) {
                // Code 1 can also come from toTerminateCode, for status 487 on an incoming call.
                // hangup rejects an incoming call that is still unanswered in Created; otherwise
                // it goes through terminate, which makes no engine call once the session is
                // Terminated or Destroyed.
                hangup();
            }

        }

        @Override
        public void onUnavailable() {
            // The code is set before callTerminated runs, because status 0 skips the mapping step
            // there and so leaves this value in place.
            terminateCode = 1;
            // Runs the same local end-of-call path as an engine callback: it records the end time,
            // clears any pending offer, sets Terminated and stops listening to the monitor.
            callTerminated(call, 0, null);
        }

    }


    /**
     * Constructs an instance of CallSessionImpl with a given call entity and any remote information
     * Event listeners will be notified on the provided executor.
     * @param call                  the call entity
     * @param remoteNativeContactId The remote ID
     * @param medias                the initial medias
     * @param videoController       the video controller
     * @param audioController       the audio controller
     * @param stateMonitor          the network monitor
     * @param callbackExecutor      event callback executor
     * @param logger                the logger
     */
    CallSessionImpl(@NonNull M800Call call,
                    @Nullable String remoteNativeContactId,
                    @NonNull Set<Media> medias,
                    @NonNull VideoController videoController,
                    @NonNull AudioController audioController,
                    @NonNull NetworkMonitor stateMonitor,
                    @NonNull Executor callbackExecutor, @NonNull AbstractLogger logger) {

        this.call = call;
        this.remoteNativeContactId = remoteNativeContactId;
        this.callbackExecutor = callbackExecutor;
        this.logger = logger;
        this.callbackExecutor = callbackExecutor;
        sessionListeners = new CopyOnWriteArraySet<>();
        mediaListeners = new CopyOnWriteArraySet<>();
        direction = resolveDirection(call);
        callType = resolveCallType(call);
        callId = call.callID();
        pushCallId = call.getPushCallId();

        // remoteUserId is the bare phone number when the carrier is null or empty; otherwise it is
        // number@carrier, so "123" with carrier "c1" gives "123@c1".
        String remoteCarrier = call.remoteCarrier();
        if (remoteCarrier == null || remoteCarrier.isEmpty()) {
            remoteUserId = call.remotePhoneNumber();
        } else {
            remoteUserId = call.remotePhoneNumber() + "@" + call.remoteCarrier();
        }

        forceHeld = new AtomicBoolean(false);
        answered = new AtomicBoolean(false);
        reconciled = new AtomicBoolean(false);
        // EnumSet.copyOf on a plain Collection throws IllegalArgumentException when that
        // collection is empty, so callers must pass either a non-empty set or an EnumSet.
        this.medias = EnumSet.copyOf(medias);

        // From here on, the engine's call events arrive at this object's M800CallDelegate methods;
        // callWillDestroy removes the registration.
        this.call.addCallDelegate(this);

        this.videoController = videoController;
        this.audioController = audioController;
        this.stateMonitor = stateMonitor;
        this.stateMonitor.addListener(stateListener);
        // A session created while offline starts directly in Terminated, so dial, answer and
        // reject, which all require Created, do nothing for it. The initial state is assigned
        // directly, so no onStateChange event is sent for it.
        if (this.stateMonitor.isConnected()) {
            state = State.Created;
        } else {
            state = State.Terminated;
        }

        this.audioController.addSpeakerListener(this);

        // Both controllers start with the constructor's media set; later changes reach them
        // through update in applyMediaSet.
        this.videoController.start(medias);
        this.audioController.start(medias);
    }

    /**
     * Any direction other than Incoming is treated as Outgoing.
     */
    private Direction resolveDirection(M800Call call) {
        return call.direction() == M800Call.M800CallDirection.Incoming
                ? Direction.Incoming : Direction.Outgoing;
    }

    /**
     * Returns null for any engine call type other than Onnet or Offnet. dial then skips the ICE
     * setting, because the type is not Onnet.
     */
    private CallType resolveCallType(M800Call call) {
        CallType callType = null;
        switch (call.callType()) {
            case Onnet:
                callType = CallType.Onnet;
                break;
            case Offnet:
                callType = CallType.Offnet;
                break;
        }
        return callType;
    }

    /**
     * Enable or disable media
     * @param media Media types
     */
    private void applyMediaSet(@NonNull Set<Media> media) {

        Preconditions.checkNotNull(media);

        logger.debug(TAG, "enableMedia:" + media);

        boolean enableVideo = media.contains(Media.VIDEO);
        boolean enableAudio = media.contains(Media.AUDIO);

        // The stored copy is independent of the caller's set, so later changes to the argument do
        // not alter the session.
        this.medias = EnumSet.copyOf(media);

        // Both media types are set explicitly on every call. {AUDIO} turns video off and audio on,
        // and an empty set turns both off.
        call.enableMedia(M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO, enableVideo);
        call.enableMedia(M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO, enableAudio);

        // The controllers are updated after the engine, with the same set the call was just given.
        videoController.update(media);
        audioController.update(media);

    }

    /**
     * Builds the set from scratch; an empty argument list applies an empty set, which disables
     * both audio and video.
     */
    private void applyMedias(@NonNull Media... media) {

        Set<Media> medias = EnumSet.noneOf(Media.class);
        medias.addAll(Arrays.asList(media));

        applyMediaSet(medias);

    }

    /**
     * Adds the arguments to a copy of the current set and applies the result. A null array applies
     * the current set unchanged, which still re-sends both enable flags to the engine.
     */
    private void addMedias(@Nullable Media... media) {

        // this.medias is always an EnumSet, so copying it works even when it is empty.
        Set<Media> medias = EnumSet.copyOf(this.medias);

        if (media != null) {
            medias.addAll(Arrays.asList(media));
        }

        applyMediaSet(medias);

    }

    /**
     * Counterpart of addMedias using set difference: {AUDIO, VIDEO} minus VIDEO applies {AUDIO}.
     */
    private void removeMedias(@Nullable Media... media) {

        Set<Media> medias = EnumSet.copyOf(this.medias);

        if (media != null) {
            medias.removeAll(Arrays.asList(media));
        }

        applyMediaSet(medias);

    }

    /**
     * Returns the live listener set rather than a copy, so changes made through it affect who is
     * notified.
     */
    Set<Listener> getCallSessionListeners() {
        return sessionListeners;
    }

    /**
     * Adds an event listener to the current call session.
     * @param listener The event listener.
     */
    public void addCallSessionListener(Listener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        // Because this is a set, adding the same listener twice keeps one entry, and that listener
        // is notified once.
        sessionListeners.add(listener);
    }

    /**
     * Removes the event listener from the call session.
     *
     * @param listener The event listener.
     */
    public void removeCallSessionListener(Listener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        sessionListeners.remove(listener);

    }

    public void addMediaListener(MediaListener mediaListener) {
        mediaListeners.add(mediaListener);
    }

    public void removeMediaListener(MediaListener mediaListener) {
        mediaListeners.remove(mediaListener);
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Changes state under the lock. Only when the value differs does it post one onStateChange to
     * every session listener on callbackExecutor; repeated calls with the same State send nothing.
     */
    protected void setState(final State state) {

        logger.debug(TAG, "<setState> state = " + state);

        boolean stateChanged = false;

        synchronized (this) {
            if (this.state != state) {
                this.state = state;
                stateChanged = true;

            }
        }

        // Listeners are notified outside the lock and asynchronously. The runnable captures the
        // state argument, so it reports this transition even if state changes again before it
        // runs.
        if (stateChanged) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Listener sessionListener : sessionListeners) {
                        sessionListener.onStateChange(state);
                    }
                }
            });
        }

    }

    /**
     * Sets state without notifying listeners; copyStates uses it to take over another session's
     * state silently.
     */
    void restoreState(State state) {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * Replaces the members in place, keeping the same set instance that getSessionListeners wraps.
     */
    private void replaceSessionListeners(Set<Listener> listeners) {

        sessionListeners.clear();
        sessionListeners.addAll(listeners);
    }

    /**
     * A read-only view over the live set, so it reflects later additions and removals.
     */
    public Set<Listener> getSessionListeners() {
        return Collections.unmodifiableSet(sessionListeners);
    }

    public boolean isCancelled() {
        return state == State.Terminated || state == State.Destroyed;
    }

    /**
     * Does not change state itself. Terminated is set only by callTerminated.
     */
    public void terminate() {
        State state = getState();

        if (state != State.Terminated && state != State.Destroyed) {
            this.call.hangup();

        }
    }

    /**
     * Drives the same transition as the engine callback, using this session's own call.
     */
    public void callBeginTalking() {
        callBeginTalking(call);
    }

    public void setIsReconciled(boolean isReconciled) {
        reconciled.set(isReconciled);
    }

    public boolean isReconciled() {
        return reconciled.get();
    }

    public Direction getDirection() {
        return direction;
    }

    public CallType getCallType() {
        return callType;
    }

    public int getTerminateCode() {
        return terminateCode;
    }

    /**
     * Push calls report pushCallId. equals and hashCode still use callId, so sessions compare by
     * the engine id whatever getCallID returns.
     */
    public String getCallID() {
        return call.isPushCall() ? pushCallId : callId;
    }

    public String getRemoteUserID() {
        return remoteUserId;
    }

    public String getRemoteNativeContactID() {
        return remoteNativeContactId;
    }

    public Date getStartTime() {
        return call.startTime();
    }

    public Date getEstablishedTime() {
        return call.establishedTime();
    }

    public Date getEndTime() {
        return call.endTime();
    }

    public boolean isSpeakerOn() {
        return audioController.isSpeakerOn();
    }

    public boolean isMuted() {
        return audioController.isMuted();
    }

    /**
     * Returns without doing anything unless this is an incoming call object in Created. reject
     * itself does not change the session state.
     */
    public void reject(@Nullable String message) {

        if (direction != Direction.Incoming) {
            return;
        }

        if (!(call instanceof M800IncomingCall)) {
            return;
        }

        if (getState() != State.Created) {
            return;
        }

        M800IncomingCall incomingCall = (M800IncomingCall) call;
        incomingCall.reject(message);

    }

    /**
     * Only an outgoing call in Created is dialed. The media set is applied first, so the engine
     * dials with the chosen audio and video flags. ICE is configured only for Onnet calls; for
     * Offnet or a null call type, enableICE is never called.
     */
    public void dial(boolean turnOnICE) {

        if (!(call instanceof M800OutgoingCall) || getState() != State.Created) {
            return;
        }

        applyMediaSet(medias);

        if (getCallType() == CallType.Onnet) {
            call.enableICE(turnOnICE);
        }

        M800OutgoingCall outgoingCall = (M800OutgoingCall) call;
        outgoingCall.dial();

    }

    /**
     * Requires this session to be in Created. It takes over newSession's answered flag, state,
     * listeners and reconciled flag; the state is restored without notification, and the listeners
     * are replaced rather than merged.
     */
    public void copyStates(InternalCallSession newSession) {

        if (state != State.Created) {
            throw new IllegalStateException("cannot copy states if the call is not in created state");
        }

        this.answered.set(newSession.isAnswered());
        this.restoreState(newSession.getState());
        this.replaceSessionListeners(newSession.getSessionListeners());
        this.setIsReconciled(newSession.isReconciled());

    }

    /**
     * If it is an incoming call that has not been answered yet, reject it.
     * Otherwise, terminate the call.
     */
    public void hangup() {

        // An incoming call counts as unanswered only while it is in Created with answered false.
        // Once answer() has run, the same call goes through terminate.
        if (direction == Direction.Incoming
                && getState() == State.Created
                && !isAnswered()) {
            logger.debug(TAG, "Trying to hangup when the incoming call hasn't been answered. Reject now.");
            reject("Rejected by user");
        } else {
            terminate();
        }

    }

    /**
     * Returns true only when a hold was requested from Talking. An unhold from Hold or ForceHold,
     * or any other state, returns false. The state itself changes only when the engine calls
     * callHoldByLocal or callUnholdByLocal.
     */
    public boolean toggleHold() {

        boolean isHolding = false;

        switch (getState()) {
            case Talking:
                call.hold();
                isHolding = true;
                break;
            case Hold:
            case ForceHold:
                call.unhold();
                break;
        }

        return isHolding;

    }

    public boolean toggleMute() {
        return audioController.toggleMute();
    }

    public boolean toggleSpeaker() {
        return audioController.toggleSpeaker();
    }

    public void setSpeakerOn(boolean enable) {
        audioController.forceSpeaker(enable);
    }

    /**
     * Invalid strings, and any call not in Talking, are dropped silently without an error.
     */
    public void sendDTMF(@NonNull String dtmf) {

        if (isValidDtmf(dtmf) && getState() == State.Talking) {
            this.call.sendDTMF(dtmf);
        }

    }

    private boolean isValidDtmf(String dtmf) {
        return dtmf != null && VALID_DTMF_PATTERN.matcher(dtmf).matches();
    }

    /**
     * Forwarded only while Talking; otherwise it is ignored.
     */
    public void startFilePlayback(String path, boolean playLocal, int loop, boolean allowOfferReject, long cookie) {

        if (getState() == State.Talking) {
            call.startFilePlayback(path, playLocal, loop, allowOfferReject, cookie);
        }

    }

    /**
     * Returns a copy, so callers cannot alter the session's set.
     */
    public Set<Media> getMedias() {
        return EnumSet.copyOf(medias);
    }

    /**
     * Only an incoming call object in Created is answered. Media is applied before answering,
     * answered is set after the engine call, and the state is then read back from the engine, so
     * an Idle or Answering engine state moves the session to Answering.
     */
    public void answer() {

        if (call instanceof M800IncomingCall && getState() == State.Created) {

            applyMediaSet(medias);

            M800IncomingCall incomingCall = (M800IncomingCall) call;
            incomingCall.answer();
            answered.set(true);
            updateStateFromCallState(call);

        }

    }

    public boolean isAnswered() {
        return answered.get();
    }

    /**
     * Does nothing if the set is unchanged. While Talking, the new set goes to the engine and the
     * controllers at once. While Created it is only stored, and dial or answer apply it later. In
     * any other state the request is dropped. Example: with medias {AUDIO}, setMedias(AUDIO,
     * VIDEO) in Created stores {AUDIO, VIDEO} and sends nothing yet.
     */
    public void setMedias(@NonNull Media... media) {

        Set<Media> targetMedias = EnumSet.noneOf(Media.class);
        targetMedias.addAll(Arrays.asList(media));

        if (medias.equals(targetMedias)) {
            return;
        }

        State currentState = getState();

        if (currentState == State.Talking) {
            applyMediaSet(targetMedias);
        } else if (currentState == State.Created) {
            medias = targetMedias;
        }

    }

    /**
     * Adds to a copy of the current set and hands the result to setMedias, so the same state rules
     * apply; enabling a media that is already active changes nothing.
     */
    public void enableMedias(@NonNull Media media, @NonNull Media... moreMedia) {

        Set<Media> medias = EnumSet.copyOf(this.medias);

        medias.add(media);
        medias.addAll(Arrays.asList(moreMedia));

        setMedias(medias.toArray(new Media[0]));

    }

    /**
     * Disabling every media passes an empty array, which setMedias turns into an empty set.
     */
    public void disableMedias(@NonNull Media media, @NonNull Media... moreMedia) {

        Set<Media> medias = EnumSet.copyOf(this.medias);

        medias.remove(media);
        medias.removeAll(Arrays.asList(moreMedia));

        setMedias(medias.toArray(new Media[0]));
    }

    public void acceptMediaOffer(Media media) {
        applyMediaOffer(media);
    }


    public void rejectMediaOffer(Media media) {
        applyMediaRejection(media);
    }

    /**
     * After the call ends, returns the stored duration. Otherwise it returns the live time since
     * talkingStartTime, or 0 if talking never began. Example: a start at 10000 ms with now at
     * 25000 ms gives 15000; Math.max keeps a clock that has stepped backwards from giving a
     * negative value.
     */
    public long getTalkingTime() {

        State state = getState();

        if (state == State.Destroyed || state == State.Terminated) {
            return getTalkingDuration();
        } else {
            return talkingStartTime == 0 ? 0 : Math.max(0, System.currentTimeMillis() - talkingStartTime);
        }

    }

    /**
     * Clears the pending flag first, even when nothing is added. The media is added only if it is
     * not already active and the call is Talking; for example, accepting VIDEO during Talking with
     * {AUDIO} applies {AUDIO, VIDEO}.
     */
    private void applyMediaOffer(@NonNull Media media) {

        hasPendingMediaOffer = false;

        State state = getState();

        logger.debug(TAG, "[M800CallDelegate] <acceptMediaOffer> media: " + medias + " " + state);

        Preconditions.checkNotNull(media);

        if (!medias.contains(media) && state == State.Talking) {
            addMedias(media);
        }

    }

    /**
     * Only a video offer can be declined toward the engine; an audio offer is just logged. Nothing
     * is sent if the media is already active or the call is not Talking.
     */
    private void applyMediaRejection(@NonNull Media media) {

        hasPendingMediaOffer = false;

        State state = getState();

        logger.debug(TAG, "[M800CallDelegate] <rejectMediaOffer> media: " + medias + " " + state);

        Preconditions.checkNotNull(media);

        if (!medias.contains(media) && state == State.Talking) {

            switch (media) {
                case VIDEO:
                    call.rejectVideoRequest();
                    break;
                case AUDIO:
                    logger.debug(TAG, "Cannot reject audio offer.");
                    break;
            }

        }

    }

    public void stopFilePlayback(long cookie) {

        if (getState() == State.Talking) {
            call.stopFilePlayback(cookie);
        }

    }

    public IM800CallVideoController getVideoController() {
        return videoController;
    }

    public boolean hasPendingMediaOffer() {
        return hasPendingMediaOffer;
    }

    /**
     * compareAndSet from the opposite value stores the new flag. If the flag already equals
     * forceHeld, nothing changes, but the hold actions below still run.
     */
    public void setIsForceHeld(boolean forceHeld) {

        this.forceHeld.compareAndSet(!forceHeld, forceHeld);

        State state = getState();

        // Forcing a hold hangs up a call still in Created, which rejects it if it is incoming and
        // unanswered, and holds any other live call. When the engine reports the hold through
        // callHoldByLocal, the flag turns it into ForceHold.
        if (forceHeld) {
            if (state == State.Created) {
                hangup();
            } else if (state != State.Terminated && state != State.Destroyed) {
                call.hold();
            }
        } else {
            // Releasing the hold unholds a live call that is past Created only when video is not
            // active; with VIDEO in medias, the call is left as it is.
            if (state != State.Created &&
                    state != State.Terminated &&
                    state != State.Destroyed &&
                    !medias.contains(Media.VIDEO)) {
                call.unhold();
            }
        }

    }

    public void callHoldByLocal(@NonNull final M800Call call) {

        Preconditions.checkNotNull(call);

        logger.debug(TAG, "[M800CallDelegate] <callHoldByLocal> id: " + call.callID());
        // The engine's confirmation of a local hold; forceHeld decides between ForceHold and Hold.
        setState(forceHeld.get() ? State.ForceHold : State.Hold);

    }

    public void callUnholdByLocal(@NonNull final M800Call call) {

        Preconditions.checkNotNull(call);

        logger.debug(TAG, "[M800CallDelegate] <callUnholdByLocal> id: " + call.callID());
        setState(State.Talking);

    }

    public void callHoldByRemote(@NonNull final M800Call call) {

        Preconditions.checkNotNull(call);

        logger.debug(TAG, "[M800CallDelegate] <callHoldByRemote> id: " + call.callID());
        setState(State.RemoteHold);

    }

    public void callUnHoldByRemote(@NonNull final M800Call call) {

        Preconditions.checkNotNull(call);

        logger.debug(TAG, "[M800CallDelegate] <callUnHoldByRemote> id: " + call.callID());

        // While force held, a remote unhold triggers a new local hold instead of Talking, so the
        // session does not return to Talking here.
        if (forceHeld.get()) {
            logger.debug(TAG, "call is force held!");
            call.hold();
        } else {
            setState(State.Talking);
        }

    }

    public void callBeginTalking(@NonNull final M800Call call) {

        logger.debug(TAG, "[M800CallDelegate] <callBeginTalking> id: " + call.callID());

        // Only the first call records the start, so returning to Talking after a hold or a
        // reconnect does not reset the timer.
        if (talkingStartTime == 0) {
            talkingStartTime = System.currentTimeMillis();
        }

        setState(State.Talking);

    }

    public void callTerminated(@NonNull final M800Call call, final int status,
                               final Map<String, String> userInfo) {

        // The body runs once; later calls while Terminated are ignored. A zero status keeps the
        // previous terminateCode, which is 0 or the 1 set by the network listener. Example: status
        // 404 maps to code 10, and status 402 with a Reason containing RATING_FAILED_REASON maps
        // to 18.
        if (state != State.Terminated) {

            logger.debug(TAG, "[M800CallDelegate] <callTerminated> id: " + call.callID() + "  status: " + status + "  userInfo: " + userInfo);

            if (status != 0) {
                String reason = (userInfo != null && userInfo.containsKey(REASON_KEY)) ?
                        userInfo.get(REASON_KEY) : null;
                terminateCode = toTerminateCode(status, reason);
            }

            // The end time is taken even if talking never started; getTalkingDuration then returns
            // 0 because talkingStartTime is 0.
            talkingEndTime = System.currentTimeMillis();
            hasPendingMediaOffer = false;
            setState(State.Terminated);
            stateMonitor.removeListener(stateListener);
        }

    }

    /**
     * Moves to Destroyed, then detaches from the call, the speaker events and the network monitor,
     * and releases the video controller.
     */
    public void callWillDestroy(M800Call call) {

        logger.debug(TAG, "[M800CallDelegate] <callWillDestroy> id: " + call.callID());

        setState(State.Destroyed);

        hasPendingMediaOffer = false;

        this.call.removeCallDelegate(this);

        this.audioController.removeSpeakerListener(this);
        this.stateMonitor.removeListener(stateListener);
        this.videoController.release();

    }

    /**
     * Quality values are forwarded unchanged to media listeners on the executor; no session state
     * depends on them.
     */
    public void networkQualityReport(M800Call call, final long upQuality, final long downQuality) {

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (MediaListener mediaListener : mediaListeners) {
                    mediaListener.onQualityReport(upQuality, downQuality);
                }
            }
        });

    }

    /**
     * The pending flag is raised for any media type, but media listeners hear only about video
     * offers. The runnable is posted only when the session listener set is not empty.
     */
    @Override
    public void callNewMediaOffer(M800Call call, final M800Call.M800CallMediaType mediaType) {

        logger.debug(TAG, "[M800CallDelegate] <callNewMediaOffer> id: " + call.callID() + "  media: " + mediaType);
        hasPendingMediaOffer = true;

        if (sessionListeners != null && sessionListeners.size() > 0) {

            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener mediaListener : mediaListeners) {
                        if (mediaType == M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO) {
                            mediaListener.onMediaOffered(Media.VIDEO);
                        }
                    }
                }
            });

        }

    }

    /**
     * Maps the engine's call state into the session. Answering always becomes Answering, Idle
     * becomes Answering only after a local answer(), and every other engine state leaves the
     * session state unchanged.
     */
    private void updateStateFromCallState(M800Call call) {

        M800Call.M800CallState callState = call.callState();

        switch (callState) {
            case Answering:
                setState(State.Answering);
                break;
            case Idle:
                if (answered.get()) {
                    setState(State.Answering);
                }
                break;
        }

    }

    /**
     * Every reconnect attempt sets Reconnecting, but repeated attempts produce one listener event
     * because setState ignores unchanged values. The session leaves Reconnecting only through a
     * later talking, hold or termination callback; callFailedToReconnect only logs.
     */
    public void callReconnecting(M800Call call, int attempts, boolean isPeerReconnecting) {
        logger.debug(TAG, "[M800CallDelegate] <callReconnecting> id: " + call.callID() + "  attempts: " + attempts + "  isPeerReconnecting: " + isPeerReconnecting);
        setState(State.Reconnecting);
    }

    public void callDial(M800Call call) {
        logger.debug(TAG, "[M800CallDelegate] <callDial> id: " + call.callID());
    }

    /**
     * Progress codes are only logged; the state is refreshed from the engine's own call state.
     */
    public void callProgress(M800Call call, int code, Map<String, String> userInfo) {
        logger.debug(TAG, "[M800CallDelegate] <callProgress> id: " + call.callID() + "  code: " + code + "  userInfo: " + userInfo);
        updateStateFromCallState(call);
    }

    public void callAnswering(M800Call call) {
        logger.debug(TAG, "[M800CallDelegate] <callAnswering> id: " + call.callID());
        updateStateFromCallState(call);
    }

    public void callEstablishing(M800Call call) {
        logger.debug(TAG, "[M800CallDelegate] <callEstablishing> id: " + call.callID());
        updateStateFromCallState(call);
    }

    public void callWillStartMedia(M800Call call, long cookie) {
        logger.debug(TAG, "[M800CallDelegate] <callWillStartMedia> id: " + call.callID());
    }

    public void callFailedToReconnect(M800Call call, int attempts) {
        logger.debug(TAG, "[M800CallDelegate] <callFailedToReconnect> id: " + call.callID() + "  attempts: " + attempts);
    }

    public void callStartPlayingFilePlayback(M800Call call) {
        logger.debug(TAG, "[M800CallDelegate] <callStartPlayingFilePlayback> id: " + call.callID());
    }

    public void callRestartPlayingFilePlayback(M800Call call) {
        logger.debug(TAG, "[M800CallDelegate] <callRestartPlayingFilePlayback> id: " + call.callID());
    }

    public void callFailedToPlayFilePlayback(M800Call call) {
        logger.debug(TAG, "[M800CallDelegate] <callFailedToPlayFilePlayback> id: " + call.callID());
    }

    public void callEvLocalSurfaceViewCreated(M800Call call, SurfaceView surfaceView) {
        logger.debug(TAG, "[M800CallDelegate] <callEvLocalSurfaceViewCreated> id: " + call.callID() + " view: " + surfaceView.getId());
        // Surface views created by the engine are handed to the video controller as they arrive.
        videoController.setLocalSurface(surfaceView);
    }

    public void callEvRemoteSurfaceViewCreated(M800Call call, SurfaceView surfaceView) {
        logger.debug(TAG, "[M800CallDelegate] <callEvRemoteSurfaceViewCreated> id: " + call.callID() + " view: " + surfaceView.getId());
        videoController.setRemoteSurface(surfaceView);
    }

    /**
     * Only video is handled. VIDEO is added through addMedias, which reapplies the whole set to
     * the engine and the controllers, and then media listeners get onMediaOfferAccepted; other
     * media types are only logged.
     */
    public void callMediaAccepted(M800Call call, M800CallMediaType mediaType, long cookie) {

        logger.debug(TAG, "[M800CallDelegate] <callMediaAccepted> M800CallMediaType: " + mediaType);

        if (M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == mediaType) {

            addMedias(Media.VIDEO);

            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener mediaListener : mediaListeners) {
                        mediaListener.onMediaOfferAccepted(Media.VIDEO);
                    }
                }
            });

        }

    }

    public void callMediaRemoved(M800Call call, M800CallMediaType mediaType, long cookie) {

        logger.debug(TAG, "[M800CallDelegate] <callMediaRemoved> M800CallMediaType: " + mediaType);

        // On video removal, the pending offer flag is cleared and VIDEO is dropped before
        // listeners are told.
        if (M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == mediaType) {

            hasPendingMediaOffer = false;
            removeMedias(Media.VIDEO);

            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener mediaListener : mediaListeners) {
                        mediaListener.onMediaRemoved(Media.VIDEO);
                    }
                }
            });

        }

    }

    public void callMediaStreamLost(M800Call call, M800CallMediaType mediaType, long cookie) {

        logger.debug(TAG, "[M800CallDelegate] <callMediaStreamLost> M800CallMediaType: " + mediaType);

        // Video stream loss and resume only notify media listeners; the media set and the state
        // are left unchanged.
        if (M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == mediaType) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener mediaListener : mediaListeners) {
                        mediaListener.onMediaStreamLost(Media.VIDEO);
                    }
                }
            });
        }

    }

    public void callMediaStreamResumed(M800Call call, M800CallMediaType mediaType, long cookie) {

        logger.debug(TAG, "[M800CallDelegate] <callMediaStreamResumed> M800CallMediaType: " + mediaType);

        if (M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == mediaType) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener mediaListener : mediaListeners) {
                        mediaListener.onMediaStreamResumed(Media.VIDEO);
                    }
                }
            });
        }

    }

    public void callMediaRejected(M800Call call, M800CallMediaType mediaType, long cookie) {

        logger.debug(TAG, "[M800CallDelegate] <callMediaRejected> M800CallMediaType: " + mediaType);

        // Acts only when VIDEO is currently in the set, for example after a local enable while
        // Talking. It drops VIDEO and tells listeners the offer was rejected.
        if (medias.contains(Media.VIDEO) && M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == mediaType) {

            removeMedias(Media.VIDEO);

            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener mediaListener : mediaListeners) {
                        mediaListener.onMediaOfferRejected(Media.VIDEO);
                    }
                }
            });

        }

    }

    public void callPeerCameraStatusChange(M800Call call, final M800Client.M800VideoCameraSelection cameraSelection) {

        logger.debug(TAG, "[M800CallDelegate] <callPeerCameraStatusChange> M800VideoCameraSelection: " + cameraSelection);

        // The camera selection is dispatched to the video controller on the callback executor, and
        // only while VIDEO is active.
        if (medias.contains(Media.VIDEO)) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    videoController.dispatchCameraSelection(cameraSelection);
                }
            });
        }

    }

    public void callMediaRouteChanged(M800Call call, EMsmeMediaType mediaType) {
        logger.debug(TAG, "[M800CallDelegate] <callMediaRouteChanged> id: " + call.callID() + "  media: " + mediaType);
    }

    /**
     * Returns 0 unless talking both started and ended in order. Example: a start at 10000 with an
     * end at 70000 gives 60000, while a start of 0 gives 0.
     */
    private long getTalkingDuration() {

        if (talkingEndTime > talkingStartTime && talkingStartTime > 0) {
            return talkingEndTime - talkingStartTime;
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the engine callId, not getCallID, so push and non-push views of the same
        // session are equal; hashCode matches this.
        return obj == this || (obj instanceof CallSessionImpl
                && ((CallSessionImpl) obj).callId.equals(callId));
    }

    @Override
    public int hashCode() {
        return callId.hashCode();
    }

    /**
     * Anything other than video maps to AUDIO.
     */
    private Media toMediaType(M800CallMediaType mediaType) {
        return mediaType == M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO ? Media.VIDEO : Media.AUDIO;
    }

    private int toTerminateCode(int msmeCode, String reason) {

        // The default 11 survives only for 480, whose case leaves the value untouched; any
        // unlisted status gets 6. Direction changes the result for three statuses: 408 gives 6
        // when incoming but stays 11 when outgoing, 487 gives 1 or 14, and 410 gives 7 or 12.
        int code = 11;
        boolean isInbound = call.direction() == M800Call.M800CallDirection.Incoming;

        switch (msmeCode) {
            case 404:
                code = 10;
                break;
            case 480:
                break;
            case 408:
                if (isInbound) {
                    code = 6;
                }
                break;
            case 403:
                code = 3;
                break;
            case 402:
                code = (reason != null && reason.contains(RATING_FAILED_REASON)) ? 18 : 20;
                break;
            case 503:
                code = 4;
                break;
            case 505:
                code = 5;
                break;
            case 487:
                code = isInbound ? 1 : 14;
                break;
            case 486:
                code = 14;
                break;
            case 410:
                code = isInbound ? 7 : 12;
                break;
            case 484:
                code = 13;
                break;
            case 481:
                code = 2;
                break;
            case 501:
                code = 15;
                break;
            case 603:
                code = 16;
                break;
            case 604:
                code = 17;
                break;
            default:
                code = 6;
                break;
        }

        logger.debug(TAG, "Terminate code:" + code);

        return code;

    }

}
