/*
 * Builds a use case whose source stream uploads one fixed image file through the setting
 * repository, passing the cached token. It emits the single API result and then completes, or ends
 * with onError if the upload throws IOException. Item handling only logs and then defers to the
 * parent class.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public class UploadProfile extends TNGAPIUseCase {
    private static final String tag = "UploadProfile";
    /**
     * Holds the same repository passed to the parent constructor, kept under its TNGSettingRepo
     * type so uploadProfile can be called on it.
     */
    private TNGSettingRepo settingRepo;

    public UploadProfile(TNGSettingRepo repository, ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        super(repository, "UPLOAD_PROFILE_PIC", executor, postExecutionThread);
        this.settingRepo = repository;
    }


    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // Nothing is uploaded until a subscriber subscribes, and each new subscription runs the
        // upload again.
        return Observable.create(new Observable.OnSubscribe<APIResultEntity>() {
            @Override
            public void call(Subscriber<? super APIResultEntity> subscriber) {
                try {
                    subscriber.onNext(settingRepo.uploadProfile(repo.getTokenCache(), new File("/sdcard/.TNG_REVAMP/TNG_TEMP/views/animation/animation001/img/bubble.png")));
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                    return;
                }
                // Reached only after a successful upload; a failed upload ends the stream with
                // onError instead.
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<? extends JsonResultEntity> handleItem(JsonResultEntity item) {
        // Logs once for each result that reaches this handling stage before the parent's handling
        // runs.
        Log.d(tag, "handleItem");
        return super.handleItem(item);
    }
}
