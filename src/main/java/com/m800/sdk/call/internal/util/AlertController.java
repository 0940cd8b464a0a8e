/*
 * Plays a looping ringtone file and vibrates during an alert, and adjusts both to the ringer mode
 * and to wired or Bluetooth headsets. startAlert stores the options, starts vibration, registers a
 * broadcast receiver for ringer-mode, Bluetooth SCO and headset-plug changes, then starts the
 * tone. Each broadcast re-checks whether vibration and playback should run, and rebuilds the
 * player for the new audio route. stopAlert undoes all of this: it stops vibration, releases the
 * player and audio focus, and unregisters the receiver.
 */
package com.m800.sdk.call.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;

import com.m800.msme.api.Log;

import java.io.File;
import java.io.IOException;

public class AlertController {

    private static final String TAG = "AlertController";

    private static final long[] VIBRATE_PATTERN = new long[]{1000, 1000};
    private AudioManager audioManager;
    private Vibrator vibrator;
    private Context context;
    /**
     * A non-null value marks an active alert; isAlerting reads only this field, and stopAlert
     * clears it.
     */
    private AlertOptions options;
    private MediaPlayer mediaPlayer;
    private AudioFocusListener focusListener = new AudioFocusListener();
    /**
     * Set before the vibration runnable is posted and re-checked inside it, so a stop that comes
     * before the runnable runs means vibration never starts.
     */
    private boolean vibrating = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once; startAlert registers it and stopAlert unregisters it. Both are guarded by
     * isAlerting, so registrations and unregistrations stay paired.
     */
    private BroadcastReceiver receiver;
    private CompletionErrorListener completionListener = new CompletionErrorListener();

    public AlertController(Context context) {
        // Keeps the application context, so that receiver registration and system services don't
        // tie this object to a shorter-lived context passed in.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        receiver = this.new RingerBroadcastReceiver();
    }

    public boolean isAlerting() {
        return options != null;
    }

    /**
     * A null option, or a call while an alert is already running, only logs. The running alert
     * keeps its file and settings, so the caller must call stopAlert before starting a different
     * alert.
     */
    public void startAlert(@NonNull AlertOptions options) {
        if (options == null) {
            Log.d(TAG, "option cannot be null");
        } else if (isAlerting()) {

            Log.d(TAG, "alerting already, stop previous alert first.");
        } else {
            // Must be set before startVibration and startRinging, because both read options and
            // startRinging does nothing while it is null.
            this.options = options;
            startVibration();

            IntentFilter ringerModeChangeFilter = new IntentFilter(
                    AudioManager.RINGER_MODE_CHANGED_ACTION);
            ringerModeChangeFilter
                    .addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // for wired headset
            ringerModeChangeFilter.addAction(Intent.ACTION_HEADSET_PLUG);

            // The receiver is registered before ringing starts, so that route and ringer changes
            // during playback are seen.
            context.registerReceiver(receiver, ringerModeChangeFilter);

            startRinging();
        }
    }

    private void startVibration() {
        // Vibration needs the option, a non-silent ringer, and no vibration already running; the
        // last check makes repeated calls from ringer broadcasts harmless.
        if (options.vibrate && isRingerAudible() && !vibrating) {
            vibrating = true;
            // Vibration pattern starts with a 1000 ms pause, then 1000 ms
            // vibration, then 1000ms
            // pause, etc.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (vibrating) {
                        vibrator.vibrate(VIBRATE_PATTERN, 0);
                    }
                }
            });
        }
    }

    private void stopVibration() {
        if (vibrating) {
            vibrating = false;
            vibrator.cancel();
        }
    }

    /**
     * Vibrate mode counts as audible here, so vibration runs in both normal and vibrate ringer
     * modes.
     */
    private boolean isRingerAudible() {
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * The tone plays only in normal ringer mode, unless a wired or Bluetooth headset is connected;
     * a connected headset allows playback in silent or vibrate mode too.
     */
    private boolean shouldRing() {
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                || isHeadsetConnected();
    }

    /**
     * Runs at alert start and after every headset, SCO and ringer broadcast, so each call replaces
     * the previous player with a new one and asks for audio focus again.
     */
    private void startRinging() {
        if (options != null) {

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            File audioFile = options.file;

            // A missing or absent file means no tone, but the alert stays active and vibration
            // continues.
            if (audioFile == null || !audioFile.exists()) {
                return;
            }

            if (shouldRing()) {
                mediaPlayer = createPlayer(audioFile);
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(completionListener);

                // Focus is requested on the ring stream by default and on the voice-call stream
                // when A2DP is on. On API 19 and above, exclusive transient focus is used instead
                // of plain transient focus.
                int focusStream = AudioManager.STREAM_RING;
                int focusDuration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                if (audioManager.isBluetoothA2dpOn()) {
                    focusStream = AudioManager.STREAM_VOICE_CALL;
                }
                if (Build.VERSION.SDK_INT >= 19) {
                    focusDuration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                }
                int result = audioManager.requestAudioFocus(focusListener, focusStream, focusDuration);
                // A refused focus request ends the whole alert, including vibration and the
                // receiver, not just the tone.
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "AUDIO focus not granted!");
                    stopAlert();
                    return;
                }

                startPlayback(mediaPlayer);
            }
        }
    }

    /**
     * Returns a prepared player on the voice-call stream, or null. IO, argument and security
     * errors are logged, any partly built player is released, and null is returned.
     */
    private static MediaPlayer createPlayer(File audioFile) {
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setDataSource(audioFile.toString());
            player.prepare();
            return player;
        } catch (IOException e) {
            Log.d(TAG, "create failed:", e);
            // fall through
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "create failed:", e);
            // fall through
        } catch (SecurityException e) {
            // audioFile could not be opened
            Log.d(TAG, "create failed:", e);
            // fall through
        }
        if (player != null) {
            player.release();
        }
        return null;
    }

    private void startPlayback(MediaPlayer mPlayer) {
        // With no headset, speakerphone is turned on so the voice-call-stream tone comes from the
        // loudspeaker. With a headset, it is turned off so the tone goes to the headset.
        if (!isHeadsetConnected()) {
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
        mPlayer.start();
    }

    /**
     * Both a connect and a disconnect rebuild playback for the new route; the other states,
     * including the -1 default for a missing extra, are ignored.
     */
    private void onScoAudioStateChanged(int state) {
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                Log.d(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                startRinging();
                Log.d(TAG, "Bluetooth device connected, start to play ring tone!");
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                startRinging();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the wired headset first. On API 23 and above it scans output devices for Bluetooth
     * SCO or A2DP; on older versions it falls back to isBluetoothA2dpOn.
     */
    private boolean isHeadsetConnected() {
        if (audioManager.isWiredHeadsetOn()) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < audioDevices.length; i++) {
                AudioDeviceInfo device = audioDevices[i];
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo
                        .TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
            return false;
        } else {
            return audioManager.isBluetoothA2dpOn();
        }
    }

    /**
     * Clears options first, so any callback that runs later sees no active alert; a second call
     * does nothing and does not unregister the receiver again.
     */
    public void stopAlert() {
        if (isAlerting()) {
            options = null;
            stopVibration();
            releasePlayer();
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Also used to silence the tone without ending the alert, as on ringer changes or player
     * errors. Options and the receiver stay in place, so a later broadcast can start ringing
     * again. Focus is abandoned and speakerphone is turned off even when no player exists.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioManager.abandonAudioFocus(focusListener);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * The state argument is only logged; both decisions below read the current ringer mode from
     * AudioManager.
     */
    private void onRingerModeChanged(int state) {
        Log.d(TAG, "RINGER_MODE_CHANGED_ACTION");
        Log.d(TAG, "Current ringer mode = " + state);

        if (isAlerting()) {
            // Example: a switch to vibrate mode with no headset keeps vibration running
            // (startVibration does nothing if it is already on), and shouldRing is false, so the
            // player is released.
            if (!isRingerAudible()) {
                stopVibration();
            } else {
                startVibration();
            }

            if (!shouldRing()) {
                releasePlayer();
            } else {
                startRinging();
            }
        }
    }

    /**
     * The fields are private but readable by the enclosing controller, which reads file and
     * vibrate directly.
     */
    public static class AlertOptions {

        private File file;
        private boolean vibrate;

        public AlertOptions(File file, boolean vibrate) {
            this.file = file;
            this.vibrate = vibrate;
        }
    }

    /**
     * Completion or error stops the sound and gives up focus but leaves the alert active. Because
     * the player loops, completion is normally reached only through an error.
     */
    private class CompletionErrorListener implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            AlertController.this.releasePlayer();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AlertController.this.releasePlayer();
            return false;
        }
    }

    private class RingerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, -1 is passed on; onRingerModeChanged only logs this value.
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
                AlertController.this.onRingerModeChanged(ringerMode);
            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.d(TAG, "receive broadcast: ACTION_SCO_AUDIO_STATE_UPDATED");
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                AlertController.this.onScoAudioStateChanged(state);
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A headset plug or unplug rebuilds the player, so speakerphone routing is chosen
                // again for the new output.
                AlertController.this.startRinging();
            }
        }
    }

    /**
     * Only logs focus changes; losing focus does not pause or stop the tone.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange. New focus-> " + focusChange);
        }
    }
}
