/*
 * Forwards every InternalCallSession call to an inner session that can be swapped while the
 * wrapper object stays the same, so code holding the wrapper keeps one reference across the swap.
 * Each method reaches whichever inner session is current at the moment of the call, and the
 * wrapper caches nothing itself. When setInternalCallSession replaces the inner session, the new
 * session first copies state from the old one, and only then is the reference switched.
 */
package com.m800.sdk.call.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.call.IM800CallVideoController;

import java.util.Date;
import java.util.Set;

public class CallSessionWrapper implements InternalCallSession{
    /**
     * This is the target of all forwarded calls. It is protected so subclasses can reach it, and
     * this class replaces it only through setInternalCallSession.
     */
    protected InternalCallSession session;

    public CallSessionWrapper(InternalCallSession session) {
        this.session = session;
    }

    /**
     * The argument must be non-null, because copyStates is called on it before the field is
     * reassigned.
     */
    public void setInternalCallSession(InternalCallSession session) {
        // This runs before the reassignment so the new session receives state from the one being
        // replaced. Swapping the two lines would make the new session copy from itself.
        session.copyStates(this.session);
        this.session = session;
    }

    public InternalCallSession getInternalCallSession() {
        return this.session;
    }

    @Override
    public void dial(boolean oneTurnDtlsUsed) {
        session.dial(oneTurnDtlsUsed);
    }

    /**
     * Works in the opposite direction to setInternalCallSession: here the current inner session
     * copies from the argument, and the wrapper's target does not change.
     */
    @Override
    public void copyStates(InternalCallSession session) {
        this.session.copyStates(session);
    }

    /**
     * Listeners added through the wrapper are registered on whichever inner session was current at
     * that time, and this set likewise comes from the current one.
     */
    @Override
    public Set<Listener> getSessionListeners() {
        return session.getSessionListeners();
    }

    @Override
    public boolean isCancelled() {
        return session.isCancelled();
    }

    @Override
    public void terminate() {
        session.terminate();
    }

    @Override
    public void callBeginTalking() {
        session.callBeginTalking();
    }

    @Override
    public void setIsReconciled(boolean isReconciled) {
        session.setIsReconciled(isReconciled);
    }

    @Override
    public boolean isReconciled() {
        return session.isReconciled();
    }

    @Override
    public void setIsForceHeld(boolean held) {
        session.setIsForceHeld(held);
    }

    @Override
    public void addCallSessionListener(Listener listener) {
        session.addCallSessionListener(listener);
    }

    @Override
    public void removeCallSessionListener(Listener listener) {
        session.removeCallSessionListener(listener);
    }

    @Override
    public void addMediaListener(MediaListener listener) {
        session.addMediaListener(listener);
    }

    @Override
    public void removeMediaListener(MediaListener listener) {
        session.removeMediaListener(listener);
    }

    /**
     * State, direction, times and flags are read live from the inner session, so after a swap they
     * reflect the new session.
     */
    @Override
    public State getState() {
        return session.getState();
    }

    @Override
    public Direction getDirection() {
        return session.getDirection();
    }

    @Override
    public CallType getCallType() {
        return session.getCallType();
    }

    @Override
    public int getTerminateCode() {
        return session.getTerminateCode();
    }

    @Override
    public String getCallID() {
        return session.getCallID();
    }

    @Override
    public String getRemoteUserID() {
        return session.getRemoteUserID();
    }

    @Override
    public String getRemoteNativeContactID() {
        return session.getRemoteNativeContactID();
    }

    @Override
    public Date getStartTime() {
        return session.getStartTime();
    }

    @Override
    public Date getEstablishedTime() {
        return session.getEstablishedTime();
    }

    @Override
    public Date getEndTime() {
        return session.getEndTime();
    }

    @Override
    public boolean isSpeakerOn() {
        return session.isSpeakerOn();
    }

    @Override
    public boolean isMuted() {
        return session.isMuted();
    }

    @Override
    public void reject(@Nullable String error) {
        session.reject(error);
    }

    @Override
    public void hangup() {
        session.hangup();
    }

    @Override
    public boolean toggleHold() {
        return session.toggleHold();
    }

    @Override
    public boolean toggleMute() {
        return session.toggleMute();
    }

    @Override
    public boolean toggleSpeaker() {
        return session.toggleSpeaker();
    }

    @Override
    public void setSpeakerOn(boolean speakerOn) {
        session.setSpeakerOn(speakerOn);
    }

    @Override
    public void sendDTMF(@NonNull String dtmf) {
        session.sendDTMF(dtmf);
    }

    /**
     * All playback arguments pass through unchanged, including the control block reference that
     * stopFilePlayback uses later.
     */
    @Override
    public void startFilePlayback(String filePath, boolean transmitToRemote,
                                  int numberOfRepetitions, boolean notifyOnEachLoop,
                                  long controlBlockReference) {
        session.startFilePlayback(filePath, transmitToRemote, numberOfRepetitions,
                notifyOnEachLoop, controlBlockReference);
    }

    @Override
    public Set<Media> getMedias() {
        return session.getMedias();
    }

    @Override
    public void answer() {
        session.answer();
    }

    @Override
    public boolean isAnswered() {
        return session.isAnswered();
    }

    /**
     * The varargs array is forwarded as is, including a null array, which the annotation permits.
     */
    @Override
    public void setMedias(@Nullable Media... medias) {
        session.setMedias(medias);
    }

    /**
     * whenCalling is required, while the list of medias to enable may be null; both reach the
     * inner session untouched.
     */
    @Override
    public void enableMedias(@NonNull Media whenCalling,
                             @Nullable Media... mediasToBeEnabled) {
        session.enableMedias(whenCalling, mediasToBeEnabled);
    }

    @Override
    public void disableMedias(@NonNull Media whenCalling,
                              @Nullable Media... mediasToBeDisabled) {
        session.disableMedias(whenCalling, mediasToBeDisabled);
    }

    @Override
    public void acceptMediaOffer(Media media) {
        session.acceptMediaOffer(media);
    }

    @Override
    public void rejectMediaOffer(Media media) {
        session.rejectMediaOffer(media);
    }

    @Override
    public long getTalkingTime() {
        return session.getTalkingTime();
    }

    @Override
    public void stopFilePlayback(long controlBlockReference) {
        session.stopFilePlayback(controlBlockReference);
    }

    /**
     * Returns the inner session's controller, so a reference taken before a swap still points at
     * the old session's controller.
     */
    @Override
    public IM800CallVideoController getVideoController() {
        return session.getVideoController();
    }

    @Override
    public boolean hasPendingMediaOffer() {
        return session.hasPendingMediaOffer();
    }
}
