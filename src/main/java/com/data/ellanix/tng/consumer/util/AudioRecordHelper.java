/*
 * Wraps an Android MediaRecorder as a small state machine whose current state lives in the base
 * class and is pushed to subscribers on each change. setUpRecorder builds and prepares a new
 * recorder that writes to a freshly named file under saveDir. It moves from IDLE to PREPARED, or
 * to RELEASED if prepare fails. startRecording requires PREPARED or PAUSED, and stopRecording
 * stops and then always releases the recorder, so each new take needs setUpRecorder again.
 * Recorder callbacks feed the same states: a duration or size limit sets MAX_DURATION_REACHED, and
 * an error sets ERROR and then tries to stop.
 */
package com.data.ellanix.tng.consumer.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.data.ellanix.tng.consumer.util.permission.PermissionHandler;
import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import rx.Subscriber;
import rx.Subscription;

import timber.log.Timber;

public class AudioRecordHelper extends BaseAudioRecordHelper implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    /**
     * MAX_DURATION_REACHED and ERROR come from the recorder's info and error callbacks rather than
     * from the caller's own calls, and stopRecording accepts both as states to stop from.
     */
    public enum AudioHelperStatus
    {
        IDLE,
        PREPARED,
        RECORDING,
        PAUSED,
        STOPPED,
        RELEASED,

        MAX_DURATION_REACHED,
        ERROR,

    }
    /**
     * Null before the first setUpRecorder and after any release; each setUpRecorder replaces it.
     */
    private MediaRecorder recorder;
    private File saveDir;
    private String outputPath;
    private static final String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO};

    private SimpleDateFormat dateFormat = DateUtils.DATE_SERVER_IN;
    private TNGPermissionMgr permissionMgr = TNGPermissionMgr.getMgr();
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;

    private long startTime = -1;

    public AudioRecordHelper(File saveDir) {
        this.saveDir = saveDir;
    }

    /**
     * The base class publishes through a PublishSubject, so the subscriber gets only later changes
     * and not the current state; read getStatus for that.
     */
    public Subscription subscribeStateChange(Subscriber<AudioHelperStatus> subscriber) {
        return getStatusObs().subscribe(subscriber);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Timber.d("onInfo what: %s extra: %s", what, extra);

        // A file size limit is reported under the same MAX_DURATION_REACHED state as the duration
        // limit.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            setStatus(AudioHelperStatus.MAX_DURATION_REACHED);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Timber.d("onError what: %s, extra: %s", what, extra);
        // ERROR is set before stopping because stopRecording accepts it as a state to stop from.
        // An exception from stop is only printed, and the recorder is still released by
        // stopRecording's finally block.
        setStatus(AudioHelperStatus.ERROR);
        try {
            this.stopRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSaveDir(File saveDir) throws IllegalStateException {
        // A directory that does not exist yet passes this check; setUpRecorder creates it later.
        // Releasing drops any recorder prepared for the old directory and leaves status RELEASED,
        // so setUpRecorder must run again.
        if (saveDir.exists() && !saveDir.isDirectory()) {
            throw new IllegalStateException("File is not directory");
        }
        this.saveDir = saveDir;
        this.releaseRecorder();
    }

    public void startRecording() throws IllegalStateException {
        // Valid only after a successful setUpRecorder (PREPARED) or while PAUSED. In any other
        // state it throws with the current state in the message, and the recorder is not touched.
        if (!getStatus().equals(AudioHelperStatus.PREPARED) && !getStatus().equals(AudioHelperStatus.PAUSED)) {
            throw new IllegalStateException(String.format("Not prepared or Not Paused, current: %s", this.getStatus()));
        }
        recorder.start();
        setStatus(AudioHelperStatus.RECORDING);
    }

    /**
     * MediaRecorder.pause exists only from API 24 (N), hence the annotations; allowed only while
     * RECORDING.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void pause() throws IllegalStateException {
        if (!getStatus().equals(AudioHelperStatus.RECORDING)) {
            throw new IllegalStateException(String.format("Not recording, current: %s", this.getStatus()));
        }
        recorder.pause();
        setStatus(AudioHelperStatus.PAUSED);
    }

    public void stopRecording() throws IllegalStateException {
        // ERROR and MAX_DURATION_REACHED are accepted so the states set by the callbacks can still
        // be stopped.
        if (!(getStatus().equals(AudioHelperStatus.RECORDING)
                || getStatus().equals(AudioHelperStatus.PAUSED)
                || getStatus().equals(AudioHelperStatus.ERROR)
                || getStatus().equals(AudioHelperStatus.MAX_DURATION_REACHED))
                ) {
            throw new IllegalStateException(String.format("Not recording or Not Paused, current: %s", this.getStatus()));

        }
        // If stop throws, for example when no valid audio was captured yet, the finally block
        // still releases the recorder, so status ends RELEASED without passing STOPPED.
        try {
            recorder.stop();
            setStatus(AudioHelperStatus.STOPPED);
        } finally {
            this.releaseRecorder();
        }
    }

    //to release audio resource and power
    //invoke after release must get new instance
    private void releaseRecorder() throws IllegalStateException {
        // The null check allows repeated calls; status becomes RELEASED even when no recorder
        // existed.
        if (recorder != null)
            recorder.release();
        recorder = null;
        setStatus(AudioHelperStatus.RELEASED);
    }

    private void resetRecorder() {
        // With no recorder this does nothing, and the status is left unchanged.
        if (recorder != null) {
            recorder.reset();
            setStatus(AudioHelperStatus.IDLE);
        }
    }

    public void release() {
        this.releaseRecorder();
    }

    //setup to prepare start
    public void setUpRecorder() {
        // IDLE is set first, so subscribers see IDLE then PREPARED on success, or IDLE then
        // RELEASED on a failed prepare.
        setStatus(AudioHelperStatus.IDLE);

        // An older recorder is released directly here, so no RELEASED status is emitted during
        // setup.
        if (recorder != null)
            recorder.release();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//must before sample rate or encoder, or will case error in prepare
        // Each setup picks a new UUID-based name, so getOutputPath changes on every call and an
        // earlier take's file is kept.
        outputPath = createOutputFilePath();
        File audioFile = new File(outputPath);
        File parent = audioFile.getParentFile();
        recorder.setOutputFormat(outputFormat);//must before encoder or will case error in prepare
        if (!parent.exists()) {
            parent.mkdirs();
        }
        recorder.setOutputFile(outputPath);
        // Gives mono AAC at an 8000 Hz sampling rate and 16000 bps; recording stops by itself
        // after 180000 ms (3 minutes), which is reported through onInfo.
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(16000);
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioChannels(1);
        recorder.setMaxDuration(180000);//ms
        recorder.setOnInfoListener(this);
        recorder.setOnErrorListener(this);
        try {
            // On failure the exception is only printed and the recorder is released, so no
            // exception reaches the caller; check getStatus for PREPARED afterwards.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            this.releaseRecorder();
            return;

        } catch (IllegalStateException e) {
            e.printStackTrace();
            this.releaseRecorder();
            return;
        }

        setStatus(AudioHelperStatus.PREPARED);
    }

    /**
     * Null until the first setUpRecorder.
     */
    public String getOutputPath() {
        return outputPath;
    }

    private String createOutputFilePath() {
        return new File(saveDir, createFileName()).getAbsolutePath();
    }

    private String createFileName() {
        String fileExt = "unknown";
        // outputFormat is set to MPEG_4, giving "mp4"; a format other than THREE_GPP or MPEG_4
        // would get "unknown".
        if (outputFormat == MediaRecorder.OutputFormat.THREE_GPP) {
            fileExt = "3gp";
        } else if (outputFormat == MediaRecorder.OutputFormat.MPEG_4) {
            fileExt = "mp4";
        }
        return String.format("%s.%s", generateUniqueName(), fileExt);
    }

    private String generateUniqueName() {
        // Random UUID, then a fixed separator, then the current time formatted by
        // DateUtils.DATE_SERVER_IM.
        return String.format("%s%s%s"
                , UUID.randomUUID().toString()
                , "__chj__"
                , DateUtils.DATE_SERVER_IM.format(new Date()));
    }

    private void checkPermission() {
        if (!hasRequiredPermission()) {
            throw new IllegalStateException();
        }
    }

    public void requestAllPermission(PermissionHandler mPermissionHandler, PermissionResultListener permissionResultListener) {
        mPermissionHandler.requestPermissions(requiredPermissions, permissionResultListener);
    }
    /**
     * Needs RefSingleton initialised with a context, or getInstance throws NullPointerException.
     */
    public boolean hasRequiredPermission() {
        return TNGPermissionMgr.isAllPermissionGranted(RefSingleton.getInstance().getContext(), requiredPermissions);
    }
}
