/*
 * Downloads a file only after a forced info check against the same URL passes. The constructor
 * passes the TNGSettingRepo to the superclass, where it becomes typedRepo, and also keeps it as
 * tngSettingRepo. The check and the download therefore go to the same repository. The work runs
 * inside fromCallable, so it happens on subscription. Three outcomes exist: empty input, a failed
 * check and an attempted download. Only the last carries the url tag.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.io.File;
import java.util.concurrent.Callable;

import rx.Observable;

public class DownloadImportantFileUseCase extends SharpAPIUseCase<BaseRepo> {
    /**
     * The same object as typedRepo, held under its concrete type so that forceCheckInfo can be
     * called.
     */
    private TNGSettingRepo tngSettingRepo;

    public DownloadImportantFileUseCase(TNGSettingRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "DOWNLOAD_IMPORTANT_FILE", threadExecutor, postExecutionThread);
        this.tngSettingRepo = repo;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                boolean success;
                APIResultEntity result;
                if (!TextUtils.isEmpty(arg1) && !TextUtils.isEmpty(arg2)) {
                    // Checks the URL before downloading; only a successful status from this check
                    // lets the download go ahead.
                    APIResultEntity restartInfoResult = tngSettingRepo.forceCheckInfo(arg1);
                    // Logs the full check result under the tag "curl" at debug level.
                    Log.d("curl", String.format("curl: %s", restartInfoResult.toString()));
                    if (restartInfoResult.isProcessSuccess()) {
                        success = typedRepo.downloadTo(arg1, new File(arg2));
                        result = generateNoNeedToHandleAPIResult().setProcessStatus(success).setTag("url", arg1);
                    }else {
                        // A failed check skips the download and reports failure without the url
                        // tag.
                        result = generateNoNeedToHandleAPIResult().setProcessStatus(false);
                    }
                } else {
                    result = generateNoNeedToHandleAPIResult().setProcessStatus(false);
                }

                return result;
            }
        });

    }

}
