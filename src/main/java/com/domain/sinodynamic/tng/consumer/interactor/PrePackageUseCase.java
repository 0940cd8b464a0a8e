/*
 * Copies or unzips a file bundled in the app assets into local storage, with no network call, when
 * the bundled version is newer than the recorded one. Every run emits one result carrying this use
 * case's task key and marked as needing no result handling. Its status is FAIL only when an
 * attempted copy or unzip fails. setPrePackageArgument must be called before subscription, because
 * the argument is read inside the callable when the observable is subscribed.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.constants.TNGPrepackageInfo;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * APIUseCase of process to move assets to data without network.
 */
public class PrePackageUseCase extends SharpAPIUseCase<BaseRepo> {
    private static final String TAG = "PrePackageUseCase";
    private static final boolean DEBUG = false;
    private static int counter = 0;
    TNGPrepackageInfo.PrePackageArgument prePackageArgument;


    public PrePackageUseCase(BaseRepo repository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repository, "PREPACKAGE", threadExecutor, postExecutionThread);
    }

    public void setPrePackageArgument(TNGPrepackageInfo.PrePackageArgument arg) {
        this.prePackageArgument = arg;
    }

    public TNGPrepackageInfo.PrePackageArgument getPrePackageArgument() {
        return prePackageArgument;
    }


    /**
     * Identity overrides, so the entity reaches subscribers exactly as built in
     * createSourceObservable.
     */
    @Override
    protected APIResultEntity applyResult(APIResultEntity data) {
        return data;
    }

    @Override
    protected APIResultEntity prepareResult(APIResultEntity apiResultEntity) {
        return apiResultEntity;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                APIResultEntity entity = new APIResultEntity()
                        .setAPIRequestEntity(APIRequestEntity.getEmptyBuilder().setTask(taskKey).build())
                        .setNoNeedToHandle(true);// has no APIResultHandler.
                // Starts as SUCCESS so that a run needing no update still reports success.
                entity.setProcessStatus(APIResultEntity.ProcessStatus.SUCCESS);
                Log.d(TAG, prePackageArgument.toString());

                // Example: recorded version 3 and argument version 4 triggers the copy; recorded
                // version 4 and argument version 4 skips it and leaves the status SUCCESS.
                if (isUpdateNeeded(prePackageArgument)) {
                    boolean isSuccess;
                    // Zip archives are extracted under CommonPaths.getRoot() plus extractPath,
                    // while plain files are copied to extractPath as given, without that root
                    // prefix.
                    if (prePackageArgument.isZip)
                        isSuccess = repo.unzipAssetFile(prePackageArgument.fileName, CommonPaths.getRoot() + prePackageArgument.extractPath);
                    else {
                        isSuccess = repo.copyAssetFile(prePackageArgument.fileName, prePackageArgument.extractPath);
                    }
                    // The recorded version is raised only after a successful copy or unzip, so a
                    // failed attempt keeps the old version and the next run tries again.
                    if (isSuccess)
                        repo.getVersionMgr().updateVersion(prePackageArgument.versionKey, prePackageArgument.version);
                    entity.setProcessStatus(isSuccess ? APIResultEntity.ProcessStatus.SUCCESS : APIResultEntity.ProcessStatus.FAIL);
                }

                return entity;
            }
        });
    }

    /**
     * Compares recorded and bundled versions as ints; equal versions count as up to date.
     */
    private boolean isUpdateNeeded(TNGPrepackageInfo.PrePackageArgument prePackageArgument) {
        return repo.getVersionMgr().getCurVersion(prePackageArgument.versionKey).intValue() < prePackageArgument.version.intValue();
    }
}
