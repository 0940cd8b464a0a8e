/*
 * Drives Android call audio: it switches the AudioManager mode and audio focus for calls, routes
 * audio between earpiece, speaker and Bluetooth SCO, and plays call tones. initialize must run
 * first; it creates the AudioManager reference, two SoundPools, a background HandlerThread with
 * its SoundHandler, the headset receiver and the Bluetooth controller. Tone requests from any
 * thread become SoundCommand messages handled on that thread, and a tone whose sample is still
 * loading is marked pending and replayed by the load-complete listener. Headset, Bluetooth and
 * focus changes are forwarded to delegates through the shared AudioEventCenter.
 */
package com.m800.msme.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioRoutes;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AndroidAudioDirectorImpl extends BaseAudioDirector implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = AndroidAudioDirectorImpl.class.getSimpleName();

    /**
     * Message codes for SoundHandler: each is sent as its ordinal in Message.what and mapped back
     * with values(), so sender and handler agree as long as both index this same enum.
     */
    private enum SoundCommand {
        PLAY_DTMF,
        STOP_DTMF,
        PLAY_RING_BACK,
        STOP_RING_BACK,
        PLAY_SECOND_CALL,
        STOP_SECOND_CALL,
        PLAY_CONNECTED,
        PLAY_HOLDING_TONE,
        STOP_HOLDING_TONE,
    }

    /**
     * Devices, matched case-insensitively on Build.BRAND and Build.MODEL, that get MODE_IN_CALL
     * instead of MODE_IN_COMMUNICATION when communication mode starts while the ringer is silent
     * or vibrating.
     */
    private enum AudioModeQuirk {
        Coolpad_8297_T01("Coolpad", "Coolpad 8297-T01"),
        HUAWEI_H60_L01("Huawei", "H60-L01");

        private final String brand;
        private final String model;

        AudioModeQuirk(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }
    }

    private Context context;
    private SoundPool dtmfSoundPool;
    /**
     * Stays -1 when the dtmf_1024 resource is missing or its load throws; PLAY_DTMF plays only
     * when the id is positive.
     */
    private int dtmfSoundId = -1;

    /**
     * Mode saved when communication mode turns on and restored when it turns off; MODE_NORMAL
     * until the first activation.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private AudioManager audioManager;
    private SoundHandler handler;
    private boolean initialized;

    /**
     * Last value passed to setCommunicationMode, recorded even when the call is skipped as a
     * repeat.
     */
    private boolean communicationRequested;

    /**
     * Mode this class actually applied; each request is compared with it so repeats are skipped
     * unless forced.
     */
    private boolean communicationActive;

    /**
     * Set when a focus request is refused; a later AUDIOFOCUS_GAIN clears it and turns Bluetooth
     * SCO on, and ending communication mode clears it as well.
     */
    private boolean focusRequestPending;

    private BluetoothController bluetooth;
    private BroadcastReceiver scoStateReceiver;
    /**
     * True after setSpeaker turned SCO off for the speaker, so turning the speaker off again
     * restores SCO even if the link is no longer connected by then.
     */
    private boolean scoDisabledBySpeaker;

    /**
     * Guards creation, release and use of soundPool, which happen both on the caller's thread and
     * on the handler thread.
     */
    private final Object soundPoolLock = new Object();

    /**
     * Voice-call pool shared by the ringback and connected tones; null until initializeSoundPool
     * runs and again after releaseSoundPool.
     */
    @Nullable
    private SoundPool soundPool;
    /**
     * Tone state shared across threads: pending flags record a play requested before its sample
     * loaded, loaded flags are set by the load listener, and sound ids are -1 while no sample is
     * loaded.
     */
    private AtomicBoolean ringbackPlaying = new AtomicBoolean(false);
    private AtomicBoolean ringbackPending = new AtomicBoolean(false);
    private AtomicBoolean connectedPending = new AtomicBoolean(false);
    private AtomicBoolean ringbackLoaded = new AtomicBoolean(false);
    private AtomicBoolean connectedLoaded = new AtomicBoolean(false);
    private AtomicInteger ringbackSoundId = new AtomicInteger(-1);
    private AtomicInteger connectedSoundId = new AtomicInteger(-1);

    private AudioEventCenter eventCenter;

    /**
     * Reads the headset state from AudioManager on each plug broadcast rather than from the intent
     * extras; it relies on initialize assigning eventCenter and audioManager before registering
     * it.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            eventCenter.notifyWiredHeadsetChanged(audioManager.isWiredHeadsetOn());
        }
    };

    /**
     * Package-private; nothing is set up until initialize runs.
     */
    AndroidAudioDirectorImpl() {
    }

    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Looks up a raw resource by name in the app's package; getIdentifier returns 0 when none
     * exists and this returns 0 when there are no resources, so callers load only a positive id.
     */
    private int getSoundResourceId(String name) {
        Resources resources = context.getResources();
        return resources == null ? 0 :
                resources.getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Must run before any other method: eventCenter and audioManager are assigned first because
     * the headset receiver and SCO listener registered below dereference them. The DTMF pool
     * allows 3 simultaneous streams, and its sample load is asynchronous and not awaited.
     */
    @Override
    public void initialize(Context context) {
        this.context = context;
        eventCenter = AudioEventCenter.getInstance();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        dtmfSoundPool = new SoundPool(3, AudioManager.STREAM_DTMF, 0);

        int dtmfResourceId = getSoundResourceId("dtmf_1024");
        if (dtmfResourceId > 0) {
            try {
                dtmfSoundId = dtmfSoundPool.load(context, dtmfResourceId, 1);
            } catch (Exception e) {
                Log.e(TAG, "Cannot load dtmf_1024", e);
                dtmfSoundId = -1;
            }
        }

        initializeSoundPool();

        // Tone commands run on this dedicated thread; handler must exist before any tone request,
        // since the start and stop methods post to it directly.
        HandlerThread thread = new HandlerThread("MSMEAndroidAudioDirectorImpl");
        thread.start();
        handler = new SoundHandler(thread.getLooper());
        // Set once the handler exists, so isInitialized reports true only after tone requests can
        // be posted.
        initialized = true;

        this.context.registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        bluetooth = new BluetoothManager(this.context);
        // On SCO connect or disconnect, AudioManager's SCO routing follows the link state and
        // delegates are told the Bluetooth headset changed.
        bluetooth.setScoListener(new BluetoothController.ScoListener() {
            @Override
            public void onConnected() {
                audioManager.setBluetoothScoOn(true);
                eventCenter.notifyBluetoothHeadsetChanged(true);
            }

            @Override
            public void onDisconnected() {
                audioManager.setBluetoothScoOn(false);
                eventCenter.notifyBluetoothHeadsetChanged(false);
            }
        });
        bluetooth.start();
    }

    /**
     * Creates the voice pool only when none exists, so repeated calls do nothing until it is
     * released. The pool is built in a local and published only after both loads are queued; its
     * one-stream limit means the two tones never sound together.
     */
    private void initializeSoundPool() {
        synchronized (soundPoolLock) {

            if (soundPool == null) {

                Log.d(TAG, "initializeSoundPool");

                SoundPool newSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);

                newSoundPool.setOnLoadCompleteListener(soundLoadListener);

                Log.d(TAG, "load ring back tone...");

                int ringbackResourceId = getSoundResourceId("bell_ringback");

                // A missing or failing sample keeps the id at -1, so no load callback matches it
                // and requests for that tone stay pending.
                if (ringbackResourceId > 0) {
                    try {
                        ringbackSoundId.set(newSoundPool.load(context, ringbackResourceId, 1));
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot load bell_ringback", e);
                        ringbackSoundId.set(-1);
                    }
                }

                Log.d(TAG, "load connected tone...");

                int connectedResourceId = getSoundResourceId("connected");

                if (connectedResourceId > 0) {
                    try {
                        connectedSoundId.set(newSoundPool.load(context, connectedResourceId, 1));
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot load connected", e);
                        connectedSoundId.set(-1);
                    }
                }

                soundPool = newSoundPool;
            }
        }
    }

    /**
     * Drops the pool and resets every tone flag and id, so pending plays are discarded and the
     * next initializeSoundPool reloads both samples from scratch.
     */
    private synchronized void releaseSoundPool() {

        Log.d(TAG, "releaseSoundPool");

        synchronized (soundPoolLock) {

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;

                ringbackPlaying.set(false);
                ringbackPending.set(false);
                connectedPending.set(false);
                ringbackLoaded.set(false);
                connectedLoaded.set(false);
                ringbackSoundId.set(-1);
                connectedSoundId.set(-1);
            }
        }
    }

    /**
     * Runs when a sample finishes loading; a nonzero status means failure and leaves the tone
     * unloaded. A play requested earlier is replayed by clearing its pending flag with
     * compareAndSet, so it is posted once even if the handler races for the same flag.
     */
    private SoundPool.OnLoadCompleteListener soundLoadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            if (status != 0) {
                return;
            }

            if (ringbackSoundId.get() == sampleId) {
                Log.d(TAG, "Ring back tone loaded: " + ringbackSoundId);
                ringbackLoaded.set(true);
                if (ringbackPending.compareAndSet(true, false)) {
                    startRingback();
                }
            } else if (connectedSoundId.get() == sampleId) {
                Log.d(TAG, "Connected sound loaded: " + connectedSoundId);
                connectedLoaded.set(true);
                if (connectedPending.compareAndSet(true, false)) {
                    startConnectedTone();
                }
            }
        }
    };

    @Override
    public void mute() {
        // Microphone mute goes straight to AudioManager; any exception is logged and swallowed.
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        try {
            audioManager.setMicrophoneMute(true);
        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }
    }

    @Override
    public void unmute() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        try {
            audioManager.setMicrophoneMute(false);
        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }
    }

    @Override
    public boolean isMute() {
        // Reports false when the guard returns early or AudioManager throws.
        boolean mute = false;

        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return mute;
        }

        try {
            mute = audioManager.isMicrophoneMute();
        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }

        return mute;
    }

    /**
     * Only requests or abandons audio focus; audio mode and routing are left to
     * setCommunicationMode.
     */
    @Override
    public void setActive(boolean active) {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        Log.d(TAG, "gainAudioPriorityForCall " + active);
        setAudioFocus(active);
    }

    /**
     * From API 19 the request asks for exclusive transient focus on the voice-call stream, below
     * that plain transient focus. A refused request sets focusRequestPending so onAudioFocusChange
     * can finish setup when focus arrives; an exception is logged and leaves the flag unchanged.
     */
    private void setAudioFocus(boolean active) {
        int durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

        if (android.os.Build.VERSION.SDK_INT >= 19) {
            durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        }
        if (active) {

            try {
                int result =
                        audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, durationHint);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    focusRequestPending = true;
                    Log.e(TAG, "failed to gain Audio Focus for Call !!!" + result);
                    return;
                }

            } catch (Exception exc) {
                Log.d(TAG, exc.toString());
            }
        } else {
            Log.e(TAG, "\tmAudioManager.abandonAudioFocus(this);");
            try {
                int result = audioManager.abandonAudioFocus(this);
                // 1 is AUDIOFOCUS_REQUEST_GRANTED.
                if (result == 1) {
                    Log.i(TAG, "Abandonning focus worked.");
                } else {
                    Log.i(TAG, "Abandonning focus failed.");
                }
            } catch (Exception exc) {
                Log.d(TAG, exc.toString());
            }
        }
    }

    /**
     * Synchronized so concurrent calls apply focus, mode and SCO changes one at a time. With force
     * set, an unchanged request is reapplied: two setCommunicationMode(true, true, id) calls both
     * run the activation branch, but only the first saves previousAudioMode. Everything after
     * setAudioFocus sits in one try, so an exception skips the remaining steps and is only logged.
     */
    @Override
    protected synchronized void setCommunicationMode(boolean active, boolean force, String callid) {
        Log.d(TAG, "setCommunicationMode enabled=" + active + " force=" + force + " callId=" + callid);
        communicationRequested = active;
        if (communicationActive == active && !force) {
            Log.d(TAG, "Communication mode was previously already set to " + active);
            return;
        }

        boolean wasActive = communicationActive;
        communicationActive = active;
        setAudioFocus(active);

        try {
            if (active) {

                // Saving only on the inactive-to-active step keeps a forced re-activation from
                // overwriting the saved mode with the call mode itself.
                if (!wasActive) {
                    previousAudioMode = audioManager.getMode();
                }

                // On this device the mode change and Bluetooth SCO are skipped, though the sound
                // pool below is still prepared.
                if (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-N7100")) {
                    Log.d(TAG, "setCommunicationMode - ignoring for Samsung Note-2 GT-N7100");
                } else {
                    int newMode = AudioManager.MODE_IN_COMMUNICATION;

                    // Some devices need MODE_IN_CALL while the ringer is silent or vibrating.
                    int ringerMode = audioManager.getRingerMode();
                    // Example: a Huawei H60-L01 with its ringer on vibrate gets MODE_IN_CALL; the
                    // same phone with a normal ringer, or any unlisted device, gets
                    // MODE_IN_COMMUNICATION.
                    if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                            ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        for (AudioModeQuirk quirk : AudioModeQuirk.values()) {
                            if (Build.BRAND.equalsIgnoreCase(quirk.brand) && Build.MODEL.equalsIgnoreCase(quirk.model)) {
                                Log.i(TAG, "Set audio mode to MODE_IN_CALL");
                                newMode = AudioManager.MODE_IN_CALL;
                                break;
                            }
                        }
                    }

                    audioManager.setMode(newMode);

                    // Bluetooth SCO.
                    setBluetooth(true);
                }

                // Starts loading the tone samples when the call starts, ahead of any ringback or
                // connected-tone request.
                initializeSoundPool();

            } else {

                Log.d(TAG, "setCommunicationMode off, change back to mode:" + previousAudioMode);
                // A focus grant arriving after the call ended must not turn SCO back on, so the
                // pending flag is dropped before anything else.
                focusRequestPending = false;
                audioManager.setMode(previousAudioMode);

                // Releasing the pool also discards any tone still pending.
                releaseSoundPool();

                if (scoStateReceiver != null) {
                    Log.d(TAG, "Call terminated, unregister bluetooth sco state receiver");
                    context.unregisterReceiver(scoStateReceiver);
                    scoStateReceiver = null;
                }

                // Bluetooth SCO.
                setBluetooth(false);
            }

        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }
    }

    /**
     * Posts PLAY_RING_BACK; the handler plays it at once or marks it pending until the sample
     * loads.
     */
    @Override
    public void playRingback() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        startRingback();
    }

    /**
     * Plays the connected sample once through the same handler path as the ringback.
     */
    @Override
    public void playDisconnect() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        startConnectedTone();
    }

    /**
     * Stops only the ringback; the connected tone is not looped and ends by itself.
     */
    @Override
    public void stop() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        stopRingback();
    }

    /**
     * Reflects the ringbackPlaying flag, which the handler sets when it starts looping the tone
     * and clears on stop or pool release.
     */
    @Override
    public boolean isPlaying() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return false;
        }
        return ringbackPlaying.get();
    }

    /**
     * Acts only when the speaker state changes. Example: with SCO connected, setSpeaker(true) sets
     * scoDisabledBySpeaker and turns SCO off; a later setSpeaker(false) sees the flag, clears it
     * and turns SCO back on even if the link dropped meanwhile. With no SCO and the flag clear,
     * only the speaker changes.
     */
    @Override
    protected void setSpeaker(boolean on) {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        try {

            if (audioManager.isSpeakerphoneOn() != on) {
                audioManager.setSpeakerphoneOn(on);

                if (bluetooth.isScoConnected() || (!on && scoDisabledBySpeaker)) {
                    scoDisabledBySpeaker = on;
                    setBluetooth(!on);
                }
            }

        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }
    }

    /**
     * Does nothing until initialize has created the Bluetooth controller.
     */
    @Override
    protected void setBluetooth(boolean on) {
        if (bluetooth != null) {
            bluetooth.setScoEnabled(on);
        }
    }

    /**
     * Checks Bluetooth SCO, then speaker, then earpiece, so an SCO link wins even with the speaker
     * on, and a wired headset is not told apart and reports EARPIECE. UNKNOWN comes back before
     * initialization or when any check throws.
     */
    @Override
    @Nonnull
    protected M800AudioRoutes getRoute() {

        M800AudioRoutes route = M800AudioRoutes.UNKNOWN;

        try {

            if (audioManager == null && !isInitialized()) {
                Log.e(TAG, "Mute is call but audio is not initialized");
               route = M800AudioRoutes.UNKNOWN;

            } else if (bluetooth.isScoConnected()) {
                Log.d(TAG, "Route = M800AudioRoutes.BLUETOOTH");
                route = M800AudioRoutes.BLUETOOTH;

            } else if (audioManager.isSpeakerphoneOn()) {
                Log.d(TAG, "Route = M800AudioRoutes.SPEAKER");
                route = M800AudioRoutes.SPEAKER;

            } else {
                Log.d(TAG, "Route = M800AudioRoutes.EARPIECE");
                route = M800AudioRoutes.EARPIECE;
            }

        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
            route = M800AudioRoutes.UNKNOWN;
        }

        return route;
    }

    /**
     * Completes a refused focus request: the first AUDIOFOCUS_GAIN after a refusal turns SCO on.
     * Every change, losses included, is then forwarded to the registered delegates.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        Log.d(TAG, "onAudioFocusChange " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN &&
                focusRequestPending) {

            focusRequestPending = false;
            setBluetooth(true);
        }

        AudioEventCenter.getInstance().notifyAudioFocusChanged(focusChange);
    }

    private void stopRingback() {
        handler.sendEmptyMessage(SoundCommand.STOP_RING_BACK.ordinal());
    }

    private void stopSecondCall() {
        handler.sendEmptyMessage(SoundCommand.STOP_SECOND_CALL.ordinal());
    }

    private void startRingback() {
        handler.sendEmptyMessage(SoundCommand.PLAY_RING_BACK.ordinal());
    }

    private void startSecondCall() {
        handler.sendEmptyMessage(SoundCommand.PLAY_SECOND_CALL.ordinal());
    }

    private void startDtmf() {
        handler.sendEmptyMessage(SoundCommand.PLAY_DTMF.ordinal());
    }

    private void startConnectedTone() {
        handler.sendEmptyMessage(SoundCommand.PLAY_CONNECTED.ordinal());
    }


    /**
     * Runs tone commands on the HandlerThread's looper, one at a time in the order posted.
     * ringbackStreamId holds the looping ringback stream, 0 when none is known, and is touched
     * only on this thread.
     */
    private class SoundHandler extends Handler {

        private int ringbackStreamId;

        public SoundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a SoundCommand ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            SoundCommand command = SoundCommand.values()[msg.what];
            switch (command) {
                case PLAY_DTMF:
                    if (dtmfSoundId > 0) {
                        try {
                            int dtmfVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                            // Plays once at normal rate, using the DTMF stream volume index as
                            // both channel volumes.
                            dtmfSoundPool.play(dtmfSoundId, dtmfVolume, dtmfVolume, 0, 0, 1.0f);
                        } catch (Exception exc) {
                            Log.d(TAG, exc.toString());
                        }
                    }

                    break;

                case PLAY_RING_BACK:
                    Log.d(TAG, "Handler -> PLAY_RING_BACK");

                    // Recreates the pool if a finished call released it, so a ringback request
                    // always has samples loading.
                    initializeSoundPool();

                    synchronized (soundPoolLock) {

                        // Sample not ready: mark the request pending so the load listener replays
                        // it. The recheck covers a load that completed between the test above and
                        // setting the flag, whose listener found nothing pending; compareAndSet
                        // lets only one side repost.
                        if (soundPool == null || !ringbackLoaded.get()) {
                            Log.w(TAG, "handleMessage(): voice sound pool is null");
                            ringbackPending.set(true);
                            if (ringbackLoaded.get() && ringbackPending.compareAndSet(true, false)) {
                                startRingback();
                            }
                            break;
                        }

                        // compareAndSet turns a repeated PLAY_RING_BACK into a no-op while the
                        // tone already loops.
                        if (ringbackPlaying.compareAndSet(false, true)) {
                            try {
                                int ringbackVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                // Loop -1 repeats the tone until STOP_RING_BACK stops the stream.
                                ringbackStreamId = soundPool.play(ringbackSoundId.get(), ringbackVolume, ringbackVolume, 0, -1, 1.0f);
                                Log.d(TAG, "Handler -> Playing ring back tone, id = " + ringbackStreamId);
                            } catch (Exception exc) {
                                Log.d(TAG, exc.toString());
                            }
                        } else {
                            Log.w(TAG, "Handler -> Already playing ring back tone, id = " + ringbackStreamId);
                        }
                    }

                    break;

                case STOP_RING_BACK:
                    Log.d(TAG, "Handler -> STOP_RING_BACK");
                    // Clearing the pending flag and the queued plays makes a stop also cancel a
                    // ringback still waiting for its sample or still in the queue.
                    ringbackPending.set(false);
                    handler.removeMessages(SoundCommand.PLAY_RING_BACK.ordinal());
                    // Only a running ringback is stopped; stream id 0 means no stream to stop.
                    if (ringbackPlaying.compareAndSet(true, false)) {
                        synchronized (soundPoolLock) {
                            if (soundPool != null && ringbackStreamId != 0) {
                                soundPool.stop(ringbackStreamId);
                                Log.d(TAG, "Handler -> Stopped ring back tone, id = " + ringbackStreamId);
                                ringbackStreamId = 0;
                            }
                        }
                    } else {
                        Log.w(TAG, "Handler -> STOP_RING_BACK. Ignored. Not yet playing");
                    }

                    break;

                case PLAY_CONNECTED:
                    Log.d(TAG, "Handler -> PLAY_CONNECTED");

                    initializeSoundPool();

                    synchronized (soundPoolLock) {

                        // Plays once at priority 1; if the sample is not loaded yet the request is
                        // left pending for the load listener to replay.
                        if (soundPool != null && connectedLoaded.get()) {
                            soundPool.play(connectedSoundId.get(), 5.0f, 5.0f, 1, 0, 1.0f);
                        } else {
                            connectedPending.set(true);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Requires initialize, which creates the controller; the answer is its SCO connection state.
     */
    @Override
    public boolean isBluetoothHeadsetConnected() {
        return bluetooth.isScoConnected();
    }

    /**
     * Requires initialize; the answer comes from AudioManager.isWiredHeadsetOn, the same check the
     * plug receiver reports.
     */
    @Override
    public boolean isWiredHeadsetConnected() {
        return audioManager.isWiredHeadsetOn();
    }
}
