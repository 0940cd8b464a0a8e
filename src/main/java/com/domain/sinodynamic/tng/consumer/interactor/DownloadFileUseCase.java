/*
 * fromCallable defers the download until subscription. Both strings are checked before anything is
 * fetched, and the repository's boolean becomes the process status.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.io.File;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Downloads URL arg1 to the file at path arg2 through typedRepo. It emits one no-need-to-handle
 * result.
 */
public class DownloadFileUseCase extends SharpAPIUseCase<BaseRepo> {
    public DownloadFileUseCase(BaseRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, "DOWNLOAD_FILE", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                boolean success;
                APIResultEntity result;
                // If either the URL or the path is empty, no download is attempted and the result
                // is a failure with no url tag.
                if (!TextUtils.isEmpty(arg1) && !TextUtils.isEmpty(arg2)) {
                    success = typedRepo.downloadTo(arg1, new File(arg2));
                    // The url tag is set only on this branch, so its absence marks a result that
                    // never attempted a download.
                    result = generateNoNeedToHandleAPIResult().setProcessStatus(success).setTag("url", arg1);
                } else {
                    result = generateNoNeedToHandleAPIResult().setProcessStatus(false);
                }
                return result;
            }
        });
    }
}
