/*
 * Keeps the recorder status, starting at IDLE, and publishes changes through an Rx PublishSubject.
 */
package com.data.ellanix.tng.consumer.util;

import rx.Observable;
import rx.subjects.PublishSubject;

public class BaseAudioRecordHelper {
    private PublishSubject<AudioRecordHelper.AudioHelperStatus> statusSubject = PublishSubject.create();
    private AudioRecordHelper.AudioHelperStatus status = AudioRecordHelper.AudioHelperStatus.IDLE;

    public Observable<AudioRecordHelper.AudioHelperStatus> getStatusObs() {
        return statusSubject;
    }

    public AudioRecordHelper.AudioHelperStatus getStatus() {
        return status;
    }

    protected void setStatus(AudioRecordHelper.AudioHelperStatus status) {
        AudioRecordHelper.AudioHelperStatus oldStatus = this.status;
        this.status = status;
        // Emits only on a real change, so setting the same state twice notifies once; late
        // subscribers get no replay.
        if (!this.status.equals(oldStatus)) {
            statusSubject.onNext(this.status);
        }
    }
}
