/*
 * Tracks and drives call audio routing and mute through an M800Audio handle, choosing speakerphone
 * by default for a video call with no headset. start must run before update, because update
 * compares the new media set against the one start stored. Every speaker change goes through
 * applySpeaker, which sets the hardware and the speakerOn flag under one lock and, when asked,
 * posts listener callbacks to the executor. forceSpeaker and toggleSpeaker record a user choice in
 * speakerOverride and speakerRequested, which update then applies instead of the media-based
 * default until the next start clears it.
 */
package com.m800.sdk.call.internal.media;

import com.m800.msme.api.M800Audio;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls audio related actions, such as muting/unmuting or toggle speaker, and keeps track of their states.
 */
public class AudioController extends MediaController {

    private M800Audio audio;
    private HeadsetMonitor headsetMonitor;
    /**
     * Both flags are AtomicBooleans that also serve as locks, so reads need no lock while changes
     * are serialized in applySpeaker and toggleMute.
     */
    private final AtomicBoolean speakerOn;
    private final AtomicBoolean muted;

    /**
     * Null until start runs; isVideoCall treats null as not a video call.
     */
    private Set<IM800CallSession.Media> mediaTypes;

    /**
     * Copy-on-write so the executor task can iterate while listeners are added or removed; adding
     * the same listener twice has no effect.
     */
    private Set<SpeakerListener> speakerListeners = new CopyOnWriteArraySet<>();

    /**
     * Set by forceSpeaker and reset only by start; while true, update reapplies speakerRequested
     * instead of the media-based default.
     */
    private boolean speakerOverride = false;
    private boolean speakerRequested;

    public AudioController(M800Audio audio, 
                           CallSessionStateManager stateManager, 
                           Executor executor,
                           HeadsetMonitor headsetMonitor,
                           AbstractLogger config) {
        super(stateManager, executor, config);
        this.audio = audio;
        this.headsetMonitor = headsetMonitor;
        speakerOn = new AtomicBoolean(false);
        muted = new AtomicBoolean(false);
    }

    @Override
    public void start(Set<IM800CallSession.Media> mediaTypes) {
        this.mediaTypes = mediaTypes;
        speakerOverride = false;
        // Example: a call whose media contains VIDEO with no headset makes isVideoCall true, so
        // the speaker turns on; listeners are not told at start.
        applySpeaker(isVideoCall(headsetMonitor.isHeadsetConnected()), false);
        muted.set(false);
        // Mute is reset on each start so a new call does not inherit the previous call's mute.
        audio.unmute();
    }

    @Override
    public void update(Set<IM800CallSession.Media> mediaTypes) {
        // Only a real change in media types notifies speaker listeners; an equal set reapplies the
        // same routing without notifying.
        if(! this.mediaTypes.equals(mediaTypes)) {
            this.mediaTypes = mediaTypes;
            applySpeaker(speakerOverride ? speakerRequested : isVideoCall(headsetMonitor.isHeadsetConnected()), true);
        } else {
            applySpeaker(speakerOverride ? speakerRequested : isVideoCall(headsetMonitor.isHeadsetConnected()), false);
        }
    }

    public void setSpeakerOn(boolean on) {
        if(!on) {
            // an explicit speaker choice wins; otherwise the speaker is used for video calls
            boolean videoCall = isVideoCall(on);
            applySpeaker(speakerOverride ? speakerRequested : videoCall, true);
        } else {
            applySpeaker(false, true);
        }
    }

    public boolean isSpeakerOn() {
        return speakerOn.get();
    }

    public boolean isMuted() {
        return muted.get();
    }

    public boolean toggleMute() {
        boolean result = true;
        // Outside the talking state nothing changes and false is returned.
        if (stateManager.isTalking()) {
            // Locking the flag keeps the audio call and the flag flip together, so two concurrent
            // toggles cannot read the same old state. Returns the new muted state, e.g. unmuted,
            // then mute(), then true.
            synchronized (muted) {
                boolean wasMuted = muted.get();
                if (wasMuted) {
                    audio.unmute();
                } else {
                    audio.mute();
                }

                muted.set(!wasMuted);
                result = !wasMuted;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void forceSpeaker(boolean speaker) {
        // Ignored when no call is alive, so the override is not recorded either.
        if(stateManager.isCallAlive()) {
            speakerOverride = true;
            this.speakerRequested = speaker;
            applySpeaker(speaker, true);
        }
    }

    public void applyCommunicationMode(boolean speaker, IM800CallSession session) {
        audio.setCommunicationMode(speaker, false, session.getCallID());
    }

    public boolean toggleSpeaker() {
        boolean result;
        if(stateManager.isCallAlive()) {
            // Example: speaker off gives speakerRequested true, forceSpeaker routes to the speaker
            // and true is returned; outside a live call the current state comes back unchanged.
            speakerRequested = !speakerOn.get();
            forceSpeaker(speakerRequested);
            result = speakerRequested;
        } else {
            result = isSpeakerOn();
        }
        return result;
    }

    public HeadsetMonitor getHeadsetMonitor() {
        return headsetMonitor;
    }

    public boolean isHeadsetConnected() {
        return headsetMonitor.isHeadsetConnected();
    }

    /**
     * Package-private access to the live flags; setting them changes what isMuted and isSpeakerOn
     * report without calling M800Audio.
     */
    AtomicBoolean getMutedFlag() {
        return muted;
    }

    AtomicBoolean getSpeakerFlag() {
        return speakerOn;
    }


    private boolean isVideoCall(boolean headsetConnected) {
        return !headsetConnected && mediaTypes != null && mediaTypes.contains(IM800CallSession.Media.VIDEO);
    }

    /**
     * Returns the value it applied. The listener loop runs later on the executor with the captured
     * speaker value, so each callback reports the value this call applied even if speakerOn has
     * changed by then.
     */
    boolean applySpeaker(final boolean speaker, boolean notify){
        synchronized (speakerOn){
            audio.setSpeaker(speaker) ;

            speakerOn.set(speaker);

            if(notify) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (SpeakerListener listener : speakerListeners) {
                            listener.onSpeakerChanged(speaker);
                        }
                    }
                });
            }
        }

        return speaker;
    }

    public void addSpeakerListener(SpeakerListener speakerListener) {
        this.speakerListeners.add(speakerListener);
    }

    public void removeSpeakerListener(SpeakerListener speakerListener) {
        this.speakerListeners.remove(speakerListener);
    }

    public interface SpeakerListener {
        void onSpeakerChanged(boolean speakerOn);
    }

}
