package com.m800.sdk.call;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.Set;

/**
 * One call session. setMedias takes plain varargs and so accepts zero media. enableMedias and
 * disableMedias have a fixed first parameter, so the compiler requires at least one media. The
 * toggle methods return whether the toggle actually happened.
 */
public interface IM800CallSession {
    enum State {
        Created,
        Answering,
        Established,
        Talking,
        Reconnecting,
        Hold,
        ForceHold,
        RemoteHold,
        Terminated,
        Destroyed
    }

    enum CallType {
        Onnet,
        Offnet
    }

    enum Direction {
        Incoming,
        Outgoing
    }

    enum Media {
        /**
         * getMedias returns a set of these values, so with two constants a call can have audio,
         * video, both or none.
         */
        VIDEO, AUDIO;
    }

    interface Listener {
        /**
         * Called when call session state changed.
         *
         * @param newState
         */
        void onStateChange(State newState);

        /**
         * Called when speaker toggled.
         *
         * @param isSpeaker true if current output is speaker, otherwise false.
         */
        void onSpeakerToggled(boolean isSpeaker);
    }

    /**
     * Each media callback carries the one media kind it concerns, so audio and video events are
     * told apart by the argument.
     */
    interface MediaListener {
        void onMediaOffered(Media media);
        void onMediaOfferAccepted(Media media);
        void onMediaOfferRejected(Media media);
        void onMediaRemoved(Media media);
        void onMediaStreamLost(Media media);
        void onMediaStreamResumed(Media media);
        void onQualityReport(long rtt, long jitter);
    }

    void addCallSessionListener(Listener listener);

    void removeCallSessionListener(Listener listener);

    void addMediaListener(MediaListener listener);

    void removeMediaListener(MediaListener listener);

    /**
     * Sends DTMF.
     *
     * @param dtmf
     */
    void sendDTMF(@NonNull String dtmf);

    IM800CallVideoController getVideoController();

    /**
     * Answers the call
     */
    void answer();

    /**
     * Hangups the call
     */
    void hangup();

    /**
     * description may be null, so giving a reason for the rejection is optional.
     */
    void reject(@Nullable String description);

    /**
     * Accepts incoming media offer.
     * @param offeredMedia
     */
    void acceptMediaOffer(Media offeredMedia);

    /**
     * Rejects incoming media offer.
     * @param offeredMedia
     */
    void rejectMediaOffer(Media offeredMedia);

    /**
     * Toggles current MIC mute state.
     *
     * @return true if successfully toggled, otherwise false.
     */
    boolean toggleMute();

    /**
     * Toggles speaker ouput.
     *
     * @return true if successfully toggled, otherwise false.
     */
    boolean toggleSpeaker();

    /**
     * Toggles local hold.
     *
     * @return true if successfully toggled, otherwise false.
     */
    boolean toggleHold();

    /**
     * Sets the speaker ouput
     *
     * @param on
     */
    void setSpeakerOn(boolean on);

    /**
     * Starts a file playback.
     * @param path path to the file to be played
     * @param isLoop whether the file should be looped
     * @param loopCount the number of loops
     * @param isTerminate whether file playback should terminate the call
     * @param callbackLevelSignalAfter the signal level for the callback to be called
     */
    void startFilePlayback(String path, boolean isLoop, int loopCount, boolean isTerminate,
                           long callbackLevelSignalAfter);

    void stopFilePlayback(long callbackLevelSignalAfter);

    /**
     * Gets the media that are enabled for this call.
     */
    Set<Media> getMedias();

    /**
     * Sets the media to be used in this call.
     * @param medias
     */
    void setMedias(@NonNull Media... medias);

    /**
     * Enable one of more media. If media is already enabled, it will be ignored.
     * @param media1
     */
    void enableMedias(@NonNull Media media1, @NonNull Media ... media2);

    /**
     * Disable one or more media. If media is already disabled, it will be ignored.
     * @param media1
     */
    void disableMedias(@NonNull Media media1, @NonNull Media ... media2);

    /**
     * Gets call ID
     *
     * @return call ID
     */
    String getCallID();

    /**
     * Gets remote user ID.
     *
     * @return remote user ID.
     */
    String getRemoteUserID();

    /**
     * Gets remote native contact id.
     *
     * @return remote native contact id.
     */
    String getRemoteNativeContactID();

    /**
     * Gets terminate code.
     *
     * @return terminate code
     */
    int getTerminateCode();

    /**
     * Gets start date.
     *
     * @return start date
     */
    Date getStartTime();

    /**
     * Gets established date.
     *
     * @return established date
     */
    Date getEstablishedTime();

    /**
     * Gets ended date.
     *
     * @return ended date
     */
    Date getEndTime();

    /**
     * Gets talking total time.
     *
     * @return talking total time
     */
    long getTalkingTime();

    /**
     * Gets call type.
     *
     * @return call type.
     */
    CallType getCallType();

    /**
     * Gets call direction.
     *
     * @return call direction
     */
    Direction getDirection();

    /**
     * Gets call session state.
     *
     * @return call session state.
     */
    State getState();

    /**
     * Indicates whether this call was answered.
     *
     * @return true if answered, otherwise false.
     */
    boolean isAnswered();

    /**
     * Indicates whether MIC is muted.
     *
     * @return true if MIC is muted, otherwise false.
     */
    boolean isMuted();

    /**
     * Indicates whether speaker is on.
     *
     * @return true if speaker is on, otherwise false.
     */
    boolean isSpeakerOn();

    /**
     * Indicates whether there is a pending media offer.
     *
     * @return true if there is any pending media offer, otherwise false.
     */
    boolean hasPendingMediaOffer();
}
