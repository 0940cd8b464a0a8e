/*
 * Downloads a file and records a new version only when that download succeeds.
 * createSourceObservable builds a fresh DownloadFileUseCase on the same repository and executors
 * and hands it arg1 and arg2. It then taps the single result that use case emits. arg3 is used
 * only as the version passed to versionMgr.updateVersion.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import rx.Observable;
import rx.functions.Action1;

public class DownloadFileUpdateVersionUseCase extends SharpAPIUseCase<BaseRepo> {


    public DownloadFileUpdateVersionUseCase(BaseRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, "DOWNLOAD_FILE_UPDATE_VERSION", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // The inner use case's source observable is used directly, so the download runs when this
        // observable is subscribed.
        return createDownloadFileUseCase().setArg1(getArg1()).setArg2(getArg2()).createSourceObservable()
                .doOnNext(new Action1<APIResultEntity>() {
                    @Override
                    public void call(APIResultEntity apiResultEntity) {
                        // Overwrites the task key on the inner result with this use case's key.
                        apiResultEntity.setTaskKey(taskKey);
                        if (apiResultEntity.isProcessSuccess()) {
                            // A failed download leaves the stored version untouched; an exception
                            // thrown here inside doOnNext turns the stream into an error.
                            versionMgr.updateVersion(getArg3());
                        }
                    }
                });
    }

    private DownloadFileUseCase createDownloadFileUseCase() {
        return new DownloadFileUseCase(typedRepo, threadExecutor, postExecutionThread);
    }
}
